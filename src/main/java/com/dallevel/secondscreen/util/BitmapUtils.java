/*
 * Reads the byte order from the TIFF header, then walks IFD entries at fixed offsets to find an
 * {offset, length} pair, and copies those bytes out of the raw file. The CR2 path reads the first
 * IFD's strip. The NEF path first collects the SubIFD offsets and keeps the longest JPEG among
 * them. The decode helpers are separate and size a Bitmap by powers of two from the file's bounds.
 */
package com.dallevel.secondscreen.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decoding helpers. CR2 and NEF raw files are TIFF files that carry a full-size JPEG preview; the
 * extract methods find it through the TIFF structure.
 */
public class BitmapUtils {

    private static final int STRIP_OFFSETS = 0x111;
    private static final int STRIP_BYTE_COUNTS = 0x117;
    private static final int SUB_IFDS = 0x14A;
    private static final int JPEG_OFFSET = 0x201;
    private static final int JPEG_LENGTH = 0x202;

    /**
     * The first IFD of a CR2 holds the full-size JPEG as its strip. Returns null when there is none.
     */
    public static byte[] extractJpegFromCR2(byte[] raw) {
        ByteBuffer tiff = tiff(raw);
        // Bytes 4 to 7 of the TIFF header hold the offset of the first IFD.
        return copy(raw, readIfd(tiff, tiff.getInt(4), STRIP_OFFSETS, STRIP_BYTE_COUNTS, null));
    }

    /**
     * A NEF keeps its JPEG previews in the SubIFDs of its first IFD; the largest is the full-size
     * one. Returns null when there is none.
     */
    public static byte[] extractJpegFromNEF(byte[] raw) {
        ByteBuffer tiff = tiff(raw);
        List<Integer> subIfds = new ArrayList<>();
        // Only the SubIFD list is kept from the first IFD; its own offset and length result is
        // discarded.
        readIfd(tiff, tiff.getInt(4), JPEG_OFFSET, JPEG_LENGTH, subIfds);
        int[] largest = null;
        for (int subIfd : subIfds) {
            int[] jpeg = readIfd(tiff, subIfd, JPEG_OFFSET, JPEG_LENGTH, null);
            // Only a strictly longer JPEG replaces the current one, so a tie keeps the earlier
            // SubIFD.
            if (jpeg != null && (largest == null || jpeg[1] > largest[1])) {
                largest = jpeg;
            }
        }
        return copy(raw, largest);
    }

    private static ByteBuffer tiff(byte[] raw) {
        // "MM" marks a big-endian TIFF, "II" a little-endian one.
        return ByteBuffer.wrap(raw).order(raw[0] == 'M' ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Reads the IFD at the given offset and returns {offset, length} of the data that its offsetTag
     * and lengthTag give, or null. The offsets of its SubIFDs are added to subIfds when given.
     */
    private static int[] readIfd(ByteBuffer tiff, int ifd, int offsetTag, int lengthTag, List<Integer> subIfds) {
        int offset = 0;
        int length = 0;
        // The count is an unsigned 16-bit value, so the mask is needed: 40000 would otherwise read
        // as -25536.
        int count = tiff.getShort(ifd) & 0xFFFF;
        for (int i = 0; i < count; i++) {
            // Entries follow the 2-byte count and are 12 bytes each: the tag at +0, the type at
            // +2, the value count at +4, and the value or its offset at +8.
            int entry = ifd + 2 + i * 12;
            int tag = tiff.getShort(entry) & 0xFFFF;
            // Type 3 is SHORT; the others used here are LONG. A single value is stored in place.
            int value = tiff.getShort(entry + 2) == 3 ? tiff.getShort(entry + 8) & 0xFFFF : tiff.getInt(entry + 8);
            if (tag == offsetTag) {
                offset = value;
            } else if (tag == lengthTag) {
                length = value;
            } else if (tag == SUB_IFDS && subIfds != null) {
                // With one SubIFD the offset is stored in place; with several, value points to a
                // list of 4-byte offsets.
                int values = tiff.getInt(entry + 4);
                for (int j = 0; j < values; j++) {
                    subIfds.add(values == 1 ? value : tiff.getInt(value + j * 4));
                }
            }
        }
        // Zero stands for an absent tag, so a missing offset or length gives null.
        return offset > 0 && length > 0 ? new int[]{offset, length} : null;
    }

    private static byte[] copy(byte[] raw, int[] range) {
        // range[1] is a length, so the end index is the offset plus the length.
        return range == null ? null : Arrays.copyOfRange(raw, range[0], range[0] + range[1]);
    }

    /**
     * The largest power of two that keeps the decoded image at least reqWidth by reqHeight.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Doubles only while both halved sides stay at or above the target. For 4000x3000 with a
        // target of 1800x1200 the result is 2 (2000x1500); 4 would give 1000x750, which is too
        // small.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Decodes the file sampled down to about reqWidth by reqHeight. With shouldDownsample false it
     * is decoded at full size, as loadBitmap in FileImagePagerAdapter does.
     */
    public static Bitmap decodeSampledBitmapFromFile(File file, int reqWidth, int reqHeight, boolean shouldDownsample, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (shouldDownsample) {
            // The first pass fills in only the image size; the second pass, with the flag cleared,
            // decodes the pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            // RGB_565 uses 2 bytes per pixel instead of 4 and keeps no alpha.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
