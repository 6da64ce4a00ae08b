/*
 * Each call returns a new OkHttpClient whose only connection spec is MODERN_TLS, so it makes no
 * cleartext connections.
 */
package com.dallevel.secondscreen.util;

import android.content.Context;

import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.OkHttpClient;

import java.util.Collections;

/**
 * Builds the OkHttpClient for the photo share host: TLS only, checked against the platform's
 * trusted certificates.
 */
public class SslClientBuilder {

    public static OkHttpClient createClient(Context context) {
        OkHttpClient client = new OkHttpClient();
        client.setConnectionSpecs(Collections.singletonList(ConnectionSpec.MODERN_TLS));
        return client;
    }
}
