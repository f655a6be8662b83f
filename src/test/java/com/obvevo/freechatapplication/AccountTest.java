/*
 * Drives the signup, login, profile update, share and logout flows through real activities and
 * views under Robolectric. It checks the stored config through DatabaseHelper and, through post
 * calls, the profile the server holds. The small helpers type into a field, click and then run
 * idle, tick items in the language dialog, and answer the picture picker with data that is not an
 * image. Network results arrive asynchronously, so checks on them wait with waitFor until a
 * condition holds.
 */
package com.obvevo.freechatapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends Phone {

    /**
     * Each call opens a new helper on the same database file the app writes, so values stored by
     * the activities can be read here.
     */
    private DatabaseHelper dh() {
        return new DatabaseHelper(app);
    }

    /**
     * A solid colour gives a valid bitmap whose size alone drives the scaling checks.
     */
    private static Bitmap image(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        // idle runs the work the click posted before the caller asserts anything.
        activity.findViewById(id).performClick();
        idle();
    }

    /** Ticks or unticks language items in the dialog the button opens. */
    private static ListView chooseLanguages(Activity activity, int... items) {
        click(activity, R.id.chooseLanguages);
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int item : items) {
            // Positions follow MelonChatConstants: 0 English, 1 German, 2 Spanish, 3 French.
            // Clicking an item toggles it, so an already ticked item becomes unticked.
            list.performItemClick(null, item, item);
        }
        return list;
    }

    /** The picker answers with a file that is no picture: the screen says so and goes on. */
    private static void pickNoPicture(Activity activity) {
        Uri uri = Uri.parse("content://media/external/file/8");
        // Three bytes that do not decode as a picture are registered for this uri.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        click(activity, R.id.chooseImageBtn);
        // The picker's result is fed back to the activity that started it, carrying the registered
        // uri.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("Couldn't open the picture.", ShadowToast.getTextOfLatestToast());
    }

    private MainActivity accountScreen() {
        MainActivity main = openMain();
        // Position 5 is the account screen.
        main.selectItem(5);
        idle();
        return main;
    }

    @Test
    public void signUpCreatesTheUserStoresTheProfileAndOpensMain() throws Exception {
        click(accountScreen(), R.id.signupButton);
        SignupActivity signup = openStarted(SignupActivity.class);
        pickNoPicture(signup);
        // A failed pick writes no profile file.
        assertFalse(new File(app.getApplicationInfo().dataDir, "profile.jpg").exists());

        // The phone's gallery answers the picker with a real image.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        image(1000, 800).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(signup.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));
        click(signup, R.id.chooseImageBtn);
        Intent pick = shadowOf(signup).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(signup).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        Bitmap saved = BitmapFactory.decodeFile(app.getApplicationInfo().dataDir + "/profile.jpg");
        // The 1000 by 800 image is scaled by 0.5 to fit 500, giving 500 by 400.
        assertEquals(500, saved.getWidth());
        assertEquals(400, saved.getHeight());

        // The nanoTime suffix keeps the name unlikely to clash with users made by earlier runs.
        final String name = "new" + System.nanoTime() % 100000;
        type(signup, R.id.usernameEdit, name);
        type(signup, R.id.passwordEdit, "secret");
        type(signup, R.id.emailEdit, name + "@mail.example");
        type(signup, R.id.bioEdit, "Likes chess");
        // French and German become ticked and English, ticked before, becomes unticked.
        chooseLanguages(signup, 3, 1, 0); // French, German, and English unticked
        click(signup, R.id.createProfileButton);

        final DatabaseHelper dh = dh();
        waitFor(() -> name.equals(dh.getConfig("username")));
        // Codes are stored in list order, "de,fr", even though French was ticked first.
        assertEquals("de,fr", dh.getConfig("languages"));
        assertEquals("Likes chess", dh.getConfig("bio"));
        // The server's copy of the profile must carry the same languages.
        JSONObject held = new JSONObject(post("get_profile_info", "token=" + dh.getConfig("user_token")));
        assertEquals("de,fr", held.getString("languages"));
        // A successful signup starts MainActivity.
        openStarted(MainActivity.class);

        // The same name a second time
        click(signup, R.id.createProfileButton);
        // The name now exists, so the server refuses it and the activity shows a dialog with this
        // title.
        waitFor(() -> "Username Not Available".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }

    @Test
    public void validationStopsAtTheFirstBadField() throws Exception {
        SignupActivity signup = open(SignupActivity.class, null);
        // Each case corrects one more field than the one before, so the expected error moves one
        // step along the form. The last case has no field error, only the missing picture.
        Object[][] cases = {
                // username, password, email, field with the error, error
                {"", "secret", "a@b.example", R.id.usernameEdit, "Required"},
                {"bad name", "secret", "a@b.example", R.id.usernameEdit, "Should be alphanumeric"},
                {"ab", "secret", "a@b.example", R.id.usernameEdit, "Username should be at least 3 characters"},
                {"abc", "ab", "a@b.example", R.id.passwordEdit, "Password should be at least 3 characters."},
                {"abc", "secret", "not-an-email", R.id.emailEdit, "Not a valid email!"},
                {"abc", "secret", "a@b.example", R.id.chooseImageBtn, "Please choose a profile pic."},
        };
        for (Object[] c : cases) {
            type(signup, R.id.usernameEdit, (String) c[0]);
            type(signup, R.id.passwordEdit, (String) c[1]);
            type(signup, R.id.emailEdit, (String) c[2]);
            assertFalse(signup.validation());
            for (int field : new int[]{R.id.usernameEdit, R.id.passwordEdit, R.id.emailEdit}) {
                CharSequence error = ((TextView) signup.findViewById(field)).getError();
                // Each field must show exactly its expected error; the other fields must have
                // none, so errors from the previous case have been cleared.
                assertEquals(field == (int) c[3] ? c[4] : null, error == null ? null : error.toString());
            }
        }
        // A missing picture is reported by a toast, not on a field.
        assertEquals("Please choose a profile pic.", ShadowToast.getTextOfLatestToast());
        // Writing a picture is the only thing still needed for validation to pass.
        signup.writeProfilePicToFile(image(40, 40));
        assertTrue(signup.validation());
    }

    @Test
    public void profilePictureIsScaledToFit500() throws Exception {
        SignupActivity signup = open(SignupActivity.class, null);
        String file = app.getApplicationInfo().dataDir + "/profile.jpg";
        // 1000 by 2000 scales by 0.25 to 250 by 500; 250 by 100 scales by 2 to 500 by 200, so
        // small images are enlarged.
        int[][] cases = {{1000, 2000, 250, 500}, {250, 100, 500, 200}};
        for (int[] c : cases) {
            signup.writeProfilePicToFile(image(c[0], c[1]));
            Bitmap saved = BitmapFactory.decodeFile(file);
            assertEquals(c[2], saved.getWidth());
            assertEquals(c[3], saved.getHeight());
        }
    }

    @Test
    public void languageDialogKeepsItsSetAndChecksInStep() throws Exception {
        SignupActivity signup = open(SignupActivity.class, null);
        chooseLanguages(signup, 3, 1, 0);
        // The label lists the ticked languages in list order, not click order.
        assertEquals("Your Languages: German, French", ((TextView) signup.findViewById(R.id.languageText)).getText().toString());
        // Reopening without clicks shows the same ticks again.
        ListView reopened = chooseLanguages(signup);
        assertFalse(reopened.isItemChecked(0));
        assertTrue(reopened.isItemChecked(1));
        assertTrue(reopened.isItemChecked(3));
    }

    @Test
    public void languageCodesBecomeNames() {
        assertEquals("English, German", Helper.languagesIsoToEnglish("en,de"));
        // untrimmed and unknown codes are skipped
        assertEquals("English", Helper.languagesIsoToEnglish("en, de,xx"));
        // An empty list gives an empty string.
        assertEquals("", Helper.languagesIsoToEnglish(""));
        assertEquals("Français, Deutsch", Helper.languagesIsoToOriginal("fr,de"));
    }

    @Test
    public void logInStoresTheProfileAndTheAccountScreenShowsIt() throws Exception {
        // The assertions below show that the user made here has the bio "Hi from " plus the name.
        final String name = newUser("de,fr");
        MainActivity main = accountScreen();
        type(main, R.id.editUsername, name);
        type(main, R.id.editPassword, "wrong");
        click(main, R.id.loginButton);
        waitFor(() -> "Error, check your username or password.".equals(ShadowToast.getTextOfLatestToast()));
        // A failed login stores no token.
        assertNull(dh().getConfig("user_token"));

        type(main, R.id.editPassword, "secret");
        click(main, R.id.loginButton);
        final DatabaseHelper dh = dh();
        waitFor(() -> name.equals(dh.getConfig("username")));
        assertNotNull(dh.getConfig("user_token"));

        // A new MainActivity must build the account screen from the stored config alone.
        MainActivity again = openStarted(MainActivity.class);
        again.selectItem(5);
        idle();
        assertEquals(name, ((TextView) again.findViewById(R.id.usernameText)).getText().toString());
        assertEquals("Hi from " + name, ((TextView) again.findViewById(R.id.bioText)).getText().toString());
        // The stored codes "de,fr" are shown as English names.
        assertEquals("German, French", ((TextView) again.findViewById(R.id.languagesText)).getText().toString());
    }

    @Test
    public void shareSendsTheProfileLink() throws Exception {
        String name = newUser("en");
        logIn(name);
        click(accountScreen(), R.id.shareButton);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the profile link: the service address, then "/#/user/", then the
        // name.
        assertEquals("http://service.example/#/user/" + name, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void updateProfileSendsBioAndLanguages() throws Exception {
        String name = newUser("de,fr");
        logIn(name);
        click(accountScreen(), R.id.updateProfileButton);
        ProfileUpdateActivity update = openStarted(ProfileUpdateActivity.class);
        assertEquals("Hi from " + name, ((EditText) update.findViewById(R.id.bioEdit)).getText().toString());
        assertEquals("Your Languages: German, French", ((TextView) update.findViewById(R.id.languageText)).getText().toString());

        // A failed pick must not stop the update.
        pickNoPicture(update);
        type(update, R.id.bioEdit, "New bio");
        // German came ticked from the profile, so clicking it unticks it, leaving Spanish and
        // French.
        chooseLanguages(update, 2, 1); // Spanish in, German out
        click(update, R.id.updateProfileButton);
        final DatabaseHelper dh = dh();
        waitFor(() -> "New bio".equals(dh.getConfig("bio")));
        assertEquals("es,fr", dh.getConfig("languages"));
        JSONObject held = new JSONObject(post("get_profile_info", "token=" + dh.getConfig("user_token")));
        assertEquals("New bio", held.getString("bio"));
        assertEquals("es,fr", held.getString("languages"));
    }

    @Test
    public void logOutForgetsTheUserAndClosesItsSocket() throws Exception {
        final String name = newUser("en");
        logIn(name);
        MainActivity main = accountScreen();
        // The server reports the user online once the app's socket for that user is open.
        waitFor(() -> post("get_users_with_username/" + name, "").contains("\"online\":true"));

        click(main, R.id.logoutButton);
        // The config is cleared without waiting, right after the click.
        assertNull(dh().getConfig("user_token"));
        assertNull(dh().getConfig("username"));
        // The server sees the user's socket close.
        waitFor(() -> post("get_users_with_username/" + name, "").contains("\"online\":false"));

        MainActivity again = openStarted(MainActivity.class);
        again.selectItem(5);
        idle();
        // Logged out, the account screen offers signup again.
        assertNotNull(again.findViewById(R.id.signupButton));

        // Another user logs in in the same run and gets messages.
        final String other = newUser("en");
        type(again, R.id.editUsername, other);
        type(again, R.id.editPassword, "secret");
        click(again, R.id.loginButton);
        waitFor(() -> other.equals(dh().getConfig("username")));
        final MainActivity loggedIn = openStarted(MainActivity.class);
        waitFor(() -> post("get_users_with_username/" + other, "").contains("\"online\":true"));
        // The first user's socket stays closed after the second user logs in.
        assertTrue(post("get_users_with_username/" + name, "").contains("\"online\":false"));
        JSONObject anon = new JSONObject(post("get_anon_token", ""));
        relayPhone(anon.getString("token")).send(message(anon.getString("username"), other, "hi"));
        loggedIn.selectItem(4);
        idle();
        final ListView list = (ListView) loggedIn.findViewById(R.id.userConvListView);
        waitFor(() -> list.getCount() == 1);
        TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.conv_with_user);
        // An unseen conversation shows the "(new message)" suffix in bold.
        assertEquals(anon.getString("username") + "(new message)", row.getText().toString());
        assertEquals(Typeface.BOLD, row.getTypeface().getStyle());
    }
}
