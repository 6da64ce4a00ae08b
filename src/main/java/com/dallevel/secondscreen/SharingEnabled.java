/*
 * Base activity for the sharing screens: subclasses supply the photos through getFilesToShare, and
 * each share button's handler turns them into an intent, an upload or a print. App shares and
 * email start an activity at once on the UI thread. SMS, QR and the pre-KitKat print path first
 * upload each file on a new thread, and they reach the UI only through runOnUiThread, by way of
 * showToast or a dialog. prefs stays null until onCreate has run.
 */
package com.dallevel.secondscreen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.print.PrintHelper;
import android.telephony.SmsManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dallevel.secondscreen.rest.PhotoShareClient;
import com.dallevel.secondscreen.rest.PrintFormatterClient;
import com.dallevel.secondscreen.rest.PrintJob;
import com.dallevel.secondscreen.rest.PrintOutput;
import com.dallevel.secondscreen.util.BitmapUtils;
import com.dallevel.secondscreen.view.ImmersiveAlertBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the screens that share photos: full screen (immersive) and the share buttons' click
 * handlers, each acting on getFilesToShare().
 */
public abstract class SharingEnabled extends Activity {

    /**
     * System bars hidden, coming back only for a moment when the user swipes them in.
     */
    public static final int immersiveFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Default shared preferences, read by subclasses and by the print path, so they must be used
     * only after onCreate.
     */
    protected SharedPreferences prefs;

    /**
     * A text field brings the system bars back with its keyboard; they are hidden again when it
     * loses focus.
     */
    protected final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                startImmersive();
            }
        }
    };

    /**
     * Every handler calls this afresh. shareIntent needs at least one file, and qrClick uses only
     * the first.
     */
    public abstract List<File> getFilesToShare();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    public void startImmersive() {
        getWindow().getDecorView().setSystemUiVisibility(immersiveFlags);
    }

    public void facebookClick(View v) {
        // Setting the package limits the send intent to that one app; shareWith turns a missing
        // app into a toast.
        shareWith("com.facebook.katana");
    }

    public void twitterClick(View v) {
        shareWith("com.twitter.android");
    }

    public void instagramClick(View v) {
        shareWith("com.instagram.android");
    }

    public void emailClick(View v) {
        Intent intent = shareIntent();
        // The mail apps are the ones that take message/rfc822.
        intent.setType("message/rfc822");
        // The chooser lists every mail app instead of starting a default one.
        startActivity(Intent.createChooser(intent, "Send Email"));
    }

    /**
     * Uploads each photo and texts its link to the number typed in.
     */
    public void smsClick(View v) {
        ImmersiveAlertBuilder builder = new ImmersiveAlertBuilder(this);
        builder.setTitle("Text Photos");
        builder.setMessage("Phone Number:");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setOnFocusChangeListener(focusChangeListener);
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trimming makes a field of only spaces count as empty, so it is refused with a
                // toast.
                final String number = input.getEditableText().toString().trim();
                if (number.isEmpty()) {
                    showToast("Please enter a phone number");
                    return;
                }
                // The list is read here on the UI thread, before the worker starts, so the worker
                // loops over a fixed list.
                final List<File> files = getFilesToShare();
                // Files are uploaded one after another off the UI thread, and each link goes out
                // in its own message. A failed upload skips only that file, after upload has shown
                // its toast.
                new Thread() {
                    public void run() {
                        for (File file : files) {
                            String url = upload(file);
                            if (url != null) {
                                // Sent with no service centre address and no sent or delivery
                                // intents, so the result of sending is not reported back.
                                SmsManager.getDefault().sendTextMessage(number, null, url, null, null);
                            }
                        }
                    }
                }.start();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.show();
    }

    /**
     * Uploads the one photo and shows the QR code of its link.
     */
    public void qrClick(View v) {
        // Only the first file is shared this way, even when several are given.
        final File file = getFilesToShare().get(0);
        new Thread() {
            public void run() {
                String url = upload(file);
                if (url == null) {
                    return;
                }
                // The encoding also runs on the background thread; only the views are built inside
                // runOnUiThread.
                final Bitmap qr = PhotoShareClient.encodeUrlAsQR(url);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageView image = new ImageView(SharingEnabled.this);
                        image.setImageBitmap(qr);
                        ImmersiveAlertBuilder builder = new ImmersiveAlertBuilder(SharingEnabled.this);
                        builder.setTitle("Scan to Download");
                        builder.setView(image);
                        builder.setPositiveButton(getString(R.string.ok), null);
                        builder.show();
                    }
                });
            }
        }.start();
    }

    /**
     * SDK 19 and up print through the Android print framework; older ones through the share host's
     * print formatter, for the printer at printerUrl.
     */
    public void printClick(View v) {
        final List<File> files = getFilesToShare();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            PrintHelper printHelper = new PrintHelper(this);
            printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            for (File file : files) {
                // Each photo is decoded downsampled by a power of two but kept at least 1800 by
                // 1200, with one print job per file, all on the UI thread.
                printHelper.printBitmap(file.getName(), BitmapUtils.decodeSampledBitmapFromFile(file, 1800, 1200, true, this));
            }
            // This return keeps the upload path below for SDKs older than 19.
            return;
        }
        new Thread() {
            public void run() {
                for (File file : files) {
                    String url = upload(file);
                    if (url == null) {
                        continue;
                    }
                    // The formatter gets the uploaded link, not the file, together with the
                    // printerUrl preference read for each file.
                    PrintOutput output = PrintFormatterClient.formatPrintJob(new PrintJob(url, prefs.getString("printerUrl", "")), SharingEnabled.this);
                    // Shows one toast for each uploaded file: the formatter's message, or a
                    // failure note when no answer came back.
                    showToast(output == null ? "Printing failed" : output.message);
                }
            }
        }.start();
    }

    /**
     * Uploads the file to the photo share host and returns its link, or tells the user and returns
     * null when the upload fails.
     */
    private String upload(File file) {
        // An empty link is taken as failure, and callers then skip that file.
        String url = new PhotoShareClient().uploadFile(file, this);
        if (url.isEmpty()) {
            // showToast posts to the UI thread, so upload may be called from the worker threads.
            showToast("Upload failed");
            return null;
        }
        return url;
    }

    private void shareWith(String packageName) {
        Intent intent = shareIntent();
        intent.setPackage(packageName);
        try {
            // startActivity throws when no activity in that package takes the intent; the catch
            // turns this into a toast instead of a crash.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast("The app is not installed");
        }
    }

    /**
     * ACTION_SEND of the one photo to share, or ACTION_SEND_MULTIPLE of several.
     */
    private Intent shareIntent() {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : getFilesToShare()) {
            uris.add(Uri.fromFile(file));
        }
        // For example, 3 files give ACTION_SEND_MULTIPLE with a 3-item list, while 1 file goes as
        // a single EXTRA_STREAM Uri. With no files, uris.get(0) throws.
        Intent intent = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        // emailClick replaces this type after the intent is built.
        intent.setType("image/*");
        if (uris.size() > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        return intent;
    }

    protected void showToast(final String text) {
        // Posting through runOnUiThread lets background threads call this method; when called on
        // the UI thread, it runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SharingEnabled.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
