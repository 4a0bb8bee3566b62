/*
 * Holds process-wide static state that onCreate resets when the application starts: the
 * application context used elsewhere, byte counters, connection state, a message string, a
 * protocol number, and a random generator seeded from half the current milliseconds plus one.
 */
package com.meltanor.xfilea;

import android.app.Application;
import android.content.Context;

import java.util.Random;

public class GApplication extends Application {
    public static Context appContext;
    public static int connectionState;
    public static long totalBytesIn;
    public static long totalBytesOut;
    public static String lastMessage;
    public static int protocolVersion;
    public static Random random;
    public static String sessionTag;

    @Override
    public final void onCreate() {
        super.onCreate();
        sessionTag = "";
        appContext = getApplicationContext();
        totalBytesIn = 0L;
        totalBytesOut = 0L;
        lastMessage = "";
        connectionState = 0;
        protocolVersion = 1036;
        random = new Random((System.currentTimeMillis() / 2) + 1);
    }
}
