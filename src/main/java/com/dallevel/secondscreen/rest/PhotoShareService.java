/*
 * Retrofit interface that posts one multipart part named "file" to /multipart and returns the
 * response as a String.
 */
package com.dallevel.secondscreen.rest;

import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedInput;

public interface PhotoShareService {

    @Multipart
    @POST("/multipart")
    String getUrlForFile(@Part("file") TypedInput file);

}
