/*
 * Renders conversation rows, each showing the partner's name and an icon that Ion loads from the
 * server's profile_50 image path. The name gets "(new message)" in bold when is_seen is "0". The
 * launcher icon is used as placeholder and on error.
 */
package com.obvevo.freechatapplication;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import java.util.List;

public class ConvArrayAdapter extends ArrayAdapter {
	private final Context context;
	/**
	 * This is the same list object ArrayAdapter holds, so getView reads the rows that add and
	 * clear change.
	 */
	private final List<Conversation> conversationList;

	public ConvArrayAdapter(Context context, List<Conversation> objects) {
		super(context, R.layout.list_conversation_item, objects);
		this.context = context;
		this.conversationList = objects;
	}

	/**
	 * Adds items one by one through ArrayAdapter.add, each of which notifies observers while
	 * notify-on-change is on, as it is by default.
	 */
	public void myAddAll(List<Conversation> data) {
		for (int i = 0; i < data.size(); i++) {
			this.add(data.get(i));
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Conversation conv = conversationList.get(position);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call, so a bold typeface from an unseen row never carries
		// over to another position.
		View rowView = inflater.inflate(R.layout.list_conversation_item, parent, false);
		TextView textView = (TextView) rowView.findViewById(R.id.conv_with_user);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.conv_icon);

		// is_seen is a String, so the unseen check compares against "0" rather than a number.
		if (conv.is_seen.equals("0")) {
			textView.setText(conv.talking_with + "(new message)");
			textView.setTypeface(null, Typeface.BOLD);
		} else {
			textView.setText(conv.talking_with);
		}

		Ion.with(context).load("http://service.example/images/profile_50/" + conv.talking_with + ".jpg").withBitmap()
				.placeholder(R.drawable.ic_launcher).error(R.drawable.ic_launcher).intoImageView(imageView);

		return rowView;
	}
}
