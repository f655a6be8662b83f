/*
 * Shows one conversation's stored history, appends what the user sends, and reloads when a message
 * of the same kind arrives. onCreate reads the two extras, wires the send button and registers for
 * the "<type>_message_to_client" broadcast. Each such broadcast rereads every stored line from
 * DatabaseHelper and marks the conversation seen. Sending builds a JSON object with the keys f, t
 * and m and broadcasts it as "m|" plus the JSON on "<type>_message_to_server". The sent line is
 * then appended to the view; this class does not write it to the database. isAnon selects both the
 * database rows and which config username is the sender.
 */
package com.obvevo.freechatapplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One conversation, opened with the extras conversation_type ("anon" or "user") and talking_to.
 * Messages go to WSService over the socket of that type, which stores and sends them.
 */
public class ConversationActivity extends ActionBarActivity {

    private DatabaseHelper dh;
    private String conversationType;
    private String talkingTo;
    private int isAnon;
    private TextView conversationText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);

        dh = new DatabaseHelper(this);
        conversationType = getIntent().getStringExtra("conversation_type");
        talkingTo = getIntent().getStringExtra("talking_to");
        // Any type other than "anon", including a missing extra, counts as a user conversation
        // (0).
        isAnon = "anon".equals(conversationType) ? 1 : 0;
        setTitle(talkingTo);

        conversationText = (TextView) findViewById(R.id.conversationText);
        final EditText conversationEdit = (EditText) findViewById(R.id.conversationEdit);
        Button sendButton = (Button) findViewById(R.id.conversationSendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = conversationEdit.getText().toString();
                // Empty input sends nothing and leaves the field as it is.
                if (!TextUtils.isEmpty(text)) {
                    sendMessage(text);
                    conversationEdit.setText("");
                }
            }
        });

        // The receiver is registered here and removed in onDestroy, so reloads also happen while
        // the activity is in the background.
        Helper.registerAppReceiver(this, onMessage, new IntentFilter("com.obvevo.freechatapplication." + conversationType + "_message_to_client"));
        showMessages();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(onMessage);
        super.onDestroy();
    }

    // Shows the stored history and marks the conversation seen.
    private void showMessages() {
        // The view is rebuilt from the database each time, so it shows exactly the stored lines in
        // _id order, joined by newlines.
        conversationText.setText(TextUtils.join("\n", dh.getMessages(talkingTo, isAnon)));
        dh.setConversationSeen(talkingTo, isAnon);
    }

    private void sendMessage(String text) {
        String me = dh.getConfig(isAnon == 1 ? "anon_username" : "username");
        JSONObject obj = new JSONObject();
        try {
            obj.put("f", me);
            obj.put("t", talkingTo);
            obj.put("m", text);
        } catch (JSONException e) {
            e.printStackTrace();
            // If building the JSON fails, nothing is broadcast and nothing is appended.
            return;
        }

        Intent in = new Intent("com.obvevo.freechatapplication." + conversationType + "_message_to_server");
        // The payload is the "m|" prefix followed by the JSON text, for example "m|" followed by
        // an object holding f, t and m.
        in.putExtra("m", "m|" + obj.toString());
        // setPackage limits delivery to receivers in this app.
        in.setPackage(getPackageName());
        sendBroadcast(in);

        // The newline goes only between lines, so the first line has no leading blank. The
        // "sender: text" form matches what getMessages returns.
        conversationText.append((conversationText.length() > 0 ? "\n" : "") + me + ": " + text);
    }

    /**
     * The intent's content is ignored; any matching broadcast triggers a full reload.
     */
    private BroadcastReceiver onMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showMessages();
        }
    };
}
