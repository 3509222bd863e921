/*
 * Starts the splash screen under Robolectric and lets the main looper's clock run 1.6 seconds so
 * that its delayed posts fire. It then checks that the next started activity is the login screen,
 * builds that screen from the same intent and prints what both screens show. print walks the
 * window's view tree depth first through collect, listing each visible TextView in brackets.
 */
package com.ixtarex.zmyd;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtarex.zmyd.ui.SplashActivity;
import com.ixtarex.zmyd.ui.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start job, as Android starts the app: the launcher screen leads a user who isn't logged in to
 * the login screen. Prints what each screen shows (the README's start command runs this test).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashLeadsToLoginWhenNobodyIsLoggedIn() {
        // Printing the server's base URL also obtains the shared server before the splash screen
        // starts.
        System.out.println("shop server: " + TestShop.server().baseUrl());
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        print(splash);
        // The main looper is paused under Robolectric, so idleFor advances its clock and runs only
        // the posts due within those 1600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        print(Robolectric.buildActivity(LoginActivity.class, next).setup().get());
    }

    private static void print(Activity screen) {
        StringBuilder shown = new StringBuilder();
        collect(screen.getWindow().getDecorView(), shown);
        System.out.println(screen.getClass().getSimpleName() + " shows:" + shown);
    }

    private static void collect(View view, StringBuilder shown) {
        // A view that isn't VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            // An empty field shows its hint instead, so input boxes still appear in the printout.
            CharSequence text = ((TextView) view).length() > 0 ? ((TextView) view).getText() : ((TextView) view).getHint();
            if (text != null)
                shown.append(" [").append(text).append(']');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), shown);
    }
}
