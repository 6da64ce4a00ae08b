/*
 * Retrofit interface that posts a PrintJob body to /print and returns a PrintOutput.
 */
package com.dallevel.secondscreen.rest;

import retrofit.http.Body;
import retrofit.http.POST;

public interface PrintFormatter {

    @POST("/print")
    PrintOutput formatPrintJob(@Body PrintJob job);

}
