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
import java.util.Set;
import java.util.TreeSet;

/**
 * Signup screen. The profile picture is kept as profile.jpg in the app data directory. The picker
 * writes it, onCreate shows it, validation requires it and the create request sends it, so all
 * four must use the same path.
 */
public class SignupActivity extends ActionBarActivity {

    //constants
    private static final int SELECT_PHOTO = 100;

    //variable declaration
    private Button chooseImageBtn;

    private ImageView chosenImage;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private EditText emailEdit;
    private EditText bioEdit;

    private TextView languageText;
    private boolean[] selectedLanguagesBooleanArray;
    /**
     * The dialog reads selectedLanguagesBooleanArray as its checked state, so every change to this
     * set must also be made to the array at the same index.
     */
    private Set<Integer> selectedLanguagesSet = new TreeSet<Integer>(); //keeps selected languages in ascending order
    private String selectedLanguagesString = "en";

    private ProgressBar mProgressBar; //horizontal progressbar
    private ProgressBar progressBarCenter; //big progressbar in center



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        Log.d("SIGNUP_ACTIVITY", "oncreate");

        //get refenreces of views
        chooseImageBtn = (Button)findViewById(R.id.chooseImageBtn);
        chosenImage = (ImageView)findViewById(R.id.chosenImageView);
        usernameEdit = (EditText)findViewById(R.id.usernameEdit);
        passwordEdit = (EditText)findViewById(R.id.passwordEdit);
        emailEdit = (EditText)findViewById(R.id.emailEdit);
        bioEdit = (EditText)findViewById(R.id.bioEdit);
        languageText = (TextView)findViewById(R.id.languageText);

        //fill E-mail from user account if possible
        String user_email = Helper.getUserEmail(SignupActivity.this);
        if (!TextUtils.isEmpty(user_email)) {
            emailEdit.setText(user_email);
        }

        //create language array and set first element of array true
        selectedLanguagesBooleanArray = new boolean[MelonChatConstants.LANGUAGES_ISO_SHORT.length];
        Arrays.fill(selectedLanguagesBooleanArray, false);
        // Index 0 starts checked in both the array and the set, so the user starts with at least
        // one language.
        selectedLanguagesBooleanArray[0] = true;
        selectedLanguagesSet.add(0);
        updateLanguages(); //this updates the language textview.

        // A picture picked before (even on an earlier launch) is still on disk and is shown again.
        // If there is no file, the view keeps its layout default.
        showProfilePicFromFile();

        //get references of buttons
        Button createProfileButton = (Button)findViewById(R.id.createProfileButton);
        final Button chooseLanguagesButton = (Button)findViewById(R.id.chooseLanguages);

        //listener for chooseImageBtn
        chooseImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, SELECT_PHOTO);
            }
        });

        //progressbarts declaration
        mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBarCenter = (ProgressBar)findViewById(R.id.progressBarCenter);

        createProfileButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //validate the inputs first
                if (validation()) {
                    // Must match the path written by writeProfilePicToFile and checked in
                    // validation().
                    final String pic_file =
                            getApplicationInfo().dataDir + "/profile.jpg";
                    progressBarCenter.setVisibility(View.VISIBLE);

                    //create language string for async request
                    if (selectedLanguagesSet.size() > 0) {
                        //languages selected
                        ArrayList<String> langlist_iso = new ArrayList<>();
                        // The TreeSet gives codes in ascending index order. For example, indices
                        // {0, 3} join to LANGUAGES_ISO_SHORT[0] + "," + LANGUAGES_ISO_SHORT[3].
                        // The set can be empty after unchecking everything, which is why the else
                        // branch falls back to "en".
                        for (Integer i : selectedLanguagesSet) {
                            langlist_iso.add(MelonChatConstants.LANGUAGES_ISO_SHORT[i]);
                        }
                        selectedLanguagesString = TextUtils.join(",", langlist_iso);
                    } else {
                        //user did not select any language, then we conside language english
                        selectedLanguagesString = "en";
                    }

                    //create user (if validaiton is successful, start creating the user)
                    APIHelper.createNewUser(SignupActivity.this, mProgressBar, progressBarCenter,
                            pic_file,
                            usernameEdit.getText().toString(), passwordEdit.getText().toString(), //USERNAME, PASSWORD
                            emailEdit.getText().toString(), //EMAIL
                            bioEdit.getText().toString(), // DESCRIPTION
                            selectedLanguagesString); // LANGUAGES
                }
            }
        });

        chooseLanguagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLanguageSelectionDialog(SignupActivity.this);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch(requestCode) {
            case SELECT_PHOTO:
                // Only a successful pick is handled. On cancel the returned intent may be null and
                // the saved picture is left as it was.
                if(resultCode == RESULT_OK){
                    Uri selectedImage = imageReturnedIntent.getData();
                    Log.d("selected image", selectedImage.toString());

                    Bitmap bm = null;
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

                    //now we write the bitmap to file
                    writeProfilePicToFile(bm);

                    //show image
                    chosenImage.setImageBitmap(bm);

                }
        }
    }

    /**
     * Scales to fit within 500x500, keeping the aspect ratio, by using the smaller of the two
     * ratios. For 1000x2000, ratioW 0.5 and ratioH 0.25 give 250x500. Smaller images are enlarged:
     * 250x100 gives ratio 2, so 500x200. Each call overwrites the previous profile.jpg.
     */
    public void writeProfilePicToFile(Bitmap bm) {

        //now we scale the bitmap

        float maxHeight = 500.0f;
        float maxWidth = 500.0f;

        float oldWidth = bm.getWidth();
        float oldHeight = bm.getHeight();

        float ratioW = maxWidth / oldWidth;
        float ratioH = maxHeight / oldHeight;

        float ratio = ratioW < ratioH ? ratioW : ratioH;

        int newWidth = Math.round(oldWidth * ratio);
        int newHeight = Math.round(oldHeight * ratio);

        Bitmap bitmap = Bitmap.createScaledBitmap(
                bm, newWidth, newHeight, true);

        //now we write the bitmap to the app's data directory
        String app_dir = getApplicationInfo().dataDir;
        File file = new File (app_dir, "profile.jpg");
        try (OutputStream outStream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
        } catch (Exception e) {
            // No partial file is kept, so validation asks for a picture again.
            file.delete();
            Toast.makeText(this, "Couldn't save the picture.", Toast.LENGTH_SHORT).show();
        }

    }

    public void showProfilePicFromFile() {
        final String pic_file =
                getApplicationInfo().dataDir + "/profile.jpg";

        try (FileInputStream is = new FileInputStream(pic_file)) {
            Bitmap image = BitmapFactory.decodeStream(is);
            chosenImage.setImageBitmap(image);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors are cleared first so messages from an earlier attempt do not linger. Checks run in
     * order and stop at the first failure, so only one field shows an error at a time. Returns
     * true only when every field passes and profile.jpg exists.
     */
    public boolean validation() {
        //do a validation for the inputs
        boolean result = false;
        //null all errors
        usernameEdit.setError(null);
        passwordEdit.setError(null);
        emailEdit.setError(null);
        bioEdit.setError(null);

        if (usernameEdit.getText().toString().isEmpty()) {
            usernameEdit.setError("Required");
        } else if (!Helper.isAlphaNumeric(usernameEdit.getText().toString())) {
            usernameEdit.setError("Should be alphanumeric");
        } else if (usernameEdit.getText().toString().length() < 3) {
            usernameEdit.setError("Username should be at least 3 characters");
        } else if (passwordEdit.getText().toString().length() < 3) {
            passwordEdit.setError("Password should be at least 3 characters.");
        } else if (!Helper.isValidEmail(emailEdit.getText().toString())) {
            emailEdit.setError("Not a valid email!");
        } else {
            //now check if user selected a profile pic
            final String pic_file =
                    getApplicationInfo().dataDir + "/profile.jpg";
            File file = new File(pic_file);
            if (!file.exists()) {
                chooseImageBtn.setError("Please choose a profile pic.");
                Toast.makeText(this, "Please choose a profile pic.", Toast.LENGTH_SHORT).show();
            }
            else {
                result = true;
            }
        }
        return result;
    }

    /**
     * `which` indexes LANGUAGES_ORIGINAL_ARRAY, but the same index is used into
     * LANGUAGES_ISO_SHORT and LANGUAGES_ENGLISH_ARRAY. The three arrays must line up entry by
     * entry and have the same length as the boolean array.
     */
    public void showLanguageSelectionDialog(Context c) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);

        // Source of the data in the DIalog
        String[] languageArray = MelonChatConstants.LANGUAGES_ORIGINAL_ARRAY;

        // Set the dialog title
        builder.setTitle("Choose Language")

                // Specify the list array, the items to be selected by default (null for none),
                // and the listener through which to receive callbacks when items are selected
                .setMultiChoiceItems(languageArray, selectedLanguagesBooleanArray,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which,
                                                boolean isChecked) {
                                if (isChecked) {
                                    // If the user checked the item, add it to the selected items
                                    selectedLanguagesSet.add(which);
                                    //and update the boolean array
                                    selectedLanguagesBooleanArray[which] = true;
                                    //also update UI
                                    updateLanguages();
                                } else if (selectedLanguagesSet.contains(which)) {
                                    // Else, if the item is already in the array, remove it
                                    selectedLanguagesSet.remove(which);
                                    //and update the boolean array
                                    selectedLanguagesBooleanArray[which] = false;
                                    //also update UI
                                    updateLanguages();
                                }
                            }
                        })

                        // Set the action buttons
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // There is no cancel button. Dismissing the dialog in any way keeps the
                    // changes already made.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //do nothing, selection is applied as items are checked

                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Lists English names in ascending index order. An empty set leaves just "Your Languages: ".
     */
    public void updateLanguages() {
        ArrayList<String> langlist = new ArrayList<>();
        for (Integer i : selectedLanguagesSet) {
            langlist.add(MelonChatConstants.LANGUAGES_ENGLISH_ARRAY[i]);
        }
        languageText.setText("Your Languages: " + TextUtils.join(", ", langlist));
    }


}
