package com.ixtarex.zmyd;

import android.os.Looper;

import com.ixtarex.zmyd.stubserver.ShopServer;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in shop server, started once on loopback for every test, and a wait that lets the
 * app's HTTP replies reach the main looper.
 */
public final class TestShop {
    private static ShopServer server;

    public static synchronized ShopServer server() {
        if (server == null) {
            server = ShopServer.start();
            System.setProperty("zmyd.baseUrl", server.baseUrl());
        }
        return server;
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
