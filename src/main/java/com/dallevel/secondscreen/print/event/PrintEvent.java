package com.dallevel.secondscreen.print.event;

import java.util.EventObject;

/**
 * Base class for print events. Its string form is that of its source.
 */
public class PrintEvent extends EventObject {

	private static final long serialVersionUID = 2286914924430763847L;

	public PrintEvent(Object source) {
		super(source);
	}

	/**
	 * EventObject rejects a null source, so getSource() is never null here.
	 */
	public String toString() {
		return getSource().toString();
	}

}
