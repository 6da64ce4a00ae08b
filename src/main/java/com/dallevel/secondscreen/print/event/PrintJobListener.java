package com.dallevel.secondscreen.print.event;

/**
 * Allows a listener to be notified of events relating to the status of a
 * print job.
 *
 */
public interface PrintJobListener {

    /**
     * Called to notify the listener that the print job has been canceled.
     *
     * @param pje Print Job Event.
     */
    public void printJobCanceled(PrintJobEvent pje);

    /**
     * Called to notify the listener that the print job has completed.
     *
     * @param pje Print Job Event.
     */
    public void printJobCompleted(PrintJobEvent pje);

    /**
     * Called to notify the listener that the print job has failed.
     *
     * @param pje Print Job Event.
     */
    public void printJobFailed(PrintJobEvent pje);

    /**
     * Called to notify the listener that no more events will be delivered
     * for the print job.
     *
     * @param pje Print Job Event.
     */
    public void printJobNoMoreEvents(PrintJobEvent pje);

    /**
     * Called to notify the listener that the transfer of the print data has
     * completed.
     *
     * @param pje Print Job Event.
     */
    public void printDataTransferCompleted(PrintJobEvent pje);

    /**
     * Called to notify the listener that the print job requires attention.
     *
     * @param pje Print Job Event.
     */
    public void printJobRequiresAttention(PrintJobEvent pje);

}
