package com.obvevo.freechatapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Phone {

    @Test
    public void firstLaunchGetsAnAnonymousNameAndOpensTheSockets() throws Exception {
        final MainActivity main = openMain();
        final DatabaseHelper dh = new DatabaseHelper(app);
        waitFor(() -> dh.getConfig("anon_username") != null && service != null
                && !((TextView) main.findViewById(R.id.onlineUserCount)).getText().toString().isEmpty());
        assertTrue(dh.getConfig("anon_username").startsWith("anon"));
        assertNotNull(dh.getConfig("anon_token"));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof GroupChatFragment);
    }

    @Test
    public void eachDrawerEntryShowsItsScreen() throws Exception {
        MainActivity main = openMain();
        // Logged out, Messages switches to the Account screen.
        Class<?>[] screens = {GroupChatFragment.class, ShuffleFragment.class, AnonFragment.class, AccountFragment.class, AccountFragment.class};
        for (int position = 1; position <= 5; position++) {
            main.selectItem(position);
            main.getSupportFragmentManager().executePendingTransactions();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            assertEquals(screens[position - 1], shown.getClass());
        }
    }
}
