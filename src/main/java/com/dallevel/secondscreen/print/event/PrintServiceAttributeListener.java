package com.dallevel.secondscreen.print.event;

/**
 * Allows a client to be notified of changes in the attribute values of a
 * print service.
 *
 */
public interface PrintServiceAttributeListener {
	
	/**
	 * Called to report a change in one of the print service's attributes.
	 */
	public void attributeUpdate(PrintServiceAttributeEvent psae);
}
