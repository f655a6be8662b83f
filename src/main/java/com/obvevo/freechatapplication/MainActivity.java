/*
 * Hosts the app's screens in a navigation drawer and swaps the fragment in content_frame when an
 * item is picked. Only on a fresh start, not when restoring state, does it open group chat and
 * fetch an anonymous token if none is stored yet. While resumed, it listens for both user and
 * anonymous incoming-message broadcasts. It passes each one to the current fragment if that is one
 * of the two conversation lists, so their unseen markers refresh.
 */
package com.obvevo.freechatapplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Holds the five screens in a navigation drawer. Position 0 of the drawer is the app's name, so
 * the screens are at positions 1 to 5: group chat, shuffle, anonymous, messages and account.
 */
public class MainActivity extends ActionBarActivity {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        // The array order fixes the positions selectItem switches on; index 0 is the app name.
        String[] items = {getString(R.string.app_name), "Group Chat", "Shuffle", "Anonymous", "Messages", "Account"};
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        // When state is restored, the fragment manager has already put back the previous fragment,
        // so selecting again would replace it.
        if (savedInstanceState == null) {
            selectItem(1);
        }

        // Once per install: get an anonymous identity, which also starts WSService.
        if (new DatabaseHelper(this).getConfig("anon_token") == null) {
            APIHelper.getAnonToken(this);
        }
    }

    public void selectItem(int position) {
        Fragment fragment;
        switch (position) {
            case 1: fragment = new GroupChatFragment(); break;
            case 2: fragment = new ShuffleFragment(); break;
            case 3: fragment = new AnonFragment(); break;
            case 4: fragment = new UsernameFragment(); break;
            case 5: fragment = new AccountFragment(); break;
            // Position 0 (the app name) and any unknown position leave the current screen and the
            // open drawer as they are.
            default: return;
        }
        // replace drops the fragment shown before, so only one screen lives in content_frame at a
        // time.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // One filter covers both kinds, since both conversation lists can need a refresh.
        IntentFilter filter = new IntentFilter("com.obvevo.freechatapplication.user_message_to_client");
        filter.addAction("com.obvevo.freechatapplication.anon_message_to_client");
        Helper.registerAppReceiver(this, onMessage, filter);
    }

    @Override
    protected void onPause() {
        // This matches the registration in onResume, so no message updates the lists while the
        // activity is paused.
        unregisterReceiver(onMessage);
        super.onPause();
    }

    // A message arrived: refresh the conversation list shown.
    private BroadcastReceiver onMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // Other screens ignore the broadcast here.
            if (fragment instanceof UsernameFragment) {
                ((UsernameFragment) fragment).updateUI();
            } else if (fragment instanceof AnonFragment) {
                ((AnonFragment) fragment).updateUI();
            }
        }
    };
}
