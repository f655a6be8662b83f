package com.obvevo.freechatapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import server.StandInServers;

/**
 * Plays the phone's part for a test: the stand-in servers run, the app's task is the running one,
 * a service the app asks for is started, and the main looper is idled until a callback comes.
 */
public abstract class Phone {

    protected Application app;
    protected WSService service;
    private ServiceController<WSService> serviceController;
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private final List<OtherPhone> otherPhones = new ArrayList<>();

    static final String RELAY = "ws://relay.example/chatsocket";
    static final String GROUP_CHAT = "ws://anon1.service.example:8083/chatsocket";

    /** Another phone's socket, opened by the test; it keeps what it receives. */
    protected static class OtherPhone extends WebSocketClient {
        final List<String> received = new CopyOnWriteArrayList<>();

        OtherPhone(String url) throws Exception {
            super(new URI(url), new Draft_17());
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            received.add(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }

        boolean got(String part) {
            for (String message : received) {
                if (message.contains(part)) return true;
            }
            return false;
        }
    }

    /** Opens another phone's socket and sends its first message. */
    protected OtherPhone otherPhone(String url, String first) throws Exception {
        OtherPhone phone = new OtherPhone(url);
        phone.connectBlocking();
        otherPhones.add(phone);
        phone.send(first);
        return phone;
    }

    /** Opens another phone's relay socket, signed in with the token. */
    protected OtherPhone relayPhone(String token) throws Exception {
        return otherPhone(RELAY, "{\"token\":\"" + token + "\"}");
    }

    /** A chat message as the relay carries it. */
    protected static String message(String from, String to, String text) {
        return "m|{\"f\":\"" + from + "\",\"t\":\"" + to + "\",\"m\":\"" + text + "\"}";
    }

    @BeforeClass
    public static void startServers() throws Exception {
        StandInServers.start();
    }

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        inFront(app.getPackageName());
    }

    @After
    public void tearDownPhone() throws Exception {
        for (ActivityController<?> controller : activities) {
            controller.pause().stop().destroy();
        }
        for (OtherPhone phone : otherPhones) {
            phone.closeBlocking();
        }
        if (service != null) destroyService();
    }

    /** Destroys the WSService, which closes its sockets. */
    protected void destroyService() {
        serviceController.destroy();
        service = null;
        serviceController = null;
    }

    /** Every broadcast the app has sent so far is for the app alone. */
    protected void assertBroadcastsStayInTheApp() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) assertEquals(app.getPackageName(), intent.getPackage());
    }

    private static int users;

    /** Signs a new user up with the stand-in, as another phone would; returns the user's name. */
    protected static String newUser(String languages) throws Exception {
        String name = "user" + System.nanoTime() % 100000 + users++;
        post("create_user", "username=" + name + "&password=secret&email=" + name + "%40mail.example&bio=Hi+from+" + name
                + "&languages=" + languages);
        return name;
    }

    /** The stand-in's answer to an API call with a url-encoded form. */
    protected static String post(String call, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://service.example/api/1/" + call).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected static String token(String name) throws Exception {
        return new JSONObject(post("get_user_token", "username=" + name + "&password=secret")).getString("token");
    }

    /** Stores the user's token and profile the way a log-in does. */
    protected void logIn(String name) throws Exception {
        String token = token(name);
        JSONObject profile = new JSONObject(post("get_profile_info", "token=" + token));
        DatabaseHelper dh = new DatabaseHelper(app);
        dh.updateConfig("user_token", token);
        for (String key : new String[]{"username", "email", "bio", "languages"}) {
            dh.updateConfig(key, profile.getString(key));
        }
    }

    /** Reports the task of the given package as the one in front. */
    protected void inFront(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        ActivityManager am = app.getSystemService(ActivityManager.class);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    protected <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** Opens MainActivity and, as a phone does at once, starts the service it asks for. */
    protected MainActivity openMain() {
        MainActivity main = open(MainActivity.class, null);
        startServices();
        return main;
    }

    /** Opens the activity the app started last, of the given type. */
    protected <T extends android.app.Activity> T openStarted(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent != null && !intent.getComponent().getClassName().equals(type.getName())) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        if (intent == null) fail("the app started no " + type.getSimpleName());
        return open(type, intent);
    }

    /** Creates the WSService without starting a command yet. */
    protected WSService createService(Intent intent) {
        serviceController = Robolectric.buildService(WSService.class, intent).create();
        return service = serviceController.get();
    }

    /** Starts each WSService the app has asked for since the last call. */
    protected void startServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (serviceController == null) createService(intent);
            serviceController.withIntent(intent).startCommand(0, 1);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the phone's part until the condition holds, for at most 20 seconds. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            startServices();
            if (condition.call()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out");
            Thread.sleep(10);
        }
    }
}
