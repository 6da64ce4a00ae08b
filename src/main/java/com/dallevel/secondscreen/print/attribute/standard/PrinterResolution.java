package com.dallevel.secondscreen.print.attribute.standard;

import com.dallevel.secondscreen.print.attribute.Attribute;
import com.dallevel.secondscreen.print.attribute.DocAttribute;
import com.dallevel.secondscreen.print.attribute.PrintJobAttribute;
import com.dallevel.secondscreen.print.attribute.PrintRequestAttribute;
import com.dallevel.secondscreen.print.attribute.ResolutionSyntax;

/**
 * Class PrinterResolution is a printing attribute class that gives the
 * resolution to be used for printing.
 */
public final class PrinterResolution extends ResolutionSyntax implements DocAttribute, PrintRequestAttribute, PrintJobAttribute {
	

	private static final long serialVersionUID = 13090306561090558L;


	/**
	 * Construct a new printer resolution attribute.
	 * 
	 */
	public PrinterResolution(int cross, int feed, int units) {
		// No range check is made here; any rules for cross, feed and units are left to
		// ResolutionSyntax.
		super(cross, feed, units);

	}

	/**
	 * This keeps another ResolutionSyntax subclass with the same values from comparing equal.
	 */
	public boolean equals(final Object object) {
		// returns false, if object not instanceof PrinterResolution
		if (!(object instanceof PrinterResolution)) {
			return false;
		}
		return super.equals(object);
	}

	public final Class<? extends Attribute> getCategory() {
		return PrinterResolution.class;
	}

	public final String getName() {
		return "printer-resolution";
	}

}
