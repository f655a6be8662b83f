/*
 * Lets the user choose a profile picture, a set of languages and a bio, then hands all three to
 * APIHelper.updateProfile. On create it reads the saved "languages" and "bio" values from
 * DatabaseHelper and shows any picture already stored at dataDir/profile.jpg. A picked image is
 * scaled to fit 500x500 and written to that same file, and the update button passes only its path.
 * The language choice is held twice, as a set of indexes and as a boolean array the dialog shows
 * as its checked state, and the two must be changed together. The same index is used in three
 * constant arrays: ISO codes, English names and original names.
 */
package com.obvevo.freechatapplication;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ProfileUpdateActivity extends ActionBarActivity {
    /**
     * Request code for the picker started by chooseImageBtn; onActivityResult acts only on this
     * code.
     */
    private static final int SELECT_PHOTO = 100;
    private ImageView chosenImage;
    private TextView languageText;
    private EditText bioEdit;

    /**
     * A TreeSet iterates in ascending order, so the label and the joined codes always follow array
     * order, e.g. indexes added as 3 then 0 come out as 0, 3.
     */
    private Set<Integer> selectedLanguagesSet = new TreeSet<Integer>();
    /**
     * Sized in onCreate to LANGUAGES_ISO_SHORT; every change to selectedLanguagesSet must set the
     * matching entry here, or the dialog shows stale check marks.
     */
    private boolean[] selectedLanguagesBooleanArray;
    private String selectedLanguagesString = null;

    private DatabaseHelper dh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_update);

        dh = new DatabaseHelper(this);

        Button chooseImageBtn = (Button) this.findViewById(R.id.chooseImageBtn);
        chosenImage  = (ImageView) this.findViewById(R.id.chosenImageView);
        languageText = (TextView) this.findViewById(R.id.languageText);
        Button chooseLanguagesButton = (Button) this.findViewById(R.id.chooseLanguages);
        bioEdit = (EditText) this.findViewById(R.id.bioEdit);
        Button updateProfileButton = (Button) this.findViewById(R.id.updateProfileButton);

        // Must run after chosenImage is assigned above, since it sets the bitmap on that view.
        showProfilePicFromFile();

        chooseImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, SELECT_PHOTO);
            }
        });

        // The stored value is a comma-separated list of ISO codes; an empty value falls back to
        // "en".
        selectedLanguagesString = dh.getConfig("languages");
        if (selectedLanguagesString.isEmpty()) {
            selectedLanguagesString = "en";
        }

        String[] langArr = selectedLanguagesString.split(",");
        List<String> iso_lang_list = Arrays.asList(MelonChatConstants.LANGUAGES_ISO_SHORT);
        for (String lang: langArr) {
            // A code that is not in LANGUAGES_ISO_SHORT gives -1 and is dropped, so only known
            // codes reach the set.
            int i = iso_lang_list.indexOf(lang);
            if (i != -1) {
                selectedLanguagesSet.add(i);
            }
        }

        selectedLanguagesBooleanArray = new boolean[MelonChatConstants.LANGUAGES_ISO_SHORT.length];
        Arrays.fill(selectedLanguagesBooleanArray, false);

        // Runs after the set is filled, so the array mirrors the saved languages before the dialog
        // can be opened.
        for (int i : selectedLanguagesSet) {
            selectedLanguagesBooleanArray[i] = true;
        }

        updateLanguages();

        chooseLanguagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLanguageSelectionDialog(ProfileUpdateActivity.this);
            }
        });

        String bioStr = dh.getConfig("bio");
        // An empty saved bio leaves the field as the layout defines it.
        if (! bioStr.isEmpty()) {
            bioEdit.setText(bioStr);
        }

        updateProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressBar progressBarCenter = (ProgressBar) findViewById(R.id.progressBarCenter);
                // Same path that writeProfilePicToFile writes to, so the last picture saved is the
                // one sent.
                String pic_file = getApplicationInfo().dataDir + "/profile.jpg";
                progressBarCenter.setVisibility(View.VISIBLE);

                // An empty selection is sent as "en", even though the dialog then shows nothing
                // checked.
                if (selectedLanguagesSet.size() > 0) {
                    ArrayList<String> langlist_iso = new ArrayList<String>();
                    for (Integer i: selectedLanguagesSet) {
                        langlist_iso.add(MelonChatConstants.LANGUAGES_ISO_SHORT[i]);
                    }

                    // For a set holding indexes 0 and 2, this joins LANGUAGES_ISO_SHORT[0] and
                    // LANGUAGES_ISO_SHORT[2] with a comma and no spaces.
                    selectedLanguagesString = TextUtils.join(",", langlist_iso);
                } else {
                    selectedLanguagesString = "en";
                }

                APIHelper.updateProfile(ProfileUpdateActivity.this, progressBarCenter, pic_file, bioEdit.getText().toString(), selectedLanguagesString);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch(requestCode) {
            case SELECT_PHOTO:
                // A cancelled pick or any other request code does nothing, so the saved picture
                // and the shown image stay as they were.
                if(resultCode == RESULT_OK){
                    Uri selectedImage = imageReturnedIntent.getData();
                    Log.d("selected image", selectedImage.toString());
                    Bitmap bm = null;
                    // The stream is closed by try-with-resources; decodeStream returns null for
                    // data it can't decode, which the check below catches.
                    try (InputStream imageStream = getContentResolver().openInputStream(selectedImage)) {
                        bm = BitmapFactory.decodeStream(imageStream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A picture that can't be opened or decoded leaves the saved one as it was.
                    if (bm == null) {
                        Toast.makeText(this, "Couldn't open the picture.", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    // The file is written before the view is updated, so the update button picks
                    // up the new picture by path.
                    writeProfilePicToFile(bm);
                    chosenImage.setImageBitmap(bm);
                }
        }
    }

    /**
     * Scales by the smaller of the two ratios, so both sides fit within 500 and the aspect ratio
     * is kept. For 1000x2000, ratioW is 0.5 and ratioH is 0.25, giving 250x500. Smaller images are
     * enlarged: 100x50 gives ratios 5 and 10, so 500x250.
     */
    public void writeProfilePicToFile(Bitmap bm) {
        float targetWidth = 500;
        float targetHeight = 500;

        float oldWidth = bm.getWidth();
        float oldHeight = bm.getHeight();

        float ratioW = targetWidth / oldWidth;
        float ratioH = targetHeight / oldHeight;

        float ratio = ratioW < ratioH ? ratioW : ratioH;

        int newWidth = Math.round(oldWidth * ratio);
        int newHeight = Math.round(oldHeight * ratio);

        Bitmap bitmap = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);

        String app_dir = this.getApplicationInfo().dataDir;

        // Each save overwrites the one file; no older picture is kept.
        File file = new File(app_dir, "profile.jpg");
        try (OutputStream outStream = new FileOutputStream(file)) {
            // JPEG at quality 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
        } catch (Exception e) {
            // No partial file is kept, so the update sends no picture.
            file.delete();
            Toast.makeText(this, "Couldn't save the picture.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A missing file throws FileNotFoundException, an IOException, which is caught and leaves the
     * image view unchanged.
     */
    public void showProfilePicFromFile() {
        String pic_file = this.getApplicationInfo().dataDir + "/profile.jpg";
        Bitmap image = null;
        try (FileInputStream is = new FileInputStream(pic_file)) {
            image = BitmapFactory.decodeStream(is);
            chosenImage.setImageBitmap(image);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the whole label from the set each time, using English names in ascending index
     * order.
     */
    public void updateLanguages() {
        ArrayList<String> langlist = new ArrayList<String>();
        for (Integer i: selectedLanguagesSet) {
            langlist.add(MelonChatConstants.LANGUAGES_ENGLISH_ARRAY[i]);
        }

        languageText.setText("Your Languages: " + TextUtils.join(", ", langlist));
    }

    /**
     * Each tick changes the set and array at once and refreshes the label, so choices take effect
     * without pressing OK, and closing the dialog keeps them.
     */
    public void showLanguageSelectionDialog(Context c) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        String[] languageArray = MelonChatConstants.LANGUAGES_ORIGINAL_ARRAY;

        builder.setTitle("Choose Language")
               .setMultiChoiceItems(languageArray, selectedLanguagesBooleanArray, new DialogInterface.OnMultiChoiceClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                               if (isChecked) {
                                   // If the user checked the item, add it to the selected items
                                   selectedLanguagesSet.add(which);
                                   selectedLanguagesBooleanArray[which] = true;

                                   updateLanguages();
                               } else if (selectedLanguagesSet.contains(which)) {
                                   // Else, if the item is already in the array, remove it
                                   selectedLanguagesSet.remove(which);
                                   selectedLanguagesBooleanArray[which] = false;
                                   updateLanguages();
                               }
                           }
               })
               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {

                   }
               });

        builder.create().show();
    }
}
