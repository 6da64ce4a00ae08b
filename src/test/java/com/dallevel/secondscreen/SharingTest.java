/*
 * Tests of the share actions on the main screen: sending to another app, email, SMS and QR links
 * to uploaded photos, printing through the platform framework, the print path below SDK 19, and an
 * upload with no host running. Before each test a host is started on port 443 with a keystore
 * file, and the email and printer preferences are set; after each test the host is stopped. Tests
 * tick photos through selected, click a button in the share row, then read the started intent, the
 * sent SMS, the QR bitmap in the dialog, the print calls or the toast. Upload links are fetched
 * back with ImageIO to check they serve the 64-pixel-wide photo.
 */
package com.dallevel.secondscreen;

import static com.dallevel.secondscreen.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.print.IPrintManager;
import android.print.PrintManager;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.dallevel.secondscreen.rest.PhotoShareClient;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import standin.ShareHostStandIn;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * Serves the uploads for a single test; it is made fresh in startShareHost and stopped in
     * stopShareHost.
     */
    private ShareHostStandIn shareHost;

    @Before
    public void startShareHost() throws Exception {
        // Started inside Robolectric's sandbox, where its SSLContext is the one the app gets too.
        shareHost = new ShareHostStandIn("target/share-host.jks", 443);
        // The email account and the printer URL are read by the email and print paths;
        // printBelowSdk19TellsTheFormattersAnswer expects this printer URL in its toast.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("emailUser", "booth@example.com").putString("printerUrl", "ipp://printer").commit();
    }

    @After
    public void stopShareHost() {
        shareHost.stop();
    }

    /** The main screen with the first n of two cached photos ticked. */
    private SecondScreenActivity selected(int n) throws Exception {
        // Both photos are rewritten on every call, so calling this twice in one test starts a
        // second activity over the same two files.
        photo(new File(cache(), "a.jpg"), 0xFF0000);
        photo(new File(cache(), "b.jpg"), 0x00FF00);
        SecondScreenActivity activity = start();
        GridView grid = laidOutGrid(activity);
        // Only two cells exist, so an n above 2 would reach a missing child and fail on null.
        for (int i = 0; i < n; i++) {
            ((CheckBox) grid.getChildAt(i).findViewById(R.id.checkbox)).setChecked(true);
        }
        return activity;
    }

    @Test
    public void shareSendsPhotosToTheApp() throws Exception {
        SecondScreenActivity activity = selected(1);
        // One photo goes out as a single ACTION_SEND aimed at one package, with the file's URI as
        // the stream.
        activity.findViewById(R.id.fbButton).performClick();
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("com.facebook.katana", intent.getPackage());
        assertEquals(Uri.fromFile(new File(cache(), "a.jpg")), intent.getParcelableExtra(Intent.EXTRA_STREAM));

        activity = selected(2);
        // For email the started intent carries the real send intent in EXTRA_INTENT, and with two
        // photos that is ACTION_SEND_MULTIPLE with both streams.
        activity.findViewById(R.id.emailButton).performClick();
        intent = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
        assertEquals(2, intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void smsTextsTheLinksOfTheUploads() throws Exception {
        final SecondScreenActivity activity = selected(1);
        activity.findViewById(R.id.smsButton).performClick();
        // The SMS dialog's view is the field that takes the phone number.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) Shadows.shadowOf(dialog).getView()).setText("5551234");
        // The text is sent only after the background upload, so the shadow SMS manager is polled
        // until it records a message.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final ShadowSmsManager sms = Shadows.shadowOf(android.telephony.SmsManager.getDefault());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sms.getLastSentTextMessageParams() != null;
            }
        });
        assertEquals("5551234", sms.getLastSentTextMessageParams().getDestinationAddress());
        String link = sms.getLastSentTextMessageParams().getText();
        // The message text is the uploads' link, under the client's base URL with a key parameter;
        // the link is also the failure message.
        assertTrue(link, link.startsWith(PhotoShareClient.baseUrl + "/multipart?key="));
        // Fetching the link from the host has to return the uploaded photo, 64 pixels wide.
        assertEquals(64, ImageIO.read(new URL(link)).getWidth());
    }

    @Test
    public void smsRefusesAnEmptyNumber() throws Exception {
        SecondScreenActivity activity = selected(1);
        // Confirming with the number left empty shows a toast, and the toast appears once the main
        // looper runs.
        activity.findViewById(R.id.smsButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Please enter a phone number", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qrShowsTheCodeOfTheUploadsLink() throws Exception {
        SecondScreenActivity activity = selected(1);
        // A progress dialog is shown while uploading, so waiting until the latest dialog is no
        // longer one means the QR dialog is up.
        activity.findViewById(R.id.qrButton).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            }
        });
        ImageView view = (ImageView) Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        Bitmap qr = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Copies the bitmap's ARGB pixels row by row, with the width as the stride, into the array
        // ZXing's luminance source reads.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // Read as the plain code it is: without PURE_BARCODE, ZXing misses a few perfect codes.
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
        assertTrue(link, link.startsWith(PhotoShareClient.baseUrl + "/multipart?key="));
        assertEquals(64, ImageIO.read(new URL(link)).getWidth());
    }

    @Test
    public void printHandsTheJobToThePrintFramework() throws Exception {
        SecondScreenActivity activity = selected(1);
        final List<String> jobs = new ArrayList<>();
        // Collects the job names that reach the print service.
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        // Under Robolectric the print manager has neither the activity nor a print service.
        ReflectionHelpers.setField(printManager, "mContext", activity);
        // A dynamic proxy answers every call on the print service interface with null. For calls
        // named print it keeps the first argument, the job name.
        ReflectionHelpers.setField(printManager, "mService", Proxy.newProxyInstance(IPrintManager.class.getClassLoader(),
                new Class<?>[]{IPrintManager.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("print")) {
                            jobs.add((String) args[0]);
                        }
                        return null;
                    }
                }));
        activity.findViewById(R.id.printButton).performClick();
        // The single job is named after the one ticked file.
        assertEquals(Collections.singletonList("a.jpg"), jobs);
    }

    @Test
    public void printBelowSdk19TellsTheFormattersAnswer() throws Exception {
        SecondScreenActivity activity = selected(1);
        // Lowering SDK_INT sends printing down the path for older versions, which reports its
        // result in a toast.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR2);
        try {
            activity.findViewById(R.id.printButton).performClick();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowToast.getTextOfLatestToast() != null;
                }
            });
        } finally {
            // Set back in finally, so a timeout in waitFor does not leave the lowered level in
            // place.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        // The toast reports a byte count and the printer URL set in startShareHost.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("Sent \\d+ bytes to ipp://printer"));
    }

    @Test
    public void uploadWhileTheHostIsDownAnswersEmpty() throws Exception {
        // With the host stopped the upload cannot connect, and the client answers with an empty
        // string instead of throwing.
        shareHost.stop();
        File photo = photo(new File(cache(), "a.jpg"), 0xFF0000);
        assertEquals("", new PhotoShareClient().uploadFile(photo, RuntimeEnvironment.getApplication()));
    }
}
