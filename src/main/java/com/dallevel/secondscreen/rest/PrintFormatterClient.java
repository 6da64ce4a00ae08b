/*
 * Sends a print job to the /print endpoint and returns the formatted output. Each call builds a
 * fresh Retrofit adapter with an SSL-configured client.
 */
package com.dallevel.secondscreen.rest;

import android.content.Context;

import com.dallevel.secondscreen.util.SslClientBuilder;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class PrintFormatterClient {

    public static final String baseUrl = "https://photos.share-host.example/rest";

    public static PrintOutput formatPrintJob(PrintJob printJob, Context context) {

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(baseUrl)
                .setClient(new OkClient(SslClientBuilder.createClient(context)))
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();

        //Create a new service. RestAdapter does all the work to create the implementation.
        PrintFormatter service = restAdapter.create(PrintFormatter.class);

        // Any exception, whether from the network or from conversion, comes back as null with no
        // retry, so callers must check the result for null.
        try {
            return service.formatPrintJob(printJob);
        } catch (Exception e) {
            return null;
        }
    }
}
