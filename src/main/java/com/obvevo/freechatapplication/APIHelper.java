/*
 * Wraps the chat service's HTTP API in static helpers that send requests through Ion and handle
 * each JSON reply in a callback. Signup and login both store the returned token under "user_token"
 * in DatabaseHelper's config and then call getProfileInfo. getProfileInfo caches username, email,
 * bio and languages and then restarts MainActivity, so a successful sign-in always ends in that
 * profile fetch. Most failures hide the caller's centre progress bar and show a modal alert or a
 * toast. getAnonToken stores an anonymous identity and starts WSService, while logoutUser deletes
 * the user entries and sends that service a command to close the user connection.
 */
package com.obvevo.freechatapplication;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIHelper {

	/**
	 * Posts the signup form as multipart, driving progressBar from upload progress. A reply
	 * holding "token" counts as success and hands off to getProfileInfo, and the centre bar is not
	 * hidden on that path. Any other JSON reply is treated as an error.
	 */
	public static void createNewUser(final Context ctx, final ProgressBar progressBar, final ProgressBar progressBarCenter, final String pic_file_path, String username,
			String password, String email, String bio, String languages) {
		// The photo part is always attached here; unlike updateProfile, there is no check that the
		// file exists.
		Builders.Any.M request = Ion.with(ctx).load("http://service.example/api/1/create_user").uploadProgressBar(progressBar).setMultipartParameter("username", username)
				.setMultipartParameter("password", password).setMultipartParameter("email", email).setMultipartParameter("bio", bio)
				.setMultipartParameter("languages", languages).setMultipartFile("photo", new File(pic_file_path));

		request.asString().setCallback(new FutureCallback<String>() {
			@Override
			public void onCompleted(Exception e, String result) {
				Log.d("API CREATE RESULT", "->" + result);
				// A null result stands for a failed request and gets the same alert as an
				// unparseable reply below.
				if (result == null) {
					showAlert(ctx, "Account Creation", "Connection or other problems(#3)");
					progressBarCenter.setVisibility(View.GONE);
				} else {

					try {
						JSONObject jo = new JSONObject(result);
						if (jo.has("token")) {
							DatabaseHelper dh = new DatabaseHelper(ctx);
							String token = jo.getString("token");
							dh.updateConfig("user_token", token);
							getProfileInfo(ctx, token);
							Toast.makeText(ctx, "Signup Complete!", Toast.LENGTH_SHORT).show();
						} else {
							progressBarCenter.setVisibility(View.GONE);
							// optString returns an empty string when "error" is absent, so equals
							// is never called on null; only "username_not_available" gets its own
							// alert.
							if (jo.optString("error").equals("username_not_available")) {
								showAlert(ctx, "Username Not Available", "Please choose another username.");
							} else {
								showAlert(ctx, "Account Creation", "Couldn't create the account.");
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
						progressBarCenter.setVisibility(View.GONE);
						showAlert(ctx, "Account Creation", "Connection or other problems(#3)");
					}
				}

			}
		});
	}

	/**
	 * Sends bio and languages with the stored user token. The photo is attached only when the file
	 * at pic_file_path exists, so a missing file just sends no photo part. Success is any JSON
	 * reply without an "error" key, after which getProfileInfo refreshes the cached profile.
	 */
	public static void updateProfile(final Context ctx, final ProgressBar progressBarCenter, final String pic_file_path, String bio, String languages) {
		DatabaseHelper dh = new DatabaseHelper(ctx);
		// Read once and captured by the callback, so the later profile fetch uses the same token
		// that authorised the update.
		final String token = dh.getConfig("user_token");

		Builders.Any.M request = Ion.with(ctx).load("http://service.example/api/1/update_profile_info").setMultipartParameter("token", token).setMultipartParameter("bio", bio)
				.setMultipartParameter("languages", languages);
		File file = new File(pic_file_path);
		if (file.exists()) {
			request.setMultipartFile("photo", new File(pic_file_path));
		}

		request.asString().setCallback(new FutureCallback<String>() {
			@Override
			public void onCompleted(Exception e, String result) {
				Log.d("API UPDATE PROFILE RESULT", "->" + result);
				if (result == null) {
					showAlert(ctx, "Profile Update", "Connection or other problems(#3)");
					progressBarCenter.setVisibility(View.GONE);
				} else {

					try {
						JSONObject jo = new JSONObject(result);
						if (jo.has("error")) {
							progressBarCenter.setVisibility(View.GONE);
							showAlert(ctx, "Profile Update", "Couldn't update the profile.");
						} else {
							getProfileInfo(ctx, token);
							Toast.makeText(ctx, "Update Complete!", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
						progressBarCenter.setVisibility(View.GONE);
						showAlert(ctx, "Profile Update", "Connection or other problems(#3)");
					}
				}
			}
		});
	}

	/**
	 * Exchanges username and password, sent as form body parameters, for a token. An "error" key
	 * shows a toast. Otherwise the token is stored and getProfileInfo completes the login. If
	 * "token" is absent, getString throws, and the JSONException branch shows the network alert.
	 */
	public static void loginUser(final Context ctx, final ProgressBar progressBarCenter, String username, String password) {
		Ion.with(ctx).load("http://service.example/api/1/get_user_token").setBodyParameter("username", username).setBodyParameter("password", password).asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					public void onCompleted(Exception e, String result) {
						if (result == null) {
							showAlert(ctx, "Login Error", "Network or other error.");
							progressBarCenter.setVisibility(View.GONE);
						} else {
							Log.d("getusertoken", result);
							try {
								DatabaseHelper dh = new DatabaseHelper(ctx);
								JSONObject jo = new JSONObject(result);

								if (jo.has("error")) {
									progressBarCenter.setVisibility(View.GONE);
									Toast.makeText(ctx, "Error, check your username or password.", Toast.LENGTH_SHORT).show();
								} else {

									String token = jo.getString("token");
									dh.updateConfig("user_token", token);

									getProfileInfo(ctx, token);
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
								progressBarCenter.setVisibility(View.GONE);
								showAlert(ctx, "Login Error", "Network or other error.");
							}

						}

					}
				});
	}

	/**
	 * Fetches the profile for token and acts only when the reply has "username". All four
	 * getString calls run before any updateConfig, so a reply missing email, bio or languages
	 * throws and leaves config untouched. JSON errors are only logged here, and no progress bar is
	 * hidden.
	 */
	public static void getProfileInfo(final Context ctx, final String token) {
		Ion.with(ctx, "http://service.example/api/1/get_profile_info").setBodyParameter("token", token).asString().setCallback(new FutureCallback<String>() {
			@Override
			public void onCompleted(Exception e, String result) {
				if (result == null) {
					showAlert(ctx, "Login Error", "Network or other error.");
				} else {
					Log.d("getprofileinfo", result);
					try {
						JSONObject jo = new JSONObject(result);
						if (jo.has("username")) {
							DatabaseHelper dh = new DatabaseHelper(ctx);
							String username = jo.getString("username");
							String email = jo.getString("email");
							String bio = jo.getString("bio");
							String languages = jo.getString("languages");

							dh.updateConfig("username", username);
							dh.updateConfig("email", email);
							dh.updateConfig("bio", bio);
							dh.updateConfig("languages", languages);

							Intent intent = new Intent(ctx, MainActivity.class);
							// NEW_TASK lets the start succeed when ctx is not an Activity;
							// CLEAR_TOP brings an existing MainActivity to the front instead of
							// stacking another.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							ctx.startActivity(intent);
						} else {
							showAlert(ctx, "Login Error", "Can't login with provided username and password.");
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}

			}
		});
	}

	/**
	 * Stores anon_username and anon_token, and only after both are written starts WSService. A
	 * null reply or a reply without "username" shows a toast and starts nothing.
	 */
	public static void getAnonToken(final Context ctx) {
		Ion.with(ctx, "http://service.example/api/1/get_anon_token").asString().setCallback(new FutureCallback<String>() {
			@Override
			public void onCompleted(Exception e, String result) {
				if (result == null) {
					Toast.makeText(ctx, "Couldn't get anon user", Toast.LENGTH_SHORT).show();
				} else {
					Log.d("get anon token", result);
					try {
						JSONObject jo = new JSONObject(result);
						if (jo.has("username")) {
							DatabaseHelper dh = new DatabaseHelper(ctx);
							String username = jo.getString("username");
							String token = jo.getString("token");

							dh.updateConfig("anon_username",username);
							dh.updateConfig("anon_token",token);

							// Start Websocket Service.
							Intent sIntent = new Intent(ctx, WSService.class);
							ctx.startService(sIntent);
						} else {
							Toast.makeText(ctx, "Couldn't get anon user. Error.", Toast.LENGTH_SHORT).show();
						}

					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Clears only user_token and username, so email, bio and languages stay in config.
	 * AccountFragment picks its layout from username alone, so deleting username is what switches
	 * the account screen to logged out.
	 */
	public static void logoutUser(Context ctx) {
		DatabaseHelper dh = new DatabaseHelper(ctx);
		dh.deleteConfig("user_token");
		dh.deleteConfig("username");

		// disconnect user websocket
		Intent sIntent = new Intent(ctx, WSService.class);
		// WSService gets the close_user_conn command through startService rather than being
		// stopped.
		sIntent.putExtra("command", "close_user_conn");
		ctx.startService(sIntent);

		Intent mainIntent = new Intent(ctx, MainActivity.class);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(mainIntent);
	}

	/**
	 * Searches users by username_part and swaps userList's contents for the result, then refreshes
	 * the adapter. A null or empty reply leaves the list as it was. A missing "online" defaults to
	 * false, while a missing username, bio or photo aborts the whole parse.
	 */
	public static void getUsersWithUsername(final Context ctx, String username_part, final List<ShuffleArrayAdapter.ShuffleUser> userList, final ShuffleArrayAdapter findUserArrayAdapter,
			final ProgressBar progressBarCenter) {
		// Uri.encode escapes characters such as '/' and spaces, so the search text stays within a
		// single path segment.
		Ion.with(ctx).load("http://service.example/api/1/get_users_with_username/" + Uri.encode(username_part)).asString().setCallback(new FutureCallback<String>() {
			@Override
			public void onCompleted(Exception e, String result) {
				Log.d("getuserswithusername", "->" + result);
				try {
					if (result != null && !result.isEmpty()) {
						JSONArray jsonArray = new JSONArray(result);
						int length = jsonArray.length();
						// Parsed in full before the list is touched, so a bad item leaves it as it was.
						List<ShuffleArrayAdapter.ShuffleUser> found = new ArrayList<ShuffleArrayAdapter.ShuffleUser>();
						for (int i = 0; i < length; i++) {
							ShuffleArrayAdapter.ShuffleUser su = new ShuffleArrayAdapter.ShuffleUser();
							su.username = jsonArray.getJSONObject(i).getString("username");
							su.bio = jsonArray.getJSONObject(i).getString("bio");
							su.photo = jsonArray.getJSONObject(i).getString("photo");
							su.is_online = jsonArray.getJSONObject(i).optBoolean("online", false);
							found.add(su);
						}
						userList.clear();
						userList.addAll(found);
						findUserArrayAdapter.notifyDataSetChanged();
						progressBarCenter.setVisibility(View.GONE);
					} else {
						progressBarCenter.setVisibility(View.GONE);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					progressBarCenter.setVisibility(View.GONE);
				}

			}
		});

	}

	/**
	 * setCancelable(false) stops back presses and outside taps from closing the dialog; the OK
	 * button still dismisses it even though its listener is empty.
	 */
	private static void showAlert(Context ctx, String title, String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
		alertDialogBuilder.setTitle(title);

		alertDialogBuilder.setMessage(message).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

}
