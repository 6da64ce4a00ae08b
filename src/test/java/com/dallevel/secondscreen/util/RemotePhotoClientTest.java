package com.dallevel.secondscreen.util;

import static com.dallevel.secondscreen.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.dallevel.secondscreen.R;
import com.dallevel.secondscreen.SecondScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import standin.BoothStandIn;

@RunWith(RobolectricTestRunner.class)
public class RemotePhotoClientTest {
    /**
     * Holds the booth's photos and settings file; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BoothStandIn booth;
    /**
     * Kept so a test can compare a cached copy with the booth's original.
     */
    private File photos;

    @Before
    public void startBooth() throws Exception {
        photos = folder.newFolder("booth");
        photo(new File(photos, "IMG 1.jpg"), 0xFF0000);
        photo(new File(photos, "IMG 2.jpg"), 0x0000FF);
        File settings = folder.newFile("settings.json");
        // buttonColor -16776961 is 0xFF0000FF read as a signed int, and the sync is expected to
        // store it unchanged as an int preference.
        Files.write(settings.toPath(), "{\"albumName\":\"Smith Wedding\",\"allowSmsInGallery\":false,\"buttonColor\":-16776961}".getBytes("UTF-8"));
        booth = new BoothStandIn(photos, settings, "127.0.0.1");
    }

    @After
    public void stopBooth() {
        booth.stop();
    }

    private Callable<Boolean> shows(final SecondScreenActivity activity, final String count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(activity, R.id.photo_count_text).equals(count);
            }
        };
    }

    @Test
    public void searchConnectsToTheAnnouncingBooth() throws Exception {
        SecondScreenActivity activity = start();
        // The booth announces its address, and the search started with the activity picks it up
        // and syncs.
        booth.announce("127.0.0.1");
        waitFor(shows(activity, "2 Photos"));
        assertEquals("Smith Wedding", text(activity, R.id.album_text));
    }

    @Test
    public void syncTakesSettingsAndOnlyMissingPhotos() throws Exception {
        // A three-byte IMG 1.jpg already in the cache differs from the booth's file. The sync has
        // to leave it alone, so files are matched by name only.
        Files.write(new File(cache(), "IMG 1.jpg").toPath(), new byte[]{1, 2, 3});
        SecondScreenActivity activity = start();
        Dialog search = ShadowDialog.getLatestDialog();
        activity.connectToIp("127.0.0.1");
        waitFor(shows(activity, "2 Photos"));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("Smith Wedding", prefs.getString("albumName", null));
        assertFalse(prefs.getBoolean("allowSmsInGallery", true));
        assertEquals(0xFF0000FF, prefs.getInt("buttonColor", 0));
        assertEquals("Smith Wedding", text(activity, R.id.album_text));
        // The search dialog shown at start closes once the sync has connected.
        assertFalse(search.isShowing());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(cache(), "IMG 1.jpg").toPath()));
        // The photo missing from the cache is copied byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(photos, "IMG 2.jpg").toPath()), Files.readAllBytes(new File(cache(), "IMG 2.jpg").toPath()));
    }

    @Test
    public void enterIpConnectsToTheTypedName() throws Exception {
        // The search dialog's negative button opens a dialog where a booth address is typed.
        SecondScreenActivity activity = start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog enter = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) Shadows.shadowOf(enter).getView()).setText("localhost");
        // The typed name localhost has to resolve to the booth listening on 127.0.0.1.
        enter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(shows(activity, "2 Photos"));
    }

    @Test
    public void unresolvableNameChangesNothing() throws Exception {
        SecondScreenActivity activity = start();
        // A name under .invalid does not resolve, so the connection fails before anything is
        // transferred.
        activity.connectToIp("no-such-booth.invalid");
        // No condition marks the failure, so the test sleeps a fixed half second, runs the looper,
        // and checks that nothing changed: the count is still 0, the search is still shown and the
        // cache is empty.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals("0 Photos", text(activity, R.id.photo_count_text));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, cache().list().length);
    }
}
