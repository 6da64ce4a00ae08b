/*
 * Uploads an image file to the share host and builds QR codes for share URLs. uploadFile waits for
 * the file to exist, downscales it and encodes it as JPEG, then posts the bytes through its own
 * Retrofit adapter with an SSL client, trying twice at most. It returns "" when the file never
 * appears, and also when both upload attempts fail. The static helpers turn a folder key into a
 * multipart URL and render that URL as a QR bitmap.
 */
package com.dallevel.secondscreen.rest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import com.dallevel.secondscreen.util.BitmapUtils;
import com.dallevel.secondscreen.util.SslClientBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import net.glxn.qrgen.android.QRCode;
import net.glxn.qrgen.core.image.ImageType;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.mime.TypedByteArray;

public class PhotoShareClient {

    public static final String baseUrl = "https://photos.share-host.example/rest";
    public static RestAdapter restAdapter = new RestAdapter.Builder()
            .setEndpoint(baseUrl)
            .setLogLevel(RestAdapter.LogLevel.BASIC)
            .build();

    //Create a new service. RestAdapter does all the work to create the implementation.
    PhotoShareService service = restAdapter.create(PhotoShareService.class);

    public String uploadFile(File file, Context context) {

        //Wait up to ten seconds for the file to appear.
        int count=0;
        String url = "";
        // Polls once a second for up to ten tries, so the wait is about ten seconds at most. An
        // interrupt during sleep is swallowed and polling goes on.
        while (count < 10 && !file.exists()) {
            count++;
            try {
               Thread.sleep(1000L);
            } catch (Exception e) {

            }
        }

        // If the file is still missing after polling, the empty string tells the caller that
        // nothing was uploaded.
        if (!file.exists()){
            return "";
        }

        // Decodes a sampled copy bounded by 1800x1200 rather than the full image.
        Bitmap scaled = BitmapUtils.decodeSampledBitmapFromFile(file, 1800, 1200, true, context);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Re-encodes the image as JPEG at quality 85; the bytes are read out of the stream below.
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, stream);

        //release memory and stream
        scaled.recycle();
        try {
            stream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] byteArray = stream.toByteArray();

        // Builds a separate adapter for each upload so the request goes through the client from
        // SslClientBuilder.
        RestAdapter uploadAdapter = new RestAdapter.Builder()
                .setEndpoint(baseUrl)
                .setClient(new OkClient(SslClientBuilder.createClient(context)))
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build();
        PhotoShareService uploadService = uploadAdapter.create(PhotoShareService.class);

        //One retry on failure.
        try {
            // Any exception on the first attempt triggers exactly one more. If that also fails,
            // url keeps its initial "".
            url = uploadService.getUrlForFile(new TypedByteArray("image/jpeg", byteArray));
        } catch(Exception e) {
            e.printStackTrace();
            try {
                url = uploadService.getUrlForFile(new TypedByteArray("image/jpeg", byteArray));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return url;
    }

    public static Bitmap generateQR(String folderName) {
        return encodeUrlAsQR(createUrl(folderName));
    }

    public static Bitmap encodeUrlAsQR(String url)
    {
        // Renders a 600x600 PNG QR code in memory, then decodes those bytes back into a Bitmap.
        ByteArrayOutputStream stream = QRCode.from(url).withSize(600, 600).to(ImageType.PNG).stream();
        byte[] bytes = stream.toByteArray();

        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @NonNull
    public static String createUrl(String folder) {

        // For folder "abc", the result is baseUrl followed by "/multipart?key=abc".
        return baseUrl + "/multipart?key=" + folder;
    }
}
