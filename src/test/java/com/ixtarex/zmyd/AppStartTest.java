package com.ixtarex.zmyd;

import android.content.Intent;
import android.os.Looper;

import com.ixtarex.zmyd.ui.SplashActivity;
import com.ixtarex.zmyd.ui.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The start job: the launcher screen leads a user who isn't logged in to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashLeadsToLoginWhenNobodyIsLoggedIn() {
        TestShop.server();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
