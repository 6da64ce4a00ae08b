/*
 * An event raised on a DocPrintJob that holds one reason code, meant to be one of the constants
 * below. The code is stored without any check, so any int is accepted.
 */
package com.dallevel.secondscreen.print.event;

import com.dallevel.secondscreen.print.DocPrintJob;

/**
 * Tells a PrintJobListener what happened to a print job; each kind matches one of its methods.
 */
public class PrintJobEvent extends PrintEvent {

    private static final long serialVersionUID = 1L;

    public static final int JOB_CANCELED = 101;
    public static final int JOB_COMPLETE = 102;
    public static final int JOB_FAILED = 103;
    public static final int REQUIRES_ATTENTION = 104;
    public static final int NO_MORE_EVENTS = 105;
    public static final int DATA_TRANSFER_COMPLETE = 106;

    /**
     * Returned by getPrintEventType for comparison with the constants above.
     */
    private final int reason;

    public PrintJobEvent(DocPrintJob source, int reason) {
        super(source);
        this.reason = reason;
    }

    public int getPrintEventType() {
        return reason;
    }
}
