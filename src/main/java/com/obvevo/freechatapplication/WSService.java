/*
 * Runs two WebSocket connections to the chat server, one for the anonymous chat and one for the
 * signed-in user, and relays messages between them and the app through broadcasts. Outgoing
 * messages arrive as broadcasts. Each is stored in the database, then sent at once or queued until
 * its socket opens. On open, a socket sends its stored token first and then drains its queue.
 * Incoming messages are stored, may raise a notification, and are rebroadcast to the app. Closed
 * or failed sockets are retried a few times with growing waits, and a scheduler pings open sockets
 * every 30 seconds.
 */
package com.obvevo.freechatapplication;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.FramedataImpl1;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started service that owns both sockets. It is meant to be started, not bound, so onBind returns
 * null.
 */
public class WSService extends Service {
    /**
     * Replaced with a new client on each fresh connect attempt; read from the main thread, the
     * connector thread, the ping thread and the socket callbacks.
     */
    private AnonWSClient mAnonConnection = null;
    private UserWSClient mUserConnection = null;
    private CayirClientWrapper mCayirClientWrapper = null;
    private DatabaseHelper mDatabaseHelper =null;
    /**
     * Messages sent while a socket is not open. They are added on the main thread by the receiver
     * and drained in onOpen on another thread, which is why a concurrent queue is used.
     */
    private ConcurrentLinkedQueue<String> userToServerQueue = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<String> anonToServerQueue = new ConcurrentLinkedQueue<>();
    // Opens the sockets one at a time off the main thread, as connecting blocks until they open.
    // Once the service is destroyed it drops what it is given.
    private final ExecutorService connector = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardPolicy());
    /**
     * Created in onCreate by pinger and shut down in onDestroy.
     */
    private ScheduledExecutorService pingScheduler;
    /**
     * Both runnables are handed to connector so that connect attempts from any caller run one
     * after another on its single thread.
     */
    private final Runnable anonConnector = new Runnable() {
        @Override
        public void run() {
            startAnonConnection();
        }
    };
    private final Runnable userConnector = new Runnable() {
        @Override
        public void run() {
            startUserConnection();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onCreate has normally set the helper already; this keeps the token reads below from
        // meeting a null helper.
        if (mDatabaseHelper==null ) { mDatabaseHelper = new DatabaseHelper(this);  }
        Log.e("WS", "service started...");
        Log.e("WS","user-queue--"+userToServerQueue.size());
        Log.e("WS","anon-queue--"+anonToServerQueue.size());
        String user_token = mDatabaseHelper.getConfig("user_token");
        String anon_token = mDatabaseHelper.getConfig("anon_token");
        String command=null;
        if (intent!=null) {
             command = intent.getStringExtra("command");
        }

        // No command means a plain start, or a restart after START_STICKY with a null intent. In
        // that case each socket whose token is stored is opened unless it is already open.
        if (command==null) {
            if ( anon_token!=null) {
                if (mAnonConnection != null && mAnonConnection.getConnection().isOpen()) {
                    Log.e("WS", "already-anon-2");
                } else {
                    Log.d("WS", "anon re-2");
                    connector.execute(anonConnector);
                }
            }

            if ( user_token!=null) {
                if (mUserConnection != null && mUserConnection.getConnection().isOpen()) {
                    Log.e("WS", "already-anon-2");
                } else {
                    Log.d("WS", "user re-2");
                    connector.execute(userConnector);
                }
            }

            // The wrapper is created in onCreate, which runs before any onStartCommand, so it is
            // not null here.
            mCayirClientWrapper.onStart();
        } else {
            // A close triggers onClose, which calls retryUserConnection; that retry returns at
            // once when no user token is stored.
            if (command.equals("close_user_conn") && mUserConnection != null && mUserConnection.getConnection().isOpen()) {
                mUserConnection.close();
                Log.d("service","disconnect user conn");
            }
            if (command.equals("close_anon_conn") && mAnonConnection != null && mAnonConnection.getConnection().isOpen()) {
                mAnonConnection.close();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed. The null intent
        // then takes the reconnect branch above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Receive outgoing messages for both the anonymous and the user connection.
        IntentFilter anonFilter= new IntentFilter("com.obvevo.freechatapplication.anon_message_to_server");
        // Both actions go to the same onNotice receiver, which tells them apart by action.
        registerMessageReceiver(anonFilter);
        IntentFilter userFilter= new IntentFilter("com.obvevo.freechatapplication.user_message_to_server");
        registerMessageReceiver(userFilter);
        mDatabaseHelper = new DatabaseHelper(this);

        // The anonymous and user sockets are opened by onStartCommand once their token is stored,
        // so that each sends its token when it opens.
        mCayirClientWrapper = new CayirClientWrapper( this);
        pinger();
    }

    private void registerMessageReceiver(IntentFilter filter) {
        Helper.registerAppReceiver(this, onNotice, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is removed first so that no new message can queue another connect while the
        // executors shut down.
        unregisterReceiver(onNotice);
        // Closes the sockets and opens no more; a restart opens them again.
        connector.shutdownNow();
        pingScheduler.shutdownNow();
        if (mAnonConnection != null) { mAnonConnection.close(); }
        if (mUserConnection != null) { mUserConnection.close(); }
        mCayirClientWrapper.onDestroy();
    }

    // Stores outgoing messages and sends them, or queues them until the connection is open
    private BroadcastReceiver onNotice= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            if (intent.getAction().equals("com.obvevo.freechatapplication.user_message_to_server")) {
                String receivedMessage = intent.getStringExtra("m");
                Log.d("localbroadcast-service", "onReceive called:" + receivedMessage );
                // The message is stored as sent (to_server true, is_anon 0) before any send
                // attempt, so it is recorded even if it only waits in the queue.
                addMessageToDbAndNotification(true, 0, receivedMessage);
                if ( mUserConnection !=null && mUserConnection.getConnection().isOpen()) {
                    Log.e("RE", "user-already-connected");
                    mUserConnection.send(receivedMessage);
                } else {
                    Log.e("RE","reconnect-user-1");
                    // The message waits in the queue and is sent by UserWSClient.onOpen after the
                    // token. If a connect is already running, the extra queued attempt finds the
                    // socket open or connecting when it runs.
                    userToServerQueue.add(receivedMessage);
                    connector.execute(userConnector);
                }
            }

            if (intent.getAction().equals("com.obvevo.freechatapplication.anon_message_to_server")) {
                String receivedMessage = intent.getStringExtra("m");
                Log.d("localbroadcast-service", "onReceive called:" + receivedMessage );
                // Same flow as the user branch, with is_anon 1 and the anonymous queue and socket.
                addMessageToDbAndNotification(true, 1, receivedMessage);
                if ( mAnonConnection !=null && mAnonConnection.getConnection().isOpen()) {
                    Log.e("RE", "anon-already-connected");
                    mAnonConnection.send(receivedMessage);
                } else {
                   Log.e("RE","reconnect-anon-1");
                   anonToServerQueue.add(receivedMessage);
                   connector.execute(anonConnector);
                }
            }
        }
    };


    void startAnonConnection() {
        // Retries call this method directly rather than through connector, so this check is what
        // stops reconnects after onDestroy.
        if (connector.isShutdown()) { return; } // destroyed
        try {
            // Open: only the retry counter is reset. Connecting: the branch below waits through
            // retryAnonConnection. Otherwise: a new client is built and connected.
            if (mAnonConnection != null && mAnonConnection.getConnection().isOpen()) {
                anon_tries = 0;
            } else if (mAnonConnection != null && mAnonConnection.getConnection().isConnecting()) {
               retryAnonConnection();
            } else {
                mAnonConnection = new AnonWSClient(new URI("ws://relay.example/chatsocket"), new Draft_17());
                // Blocks the calling thread until the handshake finishes or fails. Failure is
                // reported through onError/onClose, which start the retry chain.
                mAnonConnection.connectBlocking();
            }
        } catch (URISyntaxException e) {
            Log.d("WS", "urianon", e);
        } catch (InterruptedException e) {
            Log.d("WS", "illegal_anon", e);
        }
    }

    void startUserConnection() {
        if (connector.isShutdown()) { return; } // destroyed
        try {
            if (mUserConnection != null && mUserConnection.getConnection().isOpen()) {
                user_tries = 0;
            } else if ( mUserConnection != null && mUserConnection.getConnection().isConnecting()) {
                retryUserConnection();
            } else {
                mUserConnection = new UserWSClient(new URI("ws://relay.example/chatsocket"), new Draft_17());
                mUserConnection.connectBlocking();
            }
        } catch (URISyntaxException e) {
            Log.d("WS","uriuser",e);
        } catch (InterruptedException e) {
            Log.d("WS","illegal_user",e);
        }
    }
     /**
      * Client for the signed-in user's socket. Its callbacks share the service's fields and queue
      * with the main thread.
      */
     class UserWSClient extends WebSocketClient {

        public UserWSClient(URI serverUri , Draft draft ) {super(serverUri, draft);}

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            user_tries = 0; // reset the retry counter once connected

            Log.e("WS2user", "Status: Connected to ");
            // The token is read again on each open, so a stored token changed since the last start
            // is used. With no token, queued messages stay queued.
            String user_token = mDatabaseHelper.getConfig("user_token");
            if (user_token != null ) {
                // The token object goes first so the server sees it before any queued chat
                // message. Messages then leave in the order they were queued.
                mUserConnection.send("{\"token\":\""+user_token+"\"}");
                String m = userToServerQueue.poll();
                while (m != null) {
                    Log.e("WS2user", "mSENT:" + m);
                    mUserConnection.send(m);
                    m = userToServerQueue.poll();
                }
            }

        }
        @Override
        public void onMessage(String payload) {
            // user raw messages
            Log.e("WS2user", "Got msg: " + payload);
            // Incoming user message: stored with to_server false and is_anon 0 before the app is
            // told.
            addMessageToDbAndNotification(false, 0, payload);
            Intent intent = new Intent("com.obvevo.freechatapplication.user_message_to_client");
            // add data
            intent.putExtra("m", payload);
            // Limiting the broadcast to this package keeps the payload inside the app.
            intent.setPackage(getPackageName());
            sendBroadcast(intent);

        }
        @Override
        public void onClose(int code, String reason, boolean remote) {
            // A close of any kind, remote or local, leads into the retry chain. This includes the
            // close done by close_user_conn.
            retryUserConnection();
        }

        @Override
        public void onError(Exception ex) {
            Log.d("WS2", "CATCH_user", ex);
            retryUserConnection();
        }
    }
    /**
     * Anonymous counterpart of UserWSClient, using anon_token, anonToServerQueue, is_anon 1 and
     * the anon_message_to_client action.
     */
    class AnonWSClient extends WebSocketClient {
        public AnonWSClient(URI serverUri , Draft draft ) {
            super(serverUri, draft);
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            anon_tries = 0; // reset the retry counter once connected

            Log.e("WS2anon", "Status: Connected to ");
            // As for the user socket, nothing is sent and the queue is kept when no anonymous
            // token is stored.
            String anon_token = mDatabaseHelper.getConfig("anon_token");
            if (anon_token!=null) {
                mAnonConnection.send("{\"token\":\""+anon_token+"\"}");
                String m = anonToServerQueue.poll();
                while (m != null) {
                    Log.e("WS2anon", "mSENT:" + m);
                    mAnonConnection.send(m);
                    m = anonToServerQueue.poll();
                }
            }

        }
        @Override
        public void onMessage(String payload) {
            Log.e("WS2anon", "Got msg: " + payload);
            addMessageToDbAndNotification(false, 1, payload);
            Intent intent = new Intent("com.obvevo.freechatapplication.anon_message_to_client");
            // add data
            intent.putExtra("m", payload);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
 }
        @Override
        public void onClose(int code, String reason, boolean remote) {
            retryAnonConnection();
        }

        @Override
        public void onError(Exception ex) {
            Log.d("WS2", "CATCH_anon", ex);
            retryAnonConnection();
        }
    }

    /**
     * Messages have the form prefix|JSON, and only the m prefix is handled. For example,
     * "m|{\"f\":\"a\",\"t\":\"b\",\"m\":\"hi\"}" with to_server true stores from a, partner b and
     * text hi. Any other prefix is ignored.
     */
    public void addMessageToDbAndNotification(boolean to_server, int is_anon, String msg_string)  {
        // The limit of 2 splits only at the first bar, so bars inside the JSON text stay in
        // parts[1].
        String[] parts = msg_string.split("\\|", 2);
        if (parts[0].equals ("m")) {
            // A notification is raised only when the app is not in front.
            if (!isActivityFound()) {
                GcmBroadcastReceiver.createNotification(this);
            }
            try {
                JSONObject msg = new JSONObject(parts[1]);
                // Html.fromHtml turns markup and entities in each field into plain text before
                // storing.
                String from = Html.fromHtml(msg.getString("f")).toString();
                String to = Html.fromHtml(msg.getString("t")).toString();
                String message_text = Html.fromHtml(msg.getString("m")).toString();
                String talkingTo;
                // The chat partner is the recipient for outgoing messages and the sender for
                // incoming ones.
                if ( to_server ) {talkingTo = to;} else { talkingTo = from; }
                // A JSON error is caught below and only printed, so a bad message is neither
                // stored nor rethrown.
                mDatabaseHelper.addMessage(to_server, is_anon,from, talkingTo ,message_text);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // True when the top running task belongs to this app
    public boolean isActivityFound() {

        // getRunningTasks lists the most recent task first, so index 0 is the task in front.
        final List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(Integer.MAX_VALUE);
        boolean isActivityFound = false;

        if (!tasks.isEmpty() && tasks.get(0).topActivity.getPackageName().equalsIgnoreCase(this.getPackageName())) {
            isActivityFound = true;
        }

        return isActivityFound;

    }

    /**
     * Consecutive failed attempts per socket. Each onOpen resets them to 0, and an open found by
     * startAnonConnection or startUserConnection does so too.
     */
    int anon_tries =0;
    int user_tries =0;
    /**
     * Waits on the calling thread, then tries again. Tries 1 to 4 wait 3, 10, 20 and 30 seconds.
     * For example, a third failure in a row moves the count from 2 to 3, sleeps 20 seconds and
     * reconnects. From the fifth failure on, nothing is retried until a later start or message
     * opens the socket.
     */
    private void retryAnonConnection() {
        Log.e("WS","reconnect-anon-3-retry(" + anon_tries);
        anon_tries++;
        if (anon_tries == 1) {
            SystemClock.sleep(3000);
             Log.d("WS","anon_ trying to connect:"+anon_tries);
            startAnonConnection();
        }
        if (anon_tries == 2) {
            SystemClock.sleep(10000);
            startAnonConnection();
        }
        if (anon_tries == 3) {
            SystemClock.sleep(20000);
            startAnonConnection();
        }
        if (anon_tries == 4) {
            SystemClock.sleep(30000);
            startAnonConnection();
        }
    }

    private void retryUserConnection() {
        // Unlike the anonymous retry, this one stops without counting when the user is logged out.
        if (mDatabaseHelper.getConfig("user_token") == null) { return; } // logged out: reopen on the next log-in
        Log.e("WS","reconnect-user-3-retry(" + user_tries);
        user_tries++;
        if ( user_tries == 1) {
            SystemClock.sleep(3000);
            Log.d("WS","trying to connect:"+user_tries);
            startUserConnection();
        }
        if ( user_tries == 2) {
            SystemClock.sleep(10000);
            startUserConnection();
        }
        if (user_tries == 3) {
            SystemClock.sleep(20000);
            startUserConnection();
        }
        if (user_tries == 4) {
            SystemClock.sleep(30000);
            startUserConnection();
        }
    }

    // Sends a ping on each open connection every 30 seconds.
    void pinger() {
        // A single thread runs the pings, so a ping never overlaps the next one.
        pingScheduler = Executors.newSingleThreadScheduledExecutor();
        // The first ping runs immediately (delay 0); later ones follow every 30 seconds.
        pingScheduler.scheduleAtFixedRate
                (new Runnable() {
                    @Override
                    public void run() {
                        // Each socket is checked separately, so a closed one is skipped while the
                        // other is still pinged.
                        if ( mAnonConnection !=null && mAnonConnection.getConnection().isOpen()) {
                            sendPing(mAnonConnection.getConnection());
                        }
                        if (mUserConnection !=null && mUserConnection.getConnection().isOpen()) {
                            sendPing(mUserConnection.getConnection());
                        }
                    }
                }, 0, 30, TimeUnit.SECONDS);
    }

    void sendPing(WebSocket conn) {
        // An empty PING control frame. The server answers it with a pong, which keeps the
        // connection in use.
        FramedataImpl1 frame = new FramedataImpl1(Framedata.Opcode.PING);
        // WebSocket control frames must not be fragmented, so the frame is marked final.
        frame.setFin(true);
        conn.sendFrame(frame);
     }

}
