package com.obvevo.freechatapplication;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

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
        if (service != null) {
            // No reconnecting once the test is over.
            service.anon_tries = service.user_tries = 9;
            CayirClientWrapper cayir = (CayirClientWrapper) field(service, "mCayirClientWrapper");
            cayir.connection_retries = 9;
            for (Object client : new Object[]{field(service, "mAnonConnection"), field(service, "mUserConnection"), field(cayir, "mCayirClient")}) {
                if (client != null) ((WebSocketClient) client).closeBlocking();
            }
            serviceController.destroy();
        }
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

    /** Stores the user's token and profile the way a log-in does. */
    protected void logIn(String name) throws Exception {
        String token = new JSONObject(post("get_user_token", "username=" + name + "&password=secret")).getString("token");
        JSONObject profile = new JSONObject(post("get_profile_info", "token=" + token));
        DatabaseHelper dh = new DatabaseHelper(app);
        dh.updateConfig("user_token", token);
        for (String key : new String[]{"username", "email", "bio", "languages"}) {
            dh.updateConfig(key, profile.getString(key));
        }
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Reports the task of the given package as the one in front. */
    protected void inFront(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        ActivityManager am = (ActivityManager) app.getSystemService(ActivityManager.class);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    protected <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    protected MainActivity openMain() {
        return open(MainActivity.class, null);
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

    /** Starts each WSService the app has asked for since the last call. */
    protected void startServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (serviceController == null) {
                serviceController = Robolectric.buildService(WSService.class, intent).create();
                service = serviceController.get();
            }
            serviceController.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Plays the phone's part until the condition holds, for at most 20 seconds. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            startServices();
            if (condition.call()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out");
            Thread.sleep(10);
        }
    }
}
