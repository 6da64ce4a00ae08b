/*
 * A plain holder whose fields are set once by the constructor; printClick builds one for each
 * uploaded photo.
 */
package com.dallevel.secondscreen.rest;

/**
 * A photo to print, sent to the print formatter as JSON: the photo's link on the share host and
 * the printer to format it for.
 */
public class PrintJob {
    String url;
    String printerUrl;

    public PrintJob(String url, String printerUrl) {
        this.url = url;
        this.printerUrl = printerUrl;
    }
}
