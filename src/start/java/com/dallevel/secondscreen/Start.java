/*
 * Drives the real app under Robolectric. It seeds the cache, launches SecondScreenActivity with
 * the launcher intent, optionally answers the search dialog, and then steps the main looper in
 * real time so that background threads can post their results. It then reads the screen's text
 * views, the latest dialog and the visible share buttons, and renders the decor view into a PNG.
 * The cache must be filled before the activity is set up.
 */
package com.dallevel.secondscreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The start, not a test: runs SecondScreenActivity under Robolectric as the launcher does, keeps
 * its main looper running for start.seconds (10 unless given) so that a booth can be found and
 * synced, then prints what the screen shows and saves it to target/start.png. The files of the
 * folder start.photos, when given, are put in the cache first; start.ip, when given, is typed into
 * the search dialog's "Enter IP".
 *
 * mvn test -Dtest=Start [-Dstart.seconds=30] [-Dstart.photos=FOLDER] [-Dstart.ip=ADDRESS]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String photos = System.getProperty("start.photos");
        if (photos != null) {
            // This is the same folder that RemotePhotoClient downloads into.
            File cache = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DalleVelCache");
            cache.mkdirs();
            // listFiles returns null when start.photos is not a folder, and the loop then throws.
            for (File photo : new File(photos).listFiles()) {
                Files.copy(photo.toPath(), new File(cache, photo.getName()).toPath());
            }
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup drives the activity through create, start, resume and visible, as a real launch
        // would.
        SecondScreenActivity activity = Robolectric.buildActivity(SecondScreenActivity.class, launcher).setup().get();
        String ip = System.getProperty("start.ip");
        if (ip != null) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Runs the pending main-looper work so that the dialog opened by that click becomes
            // the latest one.
            ShadowLooper.idleMainLooper();
            AlertDialog enter = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) Shadows.shadowOf(enter).getView()).setText(ip);
            // Confirms the typed address as a press on the positive button would.
            enter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // For example, start.seconds=30 gives 30000 ms.
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("start.seconds", "10"));
        while (System.currentTimeMillis() < end) {
            // The real sleep gives the network threads time to run; idleMainLooper then moves the
            // looper clock forward 100 ms and runs whatever they posted.
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Album: " + ((TextView) activity.findViewById(R.id.album_text)).getText());
        System.out.println("Photos: " + ((TextView) activity.findViewById(R.id.photo_count_text)).getText());
        System.out.println("Date: " + ((TextView) activity.findViewById(R.id.date_text)).getText());
        // A dialog that was shown and later dismissed prints as none.
        System.out.println("Dialog: " + (dialog != null && dialog.isShowing() ? Shadows.shadowOf(dialog).getTitle() : "none"));
        System.out.println("Grid: " + ((GridView) activity.findViewById(R.id.gridview)).getCount() + " photos");
        ViewGroup buttons = activity.findViewById(R.id.photoButtonLayout);
        StringBuilder shown = new StringBuilder();
        // When the button bar is not visible, the loop stops at once and prints none; otherwise
        // each child's resource entry name is listed.
        for (int i = 0; buttons.getVisibility() == View.VISIBLE && i < buttons.getChildCount(); i++) {
            shown.append(activity.getResources().getResourceEntryName(buttons.getChildAt(i).getId())).append(' ');
        }
        System.out.println("Share buttons: " + (shown.length() == 0 ? "none" : shown));

        View screen = activity.getWindow().getDecorView();
        // Sized to the decor view as it was laid out under the @Config qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode is what lets draw write real pixels into the bitmap.
        screen.draw(new Canvas(bitmap));
        // Written relative to the working directory, so the target folder must already exist
        // there.
        FileOutputStream out = new FileOutputStream("target/start.png");
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: target/start.png");
    }
}
