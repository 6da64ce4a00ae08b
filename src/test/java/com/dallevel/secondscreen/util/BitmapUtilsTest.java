/*
 * Unit tests of the JPEG extraction from raw files, run on hand-built TIFF byte arrays. In the NEF
 * case two SubIFDs each point at a JPEG and the larger one is expected back. In the other case an
 * empty IFD makes both the CR2 and the NEF reader return null.
 */
package com.dallevel.secondscreen.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.nio.ByteBuffer;

public class BitmapUtilsTest {

    @Test
    public void nefGivesTheLargestJpegOfItsSubIfds() {
        // Both arrays start with FF D8 and end with FF D9, the JPEG start and end markers; the
        // large one is 8 bytes long against 5.
        byte[] small = {(byte) 0xFF, (byte) 0xD8, 1, (byte) 0xFF, (byte) 0xD9};
        byte[] large = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
        // Big-endian TIFF: IFD0 at 8 lists two SubIFDs (at 34 and 64) through an array at 26.
        ByteBuffer nef = ByteBuffer.allocate(94 + small.length + large.length);
        nef.put((byte) 'M').put((byte) 'M').putShort((short) 42).putInt(8);
        // IFD0 has one entry: tag 0x14A, type LONG, count 2. Two LONGs do not fit in four bytes,
        // so the field holds their offset, 26 = 8 header + 2 count + 12 entry + 4 next-IFD link.
        nef.putShort((short) 1).putShort((short) 0x14A).putShort((short) 4).putInt(2).putInt(26).putInt(0);
        // Each SubIFD takes 2 + 2 x 12 + 4 = 30 bytes, so they sit at 34 and 64 and the JPEGs
        // start at 94.
        nef.putInt(34).putInt(64);
        int[][] jpegs = {{94, small.length}, {94 + small.length, large.length}};
        for (int[] jpeg : jpegs) {
            nef.putShort((short) 2);
            // Tag 0x201 holds the JPEG's offset and tag 0x202 its length.
            nef.putShort((short) 0x201).putShort((short) 4).putInt(1).putInt(jpeg[0]);
            nef.putShort((short) 0x202).putShort((short) 4).putInt(1).putInt(jpeg[1]);
            nef.putInt(0);
        }
        nef.put(small).put(large);
        // The large JPEG comes after the small one, so returning the first one found would fail
        // this check.
        assertArrayEquals(large, BitmapUtils.extractJpegFromNEF(nef.array()));
    }

    @Test
    public void tiffWithoutJpegGivesNull() {
        ByteBuffer tiff = ByteBuffer.allocate(14);
        // 14 bytes: the header, an IFD with zero entries and a zero next-IFD link.
        tiff.put((byte) 'M').put((byte) 'M').putShort((short) 42).putInt(8).putShort((short) 0).putInt(0);
        assertNull(BitmapUtils.extractJpegFromCR2(tiff.array()));
        assertNull(BitmapUtils.extractJpegFromNEF(tiff.array()));
    }
}
