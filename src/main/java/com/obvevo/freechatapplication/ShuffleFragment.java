/*
 * Shows a list of available users fetched from a server, either globally or for the language
 * chosen in a spinner. onCreateView starts a global fetch, wires the shuffle button and fills the
 * spinner. Each RequestTask shows the progress bar, runs an HTTP GET in the background and returns
 * the body only on status 200, otherwise null. onPostExecute parses the JSON array into users,
 * replaces userList, installs a new adapter, and makes row clicks open an anonymous
 * ConversationActivity with that user. Every request also sends an analytics path.
 */
package com.obvevo.freechatapplication;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;

public class ShuffleFragment extends Fragment {
    /**
     * Set in onAttach, which runs before onCreateView; used for analytics, adapters, toasts and
     * intents.
     */
    private Activity mActivity;
    private View  view;
    private ListView listView;
    private ShuffleArrayAdapter shuffleArrayAdapter;
    private Spinner langSpinner;
    private List<ShuffleArrayAdapter.ShuffleUser> userList = new ArrayList<ShuffleArrayAdapter.ShuffleUser>();

    /**
     * The spinner's language labels; index i here matches index i in iso_lang_list, which gives
     * the code used in the request path.
     */
    List<String> orig_lang_list = Arrays.asList(MelonChatConstants.LANGUAGES_ORIGINAL_ARRAY);
    List<String> iso_lang_list = Arrays.asList(MelonChatConstants.LANGUAGES_ISO_SHORT);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this instance across configuration changes, but onCreateView still runs again and
        // starts another initial fetch each time.
        setRetainInstance(true);
        this.view = inflater.inflate(R.layout.fragment_shuffle, container, false);

        // Send first one off so we have some initial data
        new RequestTask().execute("http://api.example/api/1/get_available_users");
        ((AnalyticsApplication) mActivity.getApplication()).sendAnalytics("/shuffle/global_first");

        // Button
        Button shuffleAgainButton = (Button) this.view.findViewById(R.id.shuffleAgainButton);
        shuffleAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner is filled by addItemsToSpinner before this method returns, so it has
                // an item by the time the button can be clicked.
                String lang_selected = langSpinner.getSelectedItem().toString();
                int i = orig_lang_list.indexOf(lang_selected);

                // "Global" is the spinner's first entry and is not in orig_lang_list, so it gives
                // -1 here. The entry at spinner position 3 is orig_lang_list index 2, which sends
                // iso_lang_list.get(2).
                if ( i == -1) {
                    new RequestTask().execute("http://api.example/api/1/get_available_users");
                    ((AnalyticsApplication) mActivity.getApplication()).sendAnalytics("/shuffle/global");
                } else {
                    new RequestTask().execute("http://api.example/api/1/get_available_users_for_lang/" + iso_lang_list.get(i));
                    ((AnalyticsApplication) mActivity.getApplication()).sendAnalytics("/shuffle/lang/" + iso_lang_list.get(i));
                }
            }
        });

        addItemsToSpinner();

        return this.view;
    }

    public void addItemsToSpinner() {
        this.langSpinner = (Spinner) this.view.findViewById(R.id.spinner1);
        // Copied because Arrays.asList is fixed-size and add(0, ...) on it would throw
        // UnsupportedOperationException.
        List<String> shuffle_lang_list = new ArrayList<String>(orig_lang_list);
        shuffle_lang_list.add(0, "Global");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this.mActivity, android.R.layout.simple_spinner_item, shuffle_lang_list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        langSpinner.setAdapter(dataAdapter);
    }

    /**
     * Inner class, so it reads the fragment's view, listView and mActivity directly.
     */
    class RequestTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before the background request starts.
            ProgressBar progressBarCenter = (ProgressBar) view.findViewById(R.id.progressBarCenter);
            progressBarCenter.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpResponse response;
            String responseString = null;
            try {
                response = httpclient.execute(new HttpGet(uri[0]));
                StatusLine statusLine = response.getStatusLine();
                // Any other status closes the body and throws an IOException, which the catch
                // below turns into a null result.
                if (statusLine.getStatusCode() == 200) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    // Decoded with the platform's default charset.
                    responseString = out.toString();
                } else {
                    //Closes the connection.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            // Null after any exception or non-200 status; a 200 with an empty body gives an empty
            // string.
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Skips all UI work when there is no view.
            if (view != null) {
                ProgressBar progressBarCenter = (ProgressBar) view.findViewById(R.id.progressBarCenter);
                progressBarCenter.setVisibility(View.GONE);

                listView = (ListView) view.findViewById(R.id.shuffleListView);

                // A null or empty result hides the spinner and leaves the list on screen as it
                // was; a failed request says so.
                if (result == null) {
                    Toast.makeText(mActivity, "Couldn't get the users.", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        if (!result.isEmpty()) {
                            JSONArray jsonArray = new JSONArray(result);

                            int length = jsonArray.length();
                            // Filled in full before it replaces userList, which the shown list's clicks read.
                            List<ShuffleArrayAdapter.ShuffleUser> parsedList = new ArrayList<ShuffleArrayAdapter.ShuffleUser>();
                            for (int i = 0; i < length; i++) {
                                ShuffleArrayAdapter.ShuffleUser su = new ShuffleArrayAdapter.ShuffleUser();
                                // getString throws JSONException if a key is missing, which ends
                                // the parse; because userList is replaced only after the loop, the
                                // old list and adapter stay in place.
                                su.username = jsonArray.getJSONObject(i).getString("username");
                                su.bio      = jsonArray.getJSONObject(i).getString("bio");
                                su.photo    = jsonArray.getJSONObject(i).getString("photo");
                                // The online flag is optional and defaults to false.
                                su.is_online = jsonArray.getJSONObject(i).optBoolean("online", false);

                                parsedList.add(su);
                            }
                            userList = parsedList;

                            // A new adapter is built for each result instead of updating the old
                            // one.
                            shuffleArrayAdapter = new ShuffleArrayAdapter(mActivity, userList);
                            listView.setAdapter(shuffleArrayAdapter);

                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The listener reads the userList field when clicked, which is
                                    // the list the current adapter was built from, so position
                                    // maps one-to-one.
                                    String username = userList.get(position).username;
                                    if (username != null) {
                                        Intent intent = new Intent(mActivity, ConversationActivity.class);
                                        intent.putExtra("conversation_type", "anon");
                                        intent.putExtra("talking_to", username);
                                        startActivity(intent);
                                    }
                                }
                            });

                            // Logs the raw response body.
                            Log.d("RESULT", result);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
