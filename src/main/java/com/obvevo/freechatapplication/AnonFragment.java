/*
 * Lists the anonymous conversations returned by dh.getConversations(1). Tapping a row opens
 * ConversationActivity in anon mode with that partner's name. updateUI lets the host reload the
 * list from the database, and does nothing until onCreateView has built the adapter.
 */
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

public class AnonFragment extends Fragment {

	
	private DatabaseHelper dh;
	private List<Conversation> conversationList;
	private ConvArrayAdapter convArrayAdapter;
	public final Handler handler = new Handler();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		dh = new DatabaseHelper(getActivity());

		View view = inflater.inflate(R.layout.fragment_anon, container, false);

		ListView listView = (ListView) view.findViewById(R.id.anonConvListView);
		conversationList = dh.getConversations(1);

		convArrayAdapter = new ConvArrayAdapter(getActivity(), conversationList);
		listView.setAdapter(convArrayAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String username = conversationList.get(position).talking_with;

				Intent intent = new Intent(getActivity(), ConversationActivity.class);
				intent.putExtra("conversation_type", "anon");
				intent.putExtra("talking_to", username);
				startActivity(intent);
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	public void updateUI() {
		if (convArrayAdapter != null) {
			updateListData();
		}
	}


	public void updateListData()
	{
		Log.d("ANONFRAGMENT","update list data");
		// clear empties the list object the adapter was built with, and myAddAll refills that same
		// object. conversationList then points at a new list with equal contents, so click
		// positions still line up.
		convArrayAdapter.clear();
		conversationList = dh.getConversations(1);
		convArrayAdapter.myAddAll(conversationList);
		convArrayAdapter.notifyDataSetChanged();
	}
}
