/*
 * Shows the account tab in one of two layouts, chosen when the view is built by whether a username
 * is cached in DatabaseHelper's config. Logged out, it offers signup and a login form that passes
 * the credentials and the form's progress bar to APIHelper.loginUser. Logged in, it shows the
 * cached username, bio and languages and the profile.jpg photo from the app data directory. It
 * also offers logout, profile update and share buttons. The choice is made only in onCreateView,
 * so the layout changes only when the view is rebuilt.
 */
package com.obvevo.freechatapplication;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class AccountFragment extends Fragment {

	private View view;
	private DatabaseHelper dh;
	/**
	 * Cached username, where null means logged out; the share button's link is also built from it.
	 */
	private String db_username;
	private List<Conversation> conversationList;
	private ConvArrayAdapter convArrayAdapter;
	public final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		dh = new DatabaseHelper(getActivity());
		db_username = dh.getConfig("username");
		// Only username decides the login state, so a stored token without a username still shows
		// the logged-out layout.
		if (db_username == null) {
			view = inflater.inflate(R.layout.fragment_account_loggedout, container, false);

			Button createProfile = (Button) view.findViewById(R.id.signupButton);
			createProfile.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(getActivity(), SignupActivity.class);
					startActivity(intent);
				}
			});

			final EditText usernameEdit = (EditText) view.findViewById(R.id.editUsername);
			final EditText passwordEdit = (EditText) view.findViewById(R.id.editPassword);

			Button loginButton = (Button) view.findViewById(R.id.loginButton);
			loginButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The bar is shown before the request; loginUser hides it on every failure
					// path but not on success.
					ProgressBar pb = (ProgressBar) view.findViewById(R.id.loginProgressBar);
					pb.setVisibility(View.VISIBLE);

					String form_username = usernameEdit.getText().toString();
					String form_password = passwordEdit.getText().toString();

					APIHelper.loginUser(getActivity(), pb, form_username, form_password);
				}
			});

		} else {
			String db_bio = dh.getConfig("bio");
			// Missing bio or languages become empty strings, so setText and languagesIsoToEnglish
			// receive an empty value instead of null.
			if (db_bio == null) {
				db_bio = "";
			}

			String db_languages = dh.getConfig("languages");
			if (db_languages == null) {
				db_languages = "";
			}

			view = inflater.inflate(R.layout.fragment_account_loggedin, container, false);

			ImageView photoView = (ImageView) view.findViewById(R.id.photoImageView);
			// If profile.jpg is missing, the IOException is logged and the image view keeps its
			// layout default; try-with-resources closes the stream either way.
			String pic_file = getActivity().getApplicationInfo().dataDir + "/profile.jpg";
			try (FileInputStream is = new FileInputStream(pic_file)) {
				Bitmap image = BitmapFactory.decodeStream(is);
				photoView.setImageBitmap(image);
			} catch (IOException e) {
				e.printStackTrace();
			}

			TextView usernameText = (TextView) view.findViewById(R.id.usernameText);
			usernameText.setText(db_username);

			TextView bioText = (TextView) view.findViewById(R.id.bioText);
			bioText.setText(db_bio);

			TextView languagesText = (TextView) view.findViewById(R.id.languagesText);
			languagesText.setText(Helper.languagesIsoToEnglish(db_languages));

			Button logoutButton = (Button) view.findViewById(R.id.logoutButton);
			logoutButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clears the cached token and username and closes the user socket before
					// MainActivity is brought to the front.
					APIHelper.logoutUser(getActivity());

					Intent intent = new Intent(getActivity(), MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivity().startActivity(intent);

					// Send Analytic
					((AnalyticsApplication) getActivity().getApplication()).sendAnalytics("/profile/logout");
				}
			});

			Button updateProfileButton = (Button) view.findViewById(R.id.updateProfileButton);
			updateProfileButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), ProfileUpdateActivity.class);
					getActivity().startActivity(intent);

					// Send Analytic
					((AnalyticsApplication) getActivity().getApplication()).sendAnalytics("/profile/update_profile");
				}
			});

			Button shareButton = (Button) view.findViewById(R.id.shareButton);
			shareButton.setOnClickListener(new View.OnClickListener() {

			  	@Override
			  	public void onClick(View v) {
			      
			      // Uses the username captured when the view was built, so later config changes do
			      // not alter the shared link until the view is rebuilt.
			      String message = "http://service.example/#/user/"+db_username;
			      Intent share = new Intent(Intent.ACTION_SEND);
			      share.setType("text/plain");
			      share.putExtra(Intent.EXTRA_TEXT, message);
			 
			      startActivity(Intent.createChooser(share, "Let people chat with you anonymously!"));
			  }
			});

		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

	}
}
