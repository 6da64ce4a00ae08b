package com.dallevel.secondscreen.rest;

public interface PrintFormatter {

    /**
     * The implementation comes from RestAdapter.create in PrintFormatterClient.
     */
    PrintOutput formatPrintJob(PrintJob job);

}
