/*
 * Keeps one websocket connection to the chat server and bridges it to app broadcasts. Server
 * messages are rebroadcast within the package as CAYIR_MESSAGE_TO_CLIENT. CAYIR_MESSAGE_TO_SERVER
 * broadcasts are sent on the socket, or queued until it opens. Connecting runs on a single-thread
 * executor; on open the client authenticates with any stored user token, enters the saved or
 * default room, then flushes the queue. Closes and errors trigger up to four delayed reconnects,
 * and the owner must call onDestroy to unregister the receiver and stop connecting.
 */
package com.obvevo.freechatapplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

public class CayirClientWrapper {

	public static final String WS_URL = "ws://anon1.service.example:8083/chatsocket";

	private CayirClient mCayirClient;
	private Context mContext;
	private SharedPreferences mPreferences;
	private DatabaseHelper mDatabaseHelper;
	/**
	 * Counts reconnect attempts since the last success; it is reset to 0 in onOpen and when
	 * startConnection finds the socket open.
	 */
	public int connection_retries = 0;
	// Connects off the main thread, as connecting blocks until the socket opens. Once destroyed it
	// drops what it is given.
	private final ExecutorService connector = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardPolicy());
	// Messages written while the socket is not open, sent once it opens.
	private ConcurrentLinkedQueue<String> toServerQueue = new ConcurrentLinkedQueue<>();

	public static final String CAYIR_MESSAGE_TO_CLIENT = "com.obvevo.freechatapplication.cayir_message_to_client";
	public static final String CAYIR_MESSAGE_TO_SERVER = "com.obvevo.freechatapplication.cayir_message_to_server";

	public CayirClientWrapper(Context context) {
		mContext = context;

		try {
			// Builds an unconnected client up front so the open-state checks have an object;
			// startConnection makes a new one for each connect attempt.
			mCayirClient = new CayirClient(new URI(WS_URL), new Draft_17());
		} catch (URISyntaxException e) {

			Log.d("CYR", "oncreate", e);
		}

		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mDatabaseHelper = new DatabaseHelper(mContext);

		IntentFilter filter = new IntentFilter(CAYIR_MESSAGE_TO_SERVER);
		Helper.registerAppReceiver(mContext, onNotice, filter);
	}

	/**
	 * Queues a connect attempt on the connector thread; with one worker, attempts run strictly one
	 * after another.
	 */
	public void onStart() {
		connector.execute(new Runnable() {
			@Override
			public void run() {
				startConnection();
			}
		});
	}

	// Closes the socket and opens no more; the owner calls it when it is destroyed.
	public void onDestroy() {
		mContext.unregisterReceiver(onNotice);
		connector.shutdownNow();
		mCayirClient.close();
	}

	public void startConnection() {
		// After onDestroy the executor is shut down, so a reconnect still pending on a socket
		// callback thread stops here.
		if (connector.isShutdown()) {
			return;
		}
		// Three cases follow: an open socket resets the count, a socket still connecting counts as
		// a failed try, and anything else gets a new client that blocks until the handshake ends.
		if (mCayirClient.getConnection().isOpen()) {
			connection_retries = 0;
		} else if (mCayirClient.getConnection().isConnecting()) {
			retryConnection();
		} else {
			try {
				mCayirClient = new CayirClient(new URI(WS_URL), new Draft_17());
				mCayirClient.connectBlocking();
			} catch (InterruptedException e) {
				Log.d("CYR", "connect_blocking:", e);
			} catch (URISyntaxException e) {
				Log.d("CYR", "urisyntax:", e);
			}
		}
	}

	public class CayirClient extends WebSocketClient {

		public CayirClient(URI serverUri, Draft draft) {
			super(serverUri, draft);
		}

		@Override
		public void onOpen(ServerHandshake handshakedata) {
			Log.d("CYR", "OPENED");
			connection_retries = 0;

			String user_token = mDatabaseHelper.getConfig("user_token");
			if (!TextUtils.isEmpty(user_token)) {
				// Sent only when a non-empty user token is stored, and always ahead of the room
				// message and any queued messages.
				mCayirClient.send("melon_auth|melon|" + user_token);
			}

			String cayir_room = mPreferences.getString("cayir_room", "");
			if (!TextUtils.isEmpty(cayir_room)) {
				mCayirClient.send("enter_room|" + cayir_room);
			} else {
				mCayirClient.send("enter_room|melon.g");
			}
			// Drains the messages queued while the socket was closed, in the order they were
			// added.
			String m = toServerQueue.poll();
			while (m != null) {
				mCayirClient.send(m);
				m = toServerQueue.poll();
			}

		}

		@Override
		public void onMessage(String message) {
			// setPackage limits the broadcast to receivers in this app.
			Intent intent = new Intent(CAYIR_MESSAGE_TO_CLIENT);
			intent.putExtra("m", message);
			intent.setPackage(mContext.getPackageName());
			mContext.sendBroadcast(intent);
			Log.d("CYR", message);
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			retryConnection();
		}

		@Override
		public void onError(Exception ex) {
			Log.d("WS_CYR", "CATCH_user", ex);
			retryConnection();
		}
	}

	/**
	 * Sleeps on the calling thread for 3, 10, 20 and then 30 seconds before tries 1 to 4. From the
	 * fifth call on it does nothing until an open resets connection_retries. For example, two
	 * closes in a row wait 3 s and then 10 s.
	 */
	private void retryConnection() {
		Log.e("WS_CYR", "reconnect-anon-3-retry(" + connection_retries);

		connection_retries++;
		if (connection_retries == 1) {
			SystemClock.sleep(3000);
			Log.d("WS_CYR", "WS_CYR trying to connect:" + connection_retries);
			startConnection();
		}
		if (connection_retries == 2) {
			SystemClock.sleep(10000);
			startConnection();
		}

		if (connection_retries == 3) {
			SystemClock.sleep(20000);
			startConnection();
		}

		if (connection_retries == 4) {
			SystemClock.sleep(30000);
			startConnection();
		}
	}

	private BroadcastReceiver onNotice = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(CAYIR_MESSAGE_TO_SERVER)) {
				String message = intent.getStringExtra("m");
				Log.d("CYR-toserver", message);

				// When the socket is closed, the message is queued and a connect is scheduled;
				// onOpen sends it after auth and room entry.
				if (mCayirClient.getConnection().isOpen()) {
					mCayirClient.send(message);
				} else {
					toServerQueue.add(message);
					onStart();
				}
			}
		}
	};

}
