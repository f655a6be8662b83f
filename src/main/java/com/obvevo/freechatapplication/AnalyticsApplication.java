/*
 * Stand-in for the analytics service, which is not rebuilt here: a screen hit is only recorded in
 * the log.
 */
package com.obvevo.freechatapplication;

import android.app.Application;
import android.util.Log;

/**
 * The app's Application.
 */
public class AnalyticsApplication extends Application {

    public void sendAnalytics(String path) {
        Log.i("Analytics", "hit " + path);
    }
}
