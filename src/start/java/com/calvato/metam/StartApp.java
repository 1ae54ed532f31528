/*
 * A Robolectric test run as the start command, with native graphics so drawing produces real
 * pixels. It builds MetamActivity from a launcher intent and runs the main looper for about ten
 * seconds so background work can post results. It then prints the action bar, the pages and the
 * rows of the shown page, plus any open dialogs. Finally it writes the whole window to a PNG file.
 */
package com.calvato.metam;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): launches MetamActivity as the launcher does, lets its start-up
 * finish, prints what the screen shows and writes target/metam-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Android gives the app its folder; Robolectric does not.
        new File("/data/data/com.calvato.metam").mkdirs();
        // The intent matches what the launcher sends, so the activity starts down the same path as
        // a normal launch.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.calvato.metam", MetamActivity.class.getName());
        // setup() takes the activity through create, start and resume, and makes it visible.
        MetamActivity activity = Robolectric.buildActivity(MetamActivity.class, launcher).setup().get();
        // 100 rounds of 100 ms give about ten seconds. idle runs the tasks posted to the main
        // thread, and the sleep gives background threads time to post more.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        System.out.println("== Metam main screen");
        System.out.println("Title:    " + activity.getSupportActionBar().getTitle());
        System.out.println("Subtitle: " + activity.getSupportActionBar().getSubtitle());
        for (int i = 0; i < activity.getCount(); i++) {
            System.out.println("Page " + (i + 1) + ": " + activity.getTextForPosition(i)
                    + (i == activity.getCurrentPosition() ? " (shown)" : ""));
        }
        // The page fragment may be missing, so the list and the row loop are guarded against null.
        MetarListFragment page = activity.getFragmentByName(activity.getCurrentPage());
        ListView list = page == null ? null : page.metarListView;
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, which is read without being
            // attached to the list.
            System.out.println("  Row " + (i + 1) + ": " + texts(list.getAdapter().getView(i, null, list)));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also returns dialogs that were shown and later dismissed, so only
            // those still showing are printed.
            if (dialog.isShowing()) {
                System.out.println("Dialog: " + (dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getTitle() + " - " : "")
                        + texts(dialog.getWindow().getDecorView()));
            }
        }

        View window = activity.getWindow().getDecorView();
        // The decor view has its laid-out size by now, and draw paints the whole view tree into
        // the bitmap.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File("target/metam-start.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality value 100 has no effect.
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Window: " + png.getAbsolutePath());
    }

    /**
     * Collects visible text depth-first and joins non-empty pieces with " | ", for example "KDEN |
     * VFR".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            // isShown needs an attached, visible chain of parents. A detached view, such as a row
            // from getView, is read anyway.
            return view.isShown() || view.getParent() == null ? ((TextView) view).getText().toString().trim() : "";
        }
        StringBuilder sb = new StringBuilder();
        // A group that is not VISIBLE is skipped together with all its children.
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    sb.append(sb.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return sb.toString();
    }
}
