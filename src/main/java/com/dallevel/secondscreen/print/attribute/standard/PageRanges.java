package com.dallevel.secondscreen.print.attribute.standard;

import com.dallevel.secondscreen.print.attribute.Attribute;
import com.dallevel.secondscreen.print.attribute.DocAttribute;
import com.dallevel.secondscreen.print.attribute.PrintJobAttribute;
import com.dallevel.secondscreen.print.attribute.PrintRequestAttribute;
import com.dallevel.secondscreen.print.attribute.SetOfIntegerSyntax;

/**
 * Class PageRanges is a printing attribute class, a set of integers, that
 * gives the page ranges to be printed.
 * <p>
 * The first page to be printed is page 1; no range may start below 1.
 * 
 */
public final class PageRanges extends SetOfIntegerSyntax implements DocAttribute, PrintJobAttribute, PrintRequestAttribute {

	private static final long serialVersionUID = 8639895197656148392L;


	/**
	 * Construct a new page ranges from a single value.
	 * 
	 * @throws IllegalArgumentException
	 *             (Unchecked exception) Thrown if <tt>value</tt> is less than
	 *             1.
	 */
	public PageRanges(int value) {
		// Java requires the superclass constructor to run first, so the base class is already
		// built when a value below 1 is rejected here.
		super(value);
		if (value < 1) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Construct a new page ranges from a lower and an upper bound.
	 * 
	 * @throws IllegalArgumentException
	 *             (Unchecked exception) Thrown if <tt>lowerBound</tt> is
	 *             greater than <tt>upperBound</tt> or if <tt>lowerBound</tt>
	 *             is less than 1.
	 */
	public PageRanges(int lowerBound, int upperBound) {
		super(lowerBound, upperBound);
		// Both checks throw the same exception, so a caller cannot tell which bound failed; (0, 5)
		// and (5, 3) fail the same way.
		if (lowerBound > upperBound) {
			throw new IllegalArgumentException();
		}
		if (lowerBound < 1) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Construct a new page ranges with the given ranges.
	 * 
	 * @param members
	 *            2D array where <tt>members[i][0]</tt> is the lower bound of
	 *            range <tt>i</tt>.
	 * 
	 * @throws NullPointerException
	 *             Thrown if <tt>members</tt> is null.
	 * @throws IllegalArgumentException
	 *             (Unchecked exception) Thrown if the set is empty or if any
	 *             lower bound is less than 1.
	 */
	public PageRanges(final int[][] members) {
		super(members);
		// This runs after super(members), so whatever the base constructor does with a null array
		// happens before this check.
		if (members == null) {
			throw new NullPointerException();
		}
		// Both the array and the string constructor end here, so the two forms obey the same
		// rules.
		checkRanges();
	}

	/**
	 * Construct a new page ranges from a string value.
	 * 
	 * @throws NullPointerException
	 *             Thrown if <tt>members</tt> is null.
	 * @throws IllegalArgumentException
	 *             (Unchecked exception) Thrown if the set is empty or if any
	 *             lower bound is less than 1.
	 */
	public PageRanges(String members) {
		super(members);
		if (members == null) {
			throw new NullPointerException();
		}
		checkRanges();
	}


	/**
	 * Checks the ranges. The set must not be empty and every lower
	 * bound must be greater than 0.
	 * 
	 */
	private void checkRanges() {
		// The ranges are read back from the base class, so the check covers what was actually
		// stored rather than the caller's raw input.
		int[][] members = getMembers();

		if (members.length == 0) {
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < members.length; ++i){
			// Only each lower bound is tested here; {{0, 5}} is rejected, while {{3, 3}} is
			// accepted.
			if (members[i][0] < 1) {
				throw new IllegalArgumentException();
			}
		}
	}

	/**
	 * Without the class test, another attribute holding the same integer set could compare equal
	 * to a page range.
	 */
	public boolean equals(final Object object) {

		// returns false, if object not instanceof PageRanges
		if (!(object instanceof PageRanges)) {
			return false;
		}
		return super.equals(object);
	}

	/**
	 * The category is the class itself, so every PageRanges instance shares one category.
	 */
	public Class<? extends Attribute> getCategory() {
		return PageRanges.class;
	}

	public String getName() {
		return "page-ranges";
	}

}
