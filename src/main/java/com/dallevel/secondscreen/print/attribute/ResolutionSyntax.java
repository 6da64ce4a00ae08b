/*
 * Takes two positive resolutions, multiplies each by a units factor into one shared unit, and
 * compares and hashes only those products; subclasses supply the attribute itself.
 */
package com.dallevel.secondscreen.print.attribute;

import java.io.Serializable;

/**
 * Base of the attributes whose value is a printing resolution: a cross feed (horizontal) and a
 * feed (vertical) resolution. Both are kept in dots per 100 inches, so that a resolution given in
 * DPI and the same one given in DPCM compare equal.
 */
public abstract class ResolutionSyntax implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Units of dots per inch. */
    public static final int DPI = 100;
    /** Units of dots per centimetre. */
    public static final int DPCM = 254;

    /**
     * Stored as the product with units: 300 DPI is kept as 300 * 100 = 30000, and 100 DPCM as 100
     * * 254 = 25400.
     */
    private final int crossFeedResolution;
    private final int feedResolution;

    /**
     * @throws IllegalArgumentException if a resolution or the units are below 1.
     */
    public ResolutionSyntax(int crossFeedResolution, int feedResolution, int units) {
        if (crossFeedResolution < 1 || feedResolution < 1 || units < 1) {
            throw new IllegalArgumentException();
        }
        // The multiplication is unchecked, so a resolution above Integer.MAX_VALUE / units wraps.
        this.crossFeedResolution = crossFeedResolution * units;
        this.feedResolution = feedResolution * units;
    }

    public boolean equals(Object object) {
        return object instanceof ResolutionSyntax
                && crossFeedResolution == ((ResolutionSyntax) object).crossFeedResolution
                && feedResolution == ((ResolutionSyntax) object).feedResolution;
    }

    public int hashCode() {
        // Built from the same two fields as equals, so equal resolutions always hash alike.
        return crossFeedResolution * 31 + feedResolution;
    }
}
