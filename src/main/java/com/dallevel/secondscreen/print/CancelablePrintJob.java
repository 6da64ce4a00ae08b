/*
 * Extends DocPrintJob with a cancel method that may throw PrintException.
 */
package com.dallevel.secondscreen.print;

public interface CancelablePrintJob extends DocPrintJob {
    void cancel() throws PrintException;
}
