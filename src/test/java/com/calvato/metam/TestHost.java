package com.calvato.metam;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What Android gives the app and Robolectric does not, and how a user starts and drives it. */
public final class TestHost {
    public static final File DATABASES = new File("/data/data/com.calvato.metam/databases");

    /** The app's folder as a fresh install has it, without the databases folder. */
    public static void freshInstall() {
        File[] files = DATABASES.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        DATABASES.delete();
        DATABASES.getParentFile().mkdirs();
    }

    /** The launcher starts the main screen and its start-up runs. */
    public static ActivityController<MetamActivity> launch() {
        ActivityController<MetamActivity> controller = Robolectric.buildActivity(MetamActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on an action bar or overflow item of the main screen. */
    public static void tapMenu(MetamActivity activity, int id) {
        MenuItem item = id == android.R.id.home
                ? new ActionMenuItem(activity, 0, id, 0, 0, "Home") : activity.getActionBarMenu().findItem(id);
        activity.onOptionsItemSelected(item);
        idle();
    }
}
