/*
 * Keeps a static list of the open screens so that all of them can be closed at once.
 */
package com.ixtarex.zmyd.unit;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The open screens: each BaseActivity adds itself in onCreate and removes itself in onDestroy.
 */
public class ActivityStack {
    private static final List<Activity> activities = new ArrayList<Activity>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every open screen. Works on a copy, since each one removes itself when destroyed.
     */
    public static void finishAll() {
        // The isFinishing check avoids calling finish twice on a screen that is already closing.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // The list is emptied at once, because finish does not call onDestroy right away. A later
        // removeActivity then finds nothing to remove.
        activities.clear();
    }
}
