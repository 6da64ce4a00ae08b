/*
 * Plain unit tests, with no Android runtime, of the print value classes: PageRanges parsing and
 * normalising, PrinterResolution equality and range checks, and PrintJobEvent's type and text.
 * Rejections are checked against an exact exception class through assertRejected.
 */
package com.dallevel.secondscreen.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.dallevel.secondscreen.print.attribute.ResolutionSyntax;
import com.dallevel.secondscreen.print.attribute.standard.PageRanges;
import com.dallevel.secondscreen.print.attribute.standard.PrinterResolution;
import com.dallevel.secondscreen.print.event.PrintJobEvent;

import org.junit.Test;

public class PrintAttributesTest {

    /**
     * Passes only when construct throws exactly the expected class, since a subclass fails the
     * equality check. The AssertionError from fail is an Error, not a RuntimeException, so it is
     * not caught here and reaches JUnit.
     */
    private static void assertRejected(Class<? extends RuntimeException> expected, Runnable construct) {
        try {
            construct.run();
            fail("accepted");
        } catch (RuntimeException e) {
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void pageRangesKeepSortedMergedRanges() {
        // Ranges are sorted and neighbours joined. 1-3 and 4-5 merge into 1-5, while 7 stays on
        // its own because page 6 is missing.
        assertArrayEquals(new int[][]{{1, 5}, {7, 7}}, new PageRanges("7, 4-5,1-3").getMembers());
        // A row with one element means a single page, so {7} becomes 7-7. The overlapping ranges
        // 2-5 and 1-3 merge into 1-5.
        assertArrayEquals(new int[][]{{1, 5}, {7, 7}}, new PageRanges(new int[][]{{7}, {2, 5}, {1, 3}}).getMembers());
        // Sets built from text, from bounds or from a single page are equal when they hold the
        // same pages.
        assertEquals(new PageRanges("1-3"), new PageRanges(1, 3));
        assertEquals(new PageRanges(4), new PageRanges(new int[][]{{4, 4}}));
        assertNotEquals(new PageRanges(4), new PageRanges(5));
    }

    @Test
    public void pageRangesRejectPagesBelowOneAndEmptySets() {
        // Page 0, a range starting at 0, a reversed range, a row of three numbers and an empty
        // string all give IllegalArgumentException. A non-number gives NumberFormatException, and
        // null of either type gives NullPointerException.
        assertRejected(IllegalArgumentException.class, () -> new PageRanges(0));
        assertRejected(IllegalArgumentException.class, () -> new PageRanges(0, 5));
        assertRejected(IllegalArgumentException.class, () -> new PageRanges(5, 3));
        assertRejected(IllegalArgumentException.class, () -> new PageRanges(new int[][]{{0, 5}}));
        assertRejected(IllegalArgumentException.class, () -> new PageRanges(new int[][]{{1, 2, 3}}));
        assertRejected(IllegalArgumentException.class, () -> new PageRanges(""));
        assertRejected(NumberFormatException.class, () -> new PageRanges("1-x"));
        assertRejected(NullPointerException.class, () -> new PageRanges((int[][]) null));
        assertRejected(NullPointerException.class, () -> new PageRanges((String) null));
    }

    @Test
    public void printerResolutionComparesItsValues() {
        assertEquals(new PrinterResolution(300, 600, ResolutionSyntax.DPI), new PrinterResolution(300, 600, ResolutionSyntax.DPI));
        // Swapping the two values gives an unequal resolution, so their order matters.
        assertNotEquals(new PrinterResolution(300, 600, ResolutionSyntax.DPI), new PrinterResolution(600, 300, ResolutionSyntax.DPI));
        // A zero value is refused.
        assertRejected(IllegalArgumentException.class, () -> new PrinterResolution(0, 600, ResolutionSyntax.DPI));
    }

    @Test
    public void printEventsTellTheirKindAndSource() {
        // An anonymous DocPrintJob that only overrides toString is enough to serve as the event's
        // source.
        DocPrintJob job = new DocPrintJob() {
            @Override
            public String toString() {
                return "job 7";
            }
        };
        PrintJobEvent event = new PrintJobEvent(job, PrintJobEvent.JOB_COMPLETE);
        assertEquals(PrintJobEvent.JOB_COMPLETE, event.getPrintEventType());
        // The event's text is its source's text.
        assertEquals("job 7", event.toString());
    }
}
