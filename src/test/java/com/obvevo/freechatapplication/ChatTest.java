/*
 * Runs the chat flows against the server with Robolectric: group chat, shuffle, user and anonymous
 * conversations, and the storage side of the service. Other phones join through otherPhone and
 * relayPhone, and their got checks read what those phones received. Payloads go in as broadcasts,
 * with idle running the receivers. Network effects are checked with waitFor, and
 * assertBroadcastsStayInTheApp checks how the app sent its broadcasts.
 */
package com.obvevo.freechatapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends Phone {

    private static String text(android.app.Activity root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // An absent adapter yields an empty list, so waitFor can poll before the first result
        // arrives.
        for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
            names.add(((ShuffleArrayAdapter.ShuffleUser) list.getItemAtPosition(i)).username);
        }
        return names;
    }

    /**
     * The click runs sendMessage, and idle then delivers its broadcast.
     */
    private static void send(ConversationActivity conversation, String text) {
        ((EditText) conversation.findViewById(R.id.conversationEdit)).setText(text);
        conversation.findViewById(R.id.conversationSendButton).performClick();
        idle();
    }

    @Test
    public void groupChatSendsToEveryPhoneInTheRoom() throws Exception {
        final String name = newUser("en");
        logIn(name);
        // The other phone enters room "melon.g", which is the room the app's group chat uses.
        final OtherPhone other = otherPhone(GROUP_CHAT, "enter_room|melon.g");
        final MainActivity main = open(MainActivity.class, null);
        // The service is up but its socket not yet open: the first message waits for it.
        createService(shadowOf(app).getNextStartedService());
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayoutSendMessage).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.linearLayoutPleaseLogin).getVisibility());

        EditText edit = (EditText) main.findViewById(R.id.editMessage);
        View sendButton = main.findViewById(R.id.btnSendMessage);
        // The send button stays hidden while the input is empty and shows once there is text.
        assertEquals(View.GONE, sendButton.getVisibility());
        edit.setText("hello room");
        assertEquals(View.VISIBLE, sendButton.getVisibility());
        sendButton.performClick();
        // It hides again after sending because the input is cleared.
        assertEquals(View.GONE, sendButton.getVisibility());
        // On the wire the sender carries the "melon." prefix, while the chat view shows the bare
        // name.
        waitFor(() -> other.got("\"m\":\"hello room\"") && other.got("\"f\":\"melon." + name + "\"")
                && text(main, R.id.chatTextOutput).contains(name + ":hello room")
                && ((TextView) main.findViewById(R.id.onlineUserCount)).length() > 0);

        edit.setText("again");
        sendButton.performClick();
        // A second message sent right away is refused with the flood-control error and never
        // reaches the other phone.
        waitFor(() -> main.getString(R.string.error_flood_control).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(other.got("again"));
        assertBroadcastsStayInTheApp();
    }

    @Test
    public void groupChatHandlesEachPayload() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        GroupChatFragment chat = (GroupChatFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The payloads cover a user count, a message for this room, one for another room, an error
        // code, the sender name used for sending, and an unknown payload.
        String[] payloads = {"count|7", "m|{\"f\":\"melon.ann\",\"r\":\"melon.g\",\"m\":\"hi all\"}",
                "m|{\"f\":\"melon.bob\",\"r\":\"melon.other\",\"m\":\"elsewhere\"}", "send_message|error_flood_control",
                "melon_auth_username|melon.zed", "noise",
                // no dot in the sender, a "|" and markup written as text
                "m|{\"f\":\"bob\",\"r\":\"melon.g\",\"m\":\"x|y &lt;i&gt;z&lt;/i&gt;\"}"};
        for (String payload : payloads) {
            app.sendBroadcast(new Intent(CayirClientWrapper.CAYIR_MESSAGE_TO_CLIENT).putExtra("m", payload));
            idle();
        }
        assertEquals("7", text(main, R.id.onlineUserCount));
        // Only "melon.g" messages appear. The part of the sender before the dot is removed, a
        // sender without a dot is kept whole, and escaped markup shows as plain text.
        assertEquals("ann:hi all\nbob:x|y <i>z</i>\n", text(main, R.id.chatTextOutput));
        // The error code is shown through its string resource.
        assertEquals(main.getString(R.string.error_flood_control), ShadowToast.getTextOfLatestToast());

        chat.wsSendMessage("yo");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // substring(2) drops the "m|" prefix, and the sender is the name set by
        // melon_auth_username.
        JSONObject out = new JSONObject(sent.get(sent.size() - 1).getStringExtra("m").substring(2));
        assertEquals("melon.zed", out.getString("f"));
    }

    @Test
    public void shuffleListsUsersByLanguageAndOpensAnAnonymousConversation() throws Exception {
        final String speaksJapanese = newUser("ja");
        final String speaksGerman = newUser("de");
        // Only the Japanese speaker is connected, so only that user is online.
        relayPhone(token(speaksJapanese));
        MainActivity main = openMain();
        main.selectItem(2);
        idle();
        final ListView list = (ListView) main.findViewById(R.id.shuffleListView);
        waitFor(() -> names(list).containsAll(Arrays.asList(speaksJapanese, speaksGerman)));
        for (String user : new String[]{speaksJapanese, speaksGerman}) {
            View row = list.getAdapter().getView(names(list).indexOf(user), null, list);
            // The online marker shows only for the connected user.
            assertEquals(user.equals(speaksJapanese) ? View.VISIBLE : View.GONE, row.findViewById(R.id.shuffle_online).getVisibility());
        }

        Spinner spinner = (Spinner) main.findViewById(R.id.spinner1);
        // Spinner positions are one past their index in LANGUAGES_ISO_SHORT.
        spinner.setSelection(1 + Arrays.asList(MelonChatConstants.LANGUAGES_ISO_SHORT).indexOf("ja"));
        main.findViewById(R.id.shuffleAgainButton).performClick();
        // After filtering by Japanese, the list holds only that user.
        waitFor(() -> names(list).equals(Arrays.asList(speaksJapanese)));

        list.performItemClick(null, 0, 0);
        ConversationActivity conversation = openStarted(ConversationActivity.class);
        // A shuffle pick opens an anonymous conversation with that user.
        assertEquals("anon", conversation.getIntent().getStringExtra("conversation_type"));
        assertEquals(speaksJapanese, conversation.getIntent().getStringExtra("talking_to"));
    }

    @Test
    public void userReceivesAMessageOpensItAndAnswers() throws Exception {
        final String name = newUser("en");
        logIn(name);
        JSONObject anon = new JSONObject(post("get_anon_token", ""));
        final String anonName = anon.getString("username");
        final OtherPhone anonPhone = relayPhone(anon.getString("token"));
        final MainActivity main = openMain();
        main.selectItem(4);
        waitFor(() -> post("get_users_with_username/" + name, "").contains("\"online\":true"));

        // With another package in front, the incoming message must raise a notification.
        inFront("com.example.other");
        anonPhone.send(message(anonName, name, "hello there"));
        final ListView list = (ListView) main.findViewById(R.id.userConvListView);
        waitFor(() -> list.getCount() == 1);
        TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.conv_with_user);
        assertEquals(anonName + "(new message)", row.getText().toString());
        assertEquals(Typeface.BOLD, row.getTypeface().getStyle());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Exactly one notification was posted.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        inFront(app.getPackageName());
        list.performItemClick(null, 0, 0);
        ConversationActivity conversation = openStarted(ConversationActivity.class);
        assertEquals(anonName + ": hello there", text(conversation, R.id.conversationText));
        // Opening the conversation marks it seen.
        assertEquals("1", new DatabaseHelper(app).getConversations(0).get(0).is_seen);

        send(conversation, "hi back");
        // The reply reaches the sender in the same message format, with sender and receiver
        // swapped.
        waitFor(() -> anonPhone.got(message(name, anonName, "hi back")));
        assertEquals(anonName + ": hello there\n" + name + ": hi back", text(conversation, R.id.conversationText));
        assertBroadcastsStayInTheApp();

        // Destroyed, the service closes its sockets.
        destroyService();
        waitFor(() -> post("get_users_with_username/" + name, "").contains("\"online\":false"));
    }

    @Test
    public void anonymousMessageWrittenBeforeTheSocketOpensIsQueued() throws Exception {
        // Putting an anon identity in config before MainActivity opens skips its own fetch of a
        // token.
        JSONObject anon = new JSONObject(post("get_anon_token", ""));
        DatabaseHelper dh = new DatabaseHelper(app);
        dh.updateConfig("anon_username", anon.getString("username"));
        dh.updateConfig("anon_token", anon.getString("token"));
        final String registered = newUser("en");
        final OtherPhone registeredPhone = relayPhone(token(registered));
        open(MainActivity.class, null);
        // The service is created from the intent the app started, and it sends the message written
        // below once its socket opens.
        createService(shadowOf(app).getNextStartedService());

        Intent intent = new Intent(app, ConversationActivity.class).putExtra("conversation_type", "anon").putExtra("talking_to", registered);
        send(open(ConversationActivity.class, intent), "are you there");
        waitFor(() -> registeredPhone.got(message(anon.getString("username"), registered, "are you there")));
        Conversation conversation = dh.getConversations(1).get(0);
        assertEquals(registered, conversation.talking_with);
        // A sent message leaves its conversation seen.
        assertEquals("1", conversation.is_seen);
    }

    @Test
    public void findUsersByPartOfTheName() throws Exception {
        String name = newUser("en");
        List<ShuffleArrayAdapter.ShuffleUser> users = new ArrayList<>();
        ShuffleArrayAdapter adapter = new ShuffleArrayAdapter(app, users);
        final ProgressBar progress = new ProgressBar(app);
        for (String part : new String[]{name.substring(1), "nobody-has-this"}) {
            progress.setVisibility(View.VISIBLE);
            APIHelper.getUsersWithUsername(app, part, users, adapter, progress);
            waitFor(() -> progress.getVisibility() == View.GONE);
            // Part of the name finds the one user; an unknown string finds none.
            assertEquals(part.equals("nobody-has-this") ? 0 : 1, users.size());
        }
        // The last search leaves users empty, and the adapter built on it shows nothing.
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void databaseKeepsConfigAndOneConversationPerPersonAndKind() {
        DatabaseHelper dh = new DatabaseHelper(app);
        assertEquals(null, dh.getConfig("bio"));
        dh.updateConfig("bio", "one");
        dh.updateConfig("bio", "two");
        assertEquals("two", dh.getConfig("bio"));
        dh.deleteConfig("bio");
        assertEquals(null, dh.getConfig("bio"));

        dh.addMessage(false, 1, "ann", "ann", "hi");
        dh.addMessage(true, 0, "me", "bob", "yo");
        // cid's conversation is written after bob's, so it sorts first.
        dh.addMessage(false, 0, "cid", "cid", "hey");
        // Replying to ann keeps one anon row for her and makes it seen.
        dh.addMessage(true, 1, "me", "ann", "back");
        List<Conversation> anon = dh.getConversations(1);
        assertEquals(1, anon.size());
        assertEquals("1", anon.get(0).is_seen);
        List<Conversation> users = dh.getConversations(0);
        assertEquals("cid", users.get(0).talking_with);
        assertEquals("0", users.get(0).is_seen);
        assertEquals("bob", users.get(1).talking_with);
        assertEquals("1", users.get(1).is_seen);
        assertEquals(Arrays.asList("ann: hi", "me: back"), dh.getMessages("ann", 1));
    }

    @Test
    public void serviceStoresEachMessageOnItsSide() {
        WSService service = createService(new Intent(app, WSService.class));
        // The shadow ActivityManager now reports no tasks for the app.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(new ArrayList<>()); // no task of the app
        service.addMessageToDbAndNotification(true, 1, message("me", "ann", "hi"));
        service.addMessageToDbAndNotification(false, 0, message("bob", "me", "yo|ho"));
        // A count payload stores no message.
        service.addMessageToDbAndNotification(false, 0, "count|3");
        DatabaseHelper dh = new DatabaseHelper(app);
        assertEquals(Arrays.asList("me: hi"), dh.getMessages("ann", 1));
        // A "|" inside the text is kept.
        assertEquals(Arrays.asList("bob: yo|ho"), dh.getMessages("bob", 0));
        assertEquals(1, dh.getConversations(0).size());
        // The received user message leaves its conversation unseen and the sent anon one leaves
        // its conversation seen.
        assertTrue(dh.getConversations(0).get(0).is_seen.equals("0") && dh.getConversations(1).get(0).is_seen.equals("1"));
    }
}
