package com.obvevo.freechatapplication;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

/**
 * Shows the conversation list when a "username" config entry exists. Otherwise it shows the
 * logged-out layout.
 */
public class UsernameFragment extends Fragment {

    public final Handler handler = new Handler();

    private DatabaseHelper dh;
    private ConvArrayAdapter convArrayAdapter;
    private List<Conversation> conversationList;
    private String db_username;

    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        dh = new DatabaseHelper(getActivity());
        // Only null means logged out. The value is read once per view creation, so a later login
        // shows up only when the view is created again.
        db_username = dh.getConfig("username");

        //now check if we have a username or not
        if (db_username == null) {
            //we don't have a username yet and we need to show to create
            view = inflater.inflate(R.layout.fragment_username_loggedout, container, false);

            //let MainActivity switch to item 5
            if (this.getActivity() instanceof  MainActivity) {
                ((MainActivity) getActivity()).selectItem(5);
            }

            // convArrayAdapter stays null on this path, which is what makes updateUI() do nothing.
            return view;
        } else {
            view = inflater.inflate(R.layout.fragment_username_loggedin, container, false);

            //show conversations on listView
            ListView listView = (ListView) view.findViewById(R.id.userConvListView);

            //we need to create an adapter and supply listview with this adapter.
            //1) conversationList
            conversationList = dh.getConversations(0);
            convArrayAdapter = new ConvArrayAdapter(getActivity(), conversationList);
            listView.setAdapter(convArrayAdapter);
            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The field is read at click time, so after updateListData() positions refer
                    // to the new list.
                    String username = conversationList.get(position).talking_with;
                    //now we simply start conversationActivity for this conversation.
                    Intent intent = new Intent(getActivity(), ConversationActivity.class);
                    intent.putExtra("conversation_type", "user");
                    intent.putExtra("talking_to", username);
                    startActivity(intent);
                }
            });
            return view;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void updateUI() {
        Log.d("updeteUI", db_username + "-" + convArrayAdapter);
        if (db_username!=null && convArrayAdapter!=null) {
            //user already logged in
            updateListData();
        }
    }

    /**
     * Requires convArrayAdapter to be non-null. The adapter is cleared before the new rows are
     * added, so rows are not duplicated.
     */
    public void updateListData() {
        Log.d("PROFILEFRAGMENT", "update list data");
        //get new data from Database and populate views!!
        convArrayAdapter.clear();
        conversationList = dh.getConversations(0);
        convArrayAdapter.myAddAll(conversationList);
        convArrayAdapter.notifyDataSetChanged();
    }

}
