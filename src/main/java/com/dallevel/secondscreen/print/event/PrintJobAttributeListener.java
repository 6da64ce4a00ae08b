package com.dallevel.secondscreen.print.event;

/**
 * Allows a listener to be notified of changes in the attribute values of a
 * print job.
 *
 */
public interface PrintJobAttributeListener {

    /**
     * Called to report a change in one of the print job's attributes.
     *
     * @param pjae Print job attribute event.
     */
    public void attributeUpdate(PrintJobAttributeEvent pjae);

}
