/*
 * Tests of the full-screen photo viewer: opening it from a thumbnail on the main grid, deleting
 * the photo it shows, and decoding a raw photo through the pager adapter. Each test first writes
 * small JPEG files into the shared cache through TestSupport. It then builds the activity with
 * Robolectric and checks the pager position, the adapter count or the files the viewer would
 * share.
 */
package com.dallevel.secondscreen;

import static com.dallevel.secondscreen.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dallevel.secondscreen.adapter.FileImagePagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /**
     * Runs the viewer through its whole creation with the given intent, so a test can pass either
     * the intent the grid started or one it built itself.
     */
    private static GalleryActivity open(Intent intent) {
        return Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
    }

    @Test
    public void tappingTheSecondThumbnailOpensItFullScreen() throws Exception {
        // b.jpg is written first, yet the checks below expect it at grid position 1 and pager
        // index 1, so the order of writing does not decide the order shown.
        photo(new File(cache(), "b.jpg"), 0x00FF00);
        photo(new File(cache(), "a.jpg"), 0xFF0000);
        SecondScreenActivity main = start();
        laidOutGrid(main).getChildAt(1).findViewById(R.id.imageView).performClick();

        // Under Robolectric the click only records the started intent, so the viewer is built from
        // that intent by hand.
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        GalleryActivity gallery = open(intent);
        // Index 1 from the clicked cell has to carry through to the pager's current page.
        assertEquals(1, ((ViewPager) gallery.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(new File(cache(), "b.jpg"), gallery.getFilesToShare().get(0));
    }

    @Test
    public void deleteRemovesThePhotoShown() throws Exception {
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            photo(new File(cache(), name), 0x0000FF);
        }
        // Opens on the middle one of three photos, so the delete has to remove b.jpg and leave
        // a.jpg and c.jpg.
        GalleryActivity gallery = open(new Intent().putExtra("index", 1));
        ViewPager pager = gallery.findViewById(R.id.pager);
        // Keeps the three page views made before the delete, so the loop below can check that none
        // of them is still a child of the pager.
        View[] pages = {pager.getChildAt(0), pager.getChildAt(1), pager.getChildAt(2)};
        gallery.delete(null);

        assertFalse(new File(cache(), "b.jpg").exists());
        assertEquals(2, pager.getAdapter().getCount());
        // The pages of the old files are made again.
        for (View page : pages) {
            assertEquals(-1, pager.indexOfChild(page));
        }
        // The photo to share is now c.jpg, the one that moved into the deleted photo's slot.
        assertEquals(new File(cache(), "c.jpg"), gallery.getFilesToShare().get(0));
    }

    @Test
    public void rawPhotoShowsItsEmbeddedJpeg() throws Exception {
        byte[] jpeg = jpeg(0xFF0000);
        // A CR2: a little-endian TIFF whose first IFD holds the JPEG as its strip, its offset a
        // LONG and its length a SHORT.
        ByteBuffer cr2 = ByteBuffer.allocate(38 + jpeg.length).order(ByteOrder.LITTLE_ENDIAN);
        // The header is byte order II, magic 42 and the first IFD at offset 8, followed by that
        // IFD's entry count of 2.
        cr2.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) 2);
        // This entry has tag 0x111, type 4 (LONG), count 1 and value 38. The 8-byte header, the
        // 2-byte count, two 12-byte entries and the 4-byte next-IFD link put the JPEG at 8 + 2 +
        // 24 + 4 = 38.
        cr2.putShort((short) 0x111).putShort((short) 4).putInt(1).putInt(38);
        // This entry has tag 0x117, type 3 (SHORT) and count 1. A SHORT fills only two of the four
        // value bytes, so a zero short pads the entry to 12 bytes. The cast means the JPEG's
        // length has to fit in 16 bits.
        cr2.putShort((short) 0x117).putShort((short) 3).putInt(1).putShort((short) jpeg.length).putShort((short) 0);
        // A next-IFD offset of 0 ends the IFD chain. The JPEG then fills the rest of the buffer
        // from offset 38, exactly the 38 + jpeg.length allocated.
        cr2.putInt(0).put(jpeg);
        Files.write(new File(cache(), "IMG_0001.CR2").toPath(), cr2.array());

        // Robolectric can't lay out the gallery's page of a file like this, so the adapter is made
        // directly, as GalleryActivity makes it.
        FileImagePagerAdapter adapter = new FileImagePagerAdapter(null, new View(RuntimeEnvironment.getApplication()));
        // The expected 64 x 48 is the size jpeg() draws, so the bitmap has to be the embedded JPEG
        // decoded at full size.
        assertEquals(64, adapter.getCurrentBitmap(0).getWidth());
        assertEquals(48, adapter.getCurrentBitmap(0).getHeight());
    }
}
