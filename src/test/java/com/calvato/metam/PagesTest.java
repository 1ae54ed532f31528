/*
 * Tests adding, renaming, deleting and restoring pages through the main menu. namePage taps a menu
 * item, finds the dialog fragment by its tag, types a name and sends the keyboard's Done action.
 * The first test closes the activity and launches it again to check that the page list was saved.
 */
package com.calvato.metam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    private static void namePage(MetamActivity activity, int menuId, String tag, String name) {
        TestHost.tapMenu(activity, menuId);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        EditText input = (EditText) dialog.getDialog().findViewById(R.id.dlg_new_page_name);
        input.setText(name);
        // IME_ACTION_DONE is sent straight to the field, as the keyboard's Done key would send it;
        // the dialog has no OK button click.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestHost.idle();
    }

    @Test
    public void pagesAreAddedRenamedDeletedAndComeBackAfterARestart() {
        TestHost.freshInstall();
        ActivityController<MetamActivity> controller = TestHost.launch();
        MetamActivity activity = controller.get();

        namePage(activity, R.id.menu_addPage, "fragment_name_page", "Work Trip");
        namePage(activity, R.id.menu_addPage, "fragment_name_page", "Trip");
        assertEquals(3, activity.getCount());
        // The page just added becomes the current page, so the rename below applies to "Trip".
        assertEquals("Trip", activity.getCurrentPage());

        namePage(activity, R.id.menu_renamePage, "fragment_rename_page", "Holiday");
        assertEquals("Holiday", activity.getCurrentPage());
        // The renamed page's fragment is found under its new name, and its content equals that
        // name.
        assertEquals("Holiday", activity.getFragmentByName("Holiday").getContent());
        // PageOrder holds the names joined by commas, and a rename keeps its place in the order.
        assertEquals("Home,Work Trip,Holiday", activity.getPreferences(0).getString("PageOrder", ""));

        // Letter case and surrounding spaces are ignored when comparing names, so " holiday "
        // matches "Holiday"; no page is added and the duplicate dialog is shown.
        namePage(activity, R.id.menu_addPage, "fragment_name_page", " holiday ");
        assertEquals(3, activity.getCount());
        assertEquals(activity.getString(R.string.duplicate_page_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        TestHost.tapMenu(activity, R.id.menu_removePage);
        Dialog confirm = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PageDeleteDialog")).getDialog();
        ((android.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        assertEquals(2, activity.getCount());
        assertEquals("Home,Work Trip", activity.getPreferences(0).getString("PageOrder", ""));
        // After the current page, the last one, is deleted, the page before it becomes current.
        assertEquals("Work Trip", activity.getCurrentPage());

        // The activity is fully torn down, so the restarted one can rebuild its pages only from
        // the saved PageOrder.
        controller.pause().stop().destroy();
        MetamActivity restarted = TestHost.launch().get();
        assertEquals(2, restarted.getCount());
        assertEquals("Home", restarted.getTextForPosition(0));
        assertEquals("Work Trip", restarted.getTextForPosition(1));
    }

    @Test
    public void theLastPageIsNotDeleted() {
        TestHost.freshInstall();
        MetamActivity activity = TestHost.launch().get();
        TestHost.tapMenu(activity, R.id.menu_removePage);
        // With a single page the delete menu opens no dialog; it only shows a toast.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PageDeleteDialog"));
        assertEquals(activity.getString(R.string.last_page_warning), ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.getCount());
    }
}
