package com.obvevo.freechatapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Phone {

    @Test
    public void firstLaunchGetsAnAnonymousNameAndOpensTheSockets() throws Exception {
        // On a phone the service runs before the anonymous name comes back.
        app.startService(new Intent(app, WSService.class));
        // Creates WSService from the intent just recorded and runs its start command, so the
        // service exists before MainActivity opens.
        startServices();
        final MainActivity main = openMain();
        final DatabaseHelper dh = new DatabaseHelper(app);
        final TextView count = (TextView) main.findViewById(R.id.onlineUserCount);
        // Both must hold: the anonymous name is stored and the online-count view has text; waitFor
        // fails the test after 20 seconds otherwise.
        waitFor(() -> dh.getConfig("anon_username") != null && count.length() > 0);
        final String anonName = dh.getConfig("anon_username");
        assertTrue(anonName.startsWith("anon"));
        // With nobody logged in, the first screen in content_frame is the group chat.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof GroupChatFragment);
        // Logged out, the log-in prompt is shown and the send bar is hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayoutPleaseLogin).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.linearLayoutSendMessage).getVisibility());

        // The relay socket was opened with the anonymous token: a message to that name arrives.
        OtherPhone other = relayPhone(new JSONObject(post("get_anon_token", "")).getString("token"));
        // Position 3 is the anonymous screen, as the drawer test checks.
        main.selectItem(3);
        waitFor(() -> main.findViewById(R.id.anonConvListView) != null);
        // The relay forwards an m| message to every socket bound to its "t" name, so this arrives
        // only if the app's relay socket signed in with the anonymous token.
        other.send(message("someone", anonName, "hi"));
        // One received message gives one conversation entry.
        waitFor(() -> ((ListView) main.findViewById(R.id.anonConvListView)).getCount() == 1);

        // A second launch asks for no new name.
        final MainActivity second = openMain();
        waitFor(() -> ((TextView) second.findViewById(R.id.onlineUserCount)).length() > 0);
        int next = Integer.parseInt(new JSONObject(post("get_anon_token", "")).getString("username").substring(4));
        assertEquals(Integer.parseInt(anonName.substring(4)) + 2, next);
        // The stored name is still the first one.
        assertEquals(anonName, dh.getConfig("anon_username"));
    }

    @Test
    public void eachDrawerEntryShowsItsScreen() throws Exception {
        MainActivity main = openMain();
        // Logged out, Messages switches to the Account screen.
        Class<?>[] screens = {GroupChatFragment.class, ShuffleFragment.class, AnonFragment.class, AccountFragment.class, AccountFragment.class};
        // screens is indexed from 0 and positions from 1, so position p expects screens[p - 1];
        // positions 4 and 5 both expect AccountFragment.
        for (int position = 1; position <= 5; position++) {
            main.selectItem(position);
            // Applies any transaction selectItem queued, so findFragmentById sees the new screen
            // rather than the old one.
            main.getSupportFragmentManager().executePendingTransactions();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            assertEquals(screens[position - 1], shown.getClass());
        }
    }
}
