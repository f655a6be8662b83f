/*
 * Shows one fixed chat room and talks to a background websocket service only through broadcast
 * intents. Outgoing commands are "type|value" strings in the "m" extra of a
 * CAYIR_MESSAGE_TO_SERVER broadcast limited to this package. Replies arrive at a receiver
 * registered in onCreate, are split into type and value, and either update the online count, show
 * an error, store our username code or append a chat line. On view creation the fragment starts
 * WSService, enters the room and logs in with a stored token if one exists. Chat lines build up in
 * an Editable buffer that outlives the view and is shown again on each resume.
 */
package com.obvevo.freechatapplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupChatFragment extends Fragment {

    private View view;

    private DatabaseHelper mDatabaseHelper;

    private EditText editMessage;
    private ImageButton btnSendMessage;

    private LinearLayout linearLayoutSendMessage;
    private LinearLayout linearLayoutPleaseLogin;

    private TextView textView; //The TextEdit to display messages we've received
    private TextView onlineUserCountTextView;
    private ScrollView chatScrollView;

    private int last_selected = -1;
    /**
     * Entered when the view is created, stamped as "r" on every outgoing message, and the only
     * room whose incoming messages are displayed.
     */
    public final String STATIC_ROOM = "melon.g";

    // messages of the room, kept while the fragment lives
    private Editable chatContent;
    private JSONObject mAppJson;

    SharedPreferences preferences;

    /**
     * Read from the database config key "user_token"; null or empty means not logged in, which
     * hides the send bar and shows the login prompt.
     */
    String userToken;
    /**
     * Sent as "f" in outgoing messages; set from the stored username as "melon.<username>" and
     * replaced by whatever the service sends back as "melon_auth_username".
     */
    String ourUsernameCode;
    /**
     * Splits the incoming payload at its first "|" into type and value, so a value may hold "|".
     * Payloads with no "|" are ignored.
     */
    private BroadcastReceiver onNotice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("m");
            Log.d("CYR", "onReceive called TOCLIENT:" + data);

            // message types
            String[] parts = data.split("\\|", 2);
            if(parts.length >= 2) {
                Log.d("CYR", "0:"+parts[0]+" 1:"+parts[1]);
                // The value of an "m" reply is a JSON chat message, handed on whole.
                if(parts[0].equals("m")) {
                    addJsonMessageToChat(parts[1]);
                }
                else if(parts[0].equals("count")) {
                    // The count is shown exactly as received, with no parsing.
                    onlineUserCountTextView.setText(parts[1]);
                    Log.d("COUNT", parts[1]);
                }
                else if(parts[0].equals("send_message")) {
                    // Only the flood-control error is reported; any other send_message value is
                    // ignored.
                    if(parts[1].equals("error_flood_control")) showToast(getActivity().getString(R.string.error_flood_control));                }
                else if(parts[0].equals("melon_auth_username")) {
                    // Overrides the code built in onCreateView, so later sends use the server's
                    // form of our identity.
                    ourUsernameCode = parts[1];
                }
            }

        }

    };


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Registered here rather than in onCreateView, so replies keep arriving across view
        // recreations until onDestroy unregisters the same receiver.
        IntentFilter filter = new IntentFilter(CayirClientWrapper.CAYIR_MESSAGE_TO_CLIENT);
        Helper.registerAppReceiver(getActivity(), onNotice, filter);

        mDatabaseHelper = new DatabaseHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        view = inflater.inflate(R.layout.fragment_groupchat, container, false);

        // Runs each time the view is built; starting a service that is already running only
        // delivers another start command to it.
        getActivity().startService(new Intent(getActivity(), WSService.class));

        linearLayoutPleaseLogin = (LinearLayout) view.findViewById(R.id.linearLayoutPleaseLogin);
        linearLayoutSendMessage = (LinearLayout) view.findViewById(R.id.linearLayoutSendMessage);
        onlineUserCountTextView = (TextView) view.findViewById(R.id.onlineUserCount);

        Log.d("ROOM", "oncreate");
        chatScrollView = (ScrollView) view.findViewById(R.id.chatScrollView);
        textView = (TextView) view.findViewById(R.id.chatTextOutput);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The room is entered before any login attempt, and also when there is no stored token at
        // all.
        wsEnterRoom(STATIC_ROOM);

        // MELON LOGIN
        // login with user_token if exists

        userToken = mDatabaseHelper.getConfig("user_token"); // MELON STUFF
        String db_username = mDatabaseHelper.getConfig("username");

        // A null username leaves any earlier code in place.
        if(db_username != null) ourUsernameCode = "melon."+db_username;

        // if user_token isn't empty
        if (!TextUtils.isEmpty(userToken)) {

            wsLoginWithMelonToken(userToken);

            linearLayoutSendMessage.setVisibility(View.VISIBLE);
            linearLayoutPleaseLogin.setVisibility(View.GONE);
        }
        // else if user_token is empty
        else {
            linearLayoutSendMessage.setVisibility(View.GONE);
            linearLayoutPleaseLogin.setVisibility(View.VISIBLE);
        }


        editMessage = (EditText) view.findViewById(R.id.editMessage);
        btnSendMessage = (ImageButton) view.findViewById(R.id.btnSendMessage);

        btnSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String msg = editMessage.getText().toString();
                // Empty text is not sent, but the field is still cleared and refocused below.
                if (!TextUtils.isEmpty(msg)) {
                    wsSendMessage(msg);
                }
                // needs to be here as many times as it is clicked
                // if blank it does the same + switches focus to editText for another msg
                editMessage.setText("");
                // Posted so the focus request runs after the click has finished being handled on
                // the UI queue.
                editMessage.post(new Runnable() {
                    @Override
                    public void run() {
                        editMessage.requestFocus();
                    }
                });
            }
        });

        editMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the send button hidden while the field is empty; the button's state before
                // the first edit comes from the layout.
                if (editMessage.getText().toString().length() > 0) {
                    btnSendMessage.setVisibility(View.VISIBLE);
                } else btnSendMessage.setVisibility(View.GONE);
            }
        });

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.d("ROOM", "onresume");
        // The buffer survives view recreation, so a new TextView is filled from it; the scroll is
        // posted so it runs after layout, when the full content height is known.
        if(chatContent != null) {
            textView.setText(chatContent);
            chatScrollView.post(new Runnable() {
                @Override
                public void run() {
                    chatScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });


        }
        else chatContent = new Editable.Factory().newEditable("");
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }


    @Override
    public void onDestroy()
    {
        getActivity().unregisterReceiver(onNotice);
        super.onDestroy();
    }

    ///////////
    // TOAST //
    ///////////

    public void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The ws* methods share one pattern: build a "command|arguments" string, put it in the "m"
     * extra, and broadcast it with setPackage so only this app receives it.
     */
    public void wsEnterRoom(String room_code) {
        Intent in = new Intent(CayirClientWrapper.CAYIR_MESSAGE_TO_SERVER);
        in.putExtra("m", "enter_room|"+room_code);
        in.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(in);
    }

    public void wsLoginWithMelonToken(String user_token) {
        Intent in = new Intent(CayirClientWrapper.CAYIR_MESSAGE_TO_SERVER);
        // The token travels as the third "|"-separated field, after the fixed "melon" field.
        in.putExtra("m", "melon_auth|melon|"+user_token);
        in.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(in);
    }

    public void wsLoginWithUsernameCode(String usernameCode) {
        Intent in = new Intent(CayirClientWrapper.CAYIR_MESSAGE_TO_SERVER);
        in.putExtra("m", "login_username|"+usernameCode);
        in.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(in);
    }

    public void wsLogout() {
        Intent in = new Intent(CayirClientWrapper.CAYIR_MESSAGE_TO_SERVER);
        in.putExtra("m", "logout_username|"+"dummy");
        in.setPackage(getActivity().getPackageName());
        getActivity().sendBroadcast(in);
    }

    /**
     * Wraps the text in JSON before sending; with code "melon.ann" and text "hi" the broadcast
     * value is m|{"f":"melon.ann","r":"melon.g","m":"hi"}, though key order in the JSON may
     * differ.
     */
    public void wsSendMessage(String message) {
        JSONObject obj = new JSONObject();
        try {

            obj.put("f",ourUsernameCode);
            obj.put("r",STATIC_ROOM);
            obj.put("m",message);

            String m = "m|" + obj.toString();

            Intent in = new Intent(CayirClientWrapper.CAYIR_MESSAGE_TO_SERVER);
            in.putExtra("m", m);
            in.setPackage(getActivity().getPackageName());
            getActivity().sendBroadcast(in);
            Log.d("CYR-toserver",m);

        } catch (JSONException e) {
            // On failure nothing is broadcast and the typed text is already cleared by the click
            // handler.
            e.printStackTrace();
        }
    }

    /**
     * Parses a received JSON message and appends it to the chat if it belongs to the static room.
     */
    public void addJsonMessageToChat(String jsontext) {
        try {
            // getString throws JSONException when "f", "r" or "m" is missing, so such a message is
            // dropped by the catch below.
            JSONObject msg = new JSONObject(jsontext);

            // Only the part between the first and second dot is kept, so "melon.a.b" shows as "a";
            // an "f" with no dot shows whole.
            String[] f = msg.getString("f").split("\\.", -1);
            // fromHtml turns entities into plain characters, e.g. "&amp;" becomes "&", and the
            // room comparison below uses this decoded text.
            String from = Html.fromHtml(f[f.length > 1 ? 1 : 0]).toString();
            String room = Html.fromHtml(msg.getString("r")).toString();
            String message = Html.fromHtml(msg.getString("m")).toString();

            // Messages for any other room are parsed but not shown.
            if(room.equals(STATIC_ROOM)) {


                // Each line is a bold "sender:" followed by the text and a line break. Both are
                // shown as written, not read as markup again.
                chatContent.append(Html.fromHtml(
                        "<b>" + TextUtils.htmlEncode(from) + ":</b>" + TextUtils.htmlEncode(message) + "<br/>"));

                // Setting the buffer again makes the view show the grown content.
                textView.setText(chatContent);

                // Scrolling waits for layout so the new line is in view, and focus goes back to
                // the input field.
                chatScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        chatScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        editMessage.requestFocus();
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
