/*
 * Normalises any mix of single values and ranges, given as arrays or as a string, into a sorted
 * array of disjoint, non-adjacent ranges that equals and hashCode compare directly. The string
 * constructor only parses; the array constructor does all the checking.
 */
package com.dallevel.secondscreen.print.attribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Base of the attributes whose value is a set of non-negative integers. The set is kept as ranges
 * {lower, upper}, sorted and with overlapping or adjacent ranges merged, so equal sets compare
 * equal however they were written.
 */
public abstract class SetOfIntegerSyntax implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Never handed out directly; getMembers returns deep copies, so the normalised form cannot
     * change after construction.
     */
    private final int[][] members;

    protected SetOfIntegerSyntax(int member) {
        this(member, member);
    }

    /**
     * A lower bound above the upper bound gives the empty set.
     */
    protected SetOfIntegerSyntax(int lowerBound, int upperBound) {
        // For example, (5, 3) stores no ranges at all.
        this(new int[][]{{lowerBound, upperBound}});
    }

    /**
     * Each row is {value} or {lower, upper}.
     *
     * @throws IllegalArgumentException if a row has another length or a value is negative.
     */
    protected SetOfIntegerSyntax(int[][] members) {
        List<int[]> ranges = new ArrayList<>();
        for (int[] range : members) {
            if (range.length < 1 || range.length > 2) {
                throw new IllegalArgumentException();
            }
            int lower = range[0];
            // In a one-value row, lower and upper are the same element, so {4} becomes {4, 4}.
            int upper = range[range.length - 1];
            if (lower < 0 || upper < 0) {
                throw new IllegalArgumentException();
            }
            // A reversed row is dropped without error, so {5, 3} adds nothing.
            if (lower <= upper) {
                ranges.add(new int[]{lower, upper});
            }
        }
        // Sorting by the lower bound lets the merge below compare each range only with the last
        // kept one.
        ranges.sort(new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                return Integer.compare(a[0], b[0]);
            }
        });
        List<int[]> merged = new ArrayList<>();
        for (int[] range : ranges) {
            int[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            // A range merges when it starts inside or just after the last kept one:
            // {1,3},{4,6},{5,9} become {1,9}, but {1,3},{5,6} stay apart because 5 > 3 + 1.
            if (last != null && range[0] <= last[1] + 1) {
                // Math.max keeps the wider end when a range lies inside the last one, so {1,9}
                // then {2,4} stays {1,9}. last was created in the add above, so widening it in
                // place never touches the caller's rows.
                last[1] = Math.max(last[1], range[1]);
            } else {
                merged.add(range);
            }
        }
        this.members = merged.toArray(new int[0][]);
    }

    /**
     * A string such as "1-3,5": comma-separated values and lower-upper ranges.
     *
     * @throws IllegalArgumentException if a part is not a value or a range.
     */
    protected SetOfIntegerSyntax(String members) {
        this(parse(members));
    }

    private static int[][] parse(String members) {
        List<int[]> ranges = new ArrayList<>();
        // Blank parts are skipped, so "" and "1,,3" are accepted; "1-3,5" gives the rows {1,3} and
        // {5}.
        for (String part : members.split(",")) {
            if (part.trim().isEmpty()) {
                continue;
            }
            // The -1 limit keeps empty parts, so "3-" gives two bounds and then fails in parseInt
            // instead of passing as {3}; a leading minus fails the same way.
            String[] bounds = part.split("-", -1);
            if (bounds.length > 2) {
                throw new IllegalArgumentException(part);
            }
            int[] range = new int[bounds.length];
            for (int i = 0; i < bounds.length; i++) {
                // On a non-number, parseInt throws NumberFormatException, a subclass of
                // IllegalArgumentException.
                range[i] = Integer.parseInt(bounds[i].trim());
            }
            ranges.add(range);
        }
        return ranges.toArray(new int[0][]);
    }

    /**
     * A copy of the set's ranges, sorted, each as {lower, upper}.
     */
    public int[][] getMembers() {
        // The rows are cloned as well as the outer array, so callers cannot alter the stored
        // ranges.
        int[][] copy = new int[members.length][];
        for (int i = 0; i < members.length; i++) {
            copy[i] = members[i].clone();
        }
        return copy;
    }

    public boolean equals(Object object) {
        // Because members is normalised, "1-2,3" and "1-3" compare equal.
        return object instanceof SetOfIntegerSyntax
                && Arrays.deepEquals(members, ((SetOfIntegerSyntax) object).members);
    }

    public int hashCode() {
        return Arrays.deepHashCode(members);
    }
}
