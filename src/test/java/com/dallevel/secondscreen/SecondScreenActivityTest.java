/*
 * Tests of the main screen: what it shows over an empty or filled photo cache, how ticking cells
 * changes the share button row, key handling in the grid, clearing the cache, refreshing from
 * another thread, and closing. Every test writes any photos it needs and then starts the activity
 * through TestSupport.start. It lays out the grid whenever it must reach cells, because a grid
 * that has not been laid out has no child views. Background work is awaited by running the main
 * looper, either once or inside waitFor's poll.
 */
package com.dallevel.secondscreen;

import static com.dallevel.secondscreen.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SecondScreenActivityTest {

    /**
     * Position is a child index, so it matches the adapter position only while the grid shows its
     * items from the first one.
     */
    private static CheckBox checkBox(GridView grid, int position) {
        return grid.getChildAt(position).findViewById(R.id.checkbox);
    }

    @Test
    public void startOverAnEmptyCacheShowsTheSearch() {
        SecondScreenActivity activity = start();
        assertEquals("SLR Booth", text(activity, R.id.album_text));
        assertEquals("0 Photos", text(activity, R.id.photo_count_text));
        // With an empty cache the search dialog is already open as soon as start returns.
        Dialog search = ShadowDialog.getLatestDialog();
        assertTrue(search.isShowing());
        assertEquals("Searching for SLR Booth Pro App", Shadows.shadowOf(search).getTitle());
        // Robolectric records the permission request on the shadow instead of showing a prompt, so
        // the test reads it from there.
        assertTrue(Arrays.asList(Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void startShowsTheCachedPhotos() throws Exception {
        photo(new File(cache(), "a.jpg"), 0xFF0000);
        photo(new File(cache(), "b.jpg"), 0x00FF00);
        SecondScreenActivity activity = start();
        assertEquals(2, ((GridView) activity.findViewById(R.id.gridview)).getCount());
        assertEquals("2 Photos", text(activity, R.id.photo_count_text));
        // The date text only has to be filled in; its format is not checked.
        assertNotEquals("", text(activity, R.id.date_text));
    }

    @Test
    public void selectingShowsTheShareButtonsThatFit() throws Exception {
        photo(new File(cache(), "a.jpg"), 0xFF0000);
        photo(new File(cache(), "b.jpg"), 0x00FF00);
        // Set before start, so the row can be checked to leave out fbButton even when a photo is
        // ticked.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("allowFacebookInGallery", false).commit();
        SecondScreenActivity activity = start();
        View row = activity.findViewById(R.id.photoButtonLayout);
        GridView grid = laidOutGrid(activity);
        // While nothing is ticked the row is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, row.getVisibility());

        checkBox(grid, 0).setChecked(true);
        assertEquals(View.VISIBLE, row.getVisibility());
        // With one photo ticked the row holds the QR button but neither the email button nor the
        // button turned off above.
        assertNotNull(row.findViewById(R.id.qrButton));
        assertNull(row.findViewById(R.id.fbButton));
        assertNull(row.findViewById(R.id.emailButton));

        checkBox(grid, 1).setChecked(true);
        // With two ticked the QR button drops out and the SMS button appears, so which buttons
        // show depends on how many photos are ticked.
        assertNull(row.findViewById(R.id.qrButton));
        assertNotNull(row.findViewById(R.id.smsButton));
    }

    @Test
    public void keysOpenAndTickTheSelectedPhoto() throws Exception {
        photo(new File(cache(), "a.jpg"), 0xFF0000);
        photo(new File(cache(), "b.jpg"), 0x00FF00);
        SecondScreenActivity activity = start();
        GridView grid = laidOutGrid(activity);
        grid.requestFocus();
        // Moves the selection from cell 0 to cell 1. The grid is laid out again and the looper run
        // so the new selection reaches the cells' views.
        grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        grid.layout(0, 0, 1000, 1000);
        ShadowLooper.idleMainLooper();
        // The selected cell is drawn at exactly half alpha; the delta is 0.
        assertEquals(0.5f, grid.getChildAt(1).getAlpha(), 0);

        // Space ticks the selected cell. Both the down and the up event are sent, as a real key
        // press would send them.
        grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
        assertTrue(checkBox(grid, 1).isChecked());

        // Releasing Enter opens the viewer with the selected position as the index extra; -1 is
        // only the default when the extra is missing.
        grid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(1, Shadows.shadowOf(activity).getNextStartedActivity().getIntExtra("index", -1));
    }

    @Test
    public void clearDeletesTheCacheOrBringsTheSearchBack() throws Exception {
        photo(new File(cache(), "a.jpg"), 0xFF0000);
        final SecondScreenActivity activity = start();
        // The negative button of the confirm dialog keeps the files and brings the search dialog
        // back, which appears only after the main looper runs.
        activity.clearClick(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Searching for SLR Booth Pro App", Shadows.shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertTrue(new File(cache(), "a.jpg").exists());

        // This time the positive button deletes. The count changes only after the delete's
        // background work, so the test polls for it.
        activity.clearClick(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(activity, R.id.photo_count_text).equals("0 Photos");
            }
        });
        assertFalse(new File(cache(), "a.jpg").exists());
    }

    @Test
    public void refreshFromABackgroundThreadChangesTheGridOnTheUiThread() throws Exception {
        // Started over an empty cache, and a photo is added afterwards so the refresh has
        // something new to load.
        final SecondScreenActivity activity = start();
        photo(new File(cache(), "a.jpg"), 0xFF0000);
        // refreshPhotos runs on a plain thread, and join ensures that thread's own work is done
        // before the checks.
        Thread refresh = new Thread() {
            public void run() {
                activity.refreshPhotos();
            }
        };
        refresh.start();
        refresh.join();
        GridView grid = activity.findViewById(R.id.gridview);
        // Nothing has changed yet, because the grid update and the dialog's closing are posted to
        // the main looper rather than done on the calling thread.
        assertEquals(0, grid.getAdapter().getCount());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Running the looper applies the posted work: the grid holds one photo and the dialog is
        // closed.
        ShadowLooper.idleMainLooper();
        assertEquals(1, grid.getAdapter().getCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backClosesTheScreen() {
        SecondScreenActivity activity = start();
        // back with no view finishes the activity.
        activity.back(null);
        assertTrue(activity.isFinishing());
    }
}
