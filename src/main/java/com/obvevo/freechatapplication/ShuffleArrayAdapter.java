/*
 * ArrayAdapter that shows ShuffleUser entries, one row each. getView reads the user from the list
 * given to the constructor and inflates a new row for every call. The row shows username and bio,
 * shows the online label only for online users, and always uses the launcher icon as its picture.
 */
package com.obvevo.freechatapplication;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ShuffleArrayAdapter extends ArrayAdapter {
    private final Context context;
    private final List<ShuffleUser> userList;

    /**
     * Plain holder filled by ShuffleFragment from the server's JSON.
     */
    public static class ShuffleUser {
        public String username;
        public String bio;
        public String photo;
        /**
         * Unboxed in getView; ShuffleFragment always sets it through optBoolean with a default of
         * false.
         */
        public Boolean is_online;
    }

    public ShuffleArrayAdapter(Context context, List<ShuffleUser> objects) {
        super(context, R.layout.list_shuffle_item, objects);
        this.context = context;
        // Kept so getView can index users by row position.
        this.userList = objects;
    }

    // Adds the users one by one
    public void myAddAll(List<ShuffleUser> objects) {
        for (int i = 0; i < objects.size(); i++) {
            add(objects.get(i));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ShuffleUser user = this.userList.get(position);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.list_shuffle_item, parent, false);

        TextView usernameTextView = (TextView) rowView.findViewById(R.id.shuffle_username);
        TextView onlineTextView = (TextView) rowView.findViewById(R.id.shuffle_online);
        TextView bioTextView = (TextView) rowView.findViewById(R.id.shuffle_bio);
        ImageView photoImageView = (ImageView) rowView.findViewById(R.id.shuffle_photo);

        usernameTextView.setText(user.username);
        bioTextView.setText(user.bio);

        // Only made visible here, never hidden, which relies on the row being freshly inflated.
        if (user.is_online) {
            onlineTextView.setVisibility(View.VISIBLE);
        }

        // The photo field is not used; every row gets the launcher icon.
        photoImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_launcher));

        return rowView;
    }
}
