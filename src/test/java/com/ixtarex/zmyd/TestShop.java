/*
 * Gives tests one shared shop server and helpers that drive the app's screens under Robolectric.
 * server() starts a ShopServer on its first call and publishes the server's base URL as the
 * zmyd.baseUrl system property. login() calls server() first and adds the member. It then fills
 * and submits the login screen and blocks in waitUntil until the screen is finishing and
 * SessionCache reports a session. clickText searches a view tree depth-first for a view with a
 * given label and clicks it.
 */
package com.ixtarex.zmyd;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtarex.zmyd.session.SessionCache;
import com.ixtarex.zmyd.ui.activity.LoginActivity;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import com.ixtarex.zmyd.stubserver.ShopServer;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in shop server, started once on loopback for every test, and a wait that lets the
 * app's HTTP replies reach the main looper.
 */
public final class TestShop {
    private static ShopServer server;

    /**
     * Synchronized so that concurrent first calls start only one server. The property is set once,
     * from that first server, and later calls reuse it.
     */
    public static synchronized ShopServer server() {
        if (server == null) {
            server = ShopServer.start();
            System.setProperty("zmyd.baseUrl", server.baseUrl());
        }
        return server;
    }

    /** Logs a new member in through the login screen, as a user would; returns the login screen. */
    public static LoginActivity login(final String mobile) throws Exception {
        // The password typed into the form below must match this one, or the login request fails
        // and waitUntil times out.
        server().addUser(mobile, "123456");
        // MyApplication keeps its preferences in a static field, which outlives each test's application.
        ReflectionHelpers.setStaticField(MyApplication.class, "preferences", null);
        final LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.phone)).setText(mobile);
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        // The login reply arrives asynchronously, so both conditions are needed: the screen
        // finishing and the session being recorded.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing() && SessionCache.isLoggedIn();
            }
        });
        return login;
    }

    /**
     * Idles the main looper until the condition holds, for at most ten seconds. It first lets a reply to
     * a request just sent arrive, so that a list shown before that request can't satisfy the condition.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is taken before the first idle and the 150 ms sleep, so that pause counts
        // toward the ten seconds.
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(150);
        shadowOf(Looper.getMainLooper()).idle();
        // The condition is rechecked about every 20 ms. An exception thrown by the condition ends
        // the wait and propagates to the caller.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Clicks the first view under the given one that shows this text; false where none does. */
    public static boolean clickText(View view, String label) {
        // The view's own text is checked before its children (pre-order). A matching view whose
        // performClick returns false, for example one with no click listener, lets the search go
        // on to later views. A null label throws NullPointerException.
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }
}
