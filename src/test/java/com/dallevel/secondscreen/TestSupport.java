/*
 * Static helpers the Robolectric tests import. They build JPEG bytes with AWT, write them into the
 * app's cache folder, start the main activity, lay out its grid and poll conditions. waitFor
 * alternates short sleeps with runs of the main looper, so work that other threads post back is
 * run while a test waits.
 */
package com.dallevel.secondscreen;

import static org.junit.Assert.fail;

import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * What the tests share: the photo cache, small JPEG photos, the started main screen and waiting
 * for the app's background threads while its main looper runs.
 */
public class TestSupport {

    /**
     * The folder is created on every call because tests write into it before any activity exists;
     * mkdirs leaves an existing folder as it is.
     */
    public static File cache() {
        File cache = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DalleVelCache");
        cache.mkdirs();
        return cache;
    }

    /**
     * A plain 64 x 48 JPEG of the given colour.
     */
    public static byte[] jpeg(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().setColor(new Color(rgb));
        image.getGraphics().fillRect(0, 0, 64, 48);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encoded with ImageIO's JPEG writer at 64 x 48, the size the tests read back from decoded
        // bitmaps and served links.
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * Replaces any existing file and returns the same file, so a caller can write a photo and keep
     * a reference to it in one step.
     */
    public static File photo(File file, int rgb) throws IOException {
        Files.write(file.toPath(), jpeg(rgb));
        return file;
    }

    /**
     * setup runs create, start and resume, so the screen is fully shown when it is returned.
     */
    public static SecondScreenActivity start() {
        return Robolectric.buildActivity(SecondScreenActivity.class).setup().get();
    }

    /**
     * The main screen's grid, laid out so that its cells exist.
     */
    public static GridView laidOutGrid(SecondScreenActivity activity) {
        GridView grid = activity.findViewById(R.id.gridview);
        // A grid that has not been laid out has no child views, so getChildAt would return null
        // without this measure and layout.
        grid.measure(1000, 1000);
        grid.layout(0, 0, 1000, 1000);
        return grid;
    }

    public static String text(SecondScreenActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The wait fails after 15 seconds. Each round sleeps 50 ms, then runs the main-looper
        // tasks due within the next 50 ms.
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked before the first sleep, so one that already holds returns at
        // once.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }
}
