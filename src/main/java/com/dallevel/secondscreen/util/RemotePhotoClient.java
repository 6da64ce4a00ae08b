/*
 * A daemon thread listens for UDP datagrams and treats each sender as a booth; every new sender
 * starts a sync on its own thread. sync copies the booth's settings into the default shared
 * preferences, lists its photos, and downloads those whose names are absent from the picture
 * cache. It reports progress to SecondScreenActivity on the UI thread and ends by calling
 * refreshPhotos. Only the existence of a file is checked, so a name already in the cache is never
 * fetched again.
 */
package com.dallevel.secondscreen.util;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dallevel.secondscreen.SecondScreenActivity;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Link to the SLR Booth Pro app. The booth announces itself with a UDP datagram to searchPort;
 * over HTTP on port it answers GET /settings (a JSON object), GET /photos (a JSON array of file
 * names) and GET /photos/name (the file).
 */
public class RemotePhotoClient {
    public static final int searchPort = 47113;
    public static final int port = 47114;

    /**
     * Serves as the Context for the preferences, and every UI update goes through its
     * runOnUiThread.
     */
    private final SecondScreenActivity activity;

    /**
     * Starts listening for the booth's announcement and connects to each booth the first time it
     * is heard.
     */
    public RemotePhotoClient(SecondScreenActivity activity) {
        this.activity = activity;
        Thread search = new Thread() {
            public void run() {
                try {
                    // Created unbound so address reuse can be switched on before binding, which
                    // lets another socket share searchPort.
                    DatagramSocket socket = new DatagramSocket(null);
                    socket.setReuseAddress(true);
                    socket.bind(new InetSocketAddress(searchPort));
                    // One packet is reused for every receive; its content is never read, only the
                    // sender's address.
                    DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                    InetAddress booth = null;
                    while (true) {
                        socket.receive(packet);
                        // Only the last sender is remembered: a repeat from it is ignored, but
                        // senders A, B, A trigger three syncs.
                        if (!packet.getAddress().equals(booth)) {
                            booth = packet.getAddress();
                            init(booth);
                        }
                    }
                } catch (IOException e) {
                    // Any socket error ends the loop, and this thread then exits.
                    Log.e("RemotePhotoClient", "Search failed", e);
                }
            }
        };
        // A daemon thread, so its blocking receive does not keep the process alive.
        search.setDaemon(true);
        search.start();
    }

    /**
     * Takes the booth's settings and downloads the photos the cache lacks, on a background thread.
     */
    public void init(final InetAddress address) {
        new Thread() {
            public void run() {
                try {
                    // The base is the booth's host address and port; each request adds its own
                    // path.
                    sync("http://" + address.getHostAddress() + ":" + port);
                } catch (Exception e) {
                    Log.e("RemotePhotoClient", "Sync with " + address + " failed", e);
                }
            }
        }.start();
    }

    private void sync(String booth) throws IOException {
        Gson gson = new Gson();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        JsonObject settings = get(gson, new URL(booth + "/settings"), JsonObject.class);
        for (Map.Entry<String, JsonElement> setting : settings.entrySet()) {
            // Every value must be a JSON primitive; an object or array throws and stops the sync
            // before commit.
            JsonPrimitive value = setting.getValue().getAsJsonPrimitive();
            if (value.isBoolean()) {
                editor.putBoolean(setting.getKey(), value.getAsBoolean());
            } else if (value.isNumber()) {
                // Numbers are stored with putInt, so readers must fetch them with getInt.
                editor.putInt(setting.getKey(), value.getAsInt());
            } else {
                editor.putString(setting.getKey(), value.getAsString());
            }
        }
        // The settings are written before the photo list is requested, on this background thread.
        editor.commit();

        String[] names = get(gson, new URL(booth + "/photos"), String[].class);
        File cache = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DalleVelCache");
        cache.mkdirs();
        final List<String> missing = new ArrayList<>();
        for (String name : names) {
            if (!new File(cache, name).exists()) {
                missing.add(name);
            }
        }
        // The spinner is shown only when at least one file will be downloaded.
        if (!missing.isEmpty()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showSpinner();
                }
            });
        }
        for (int i = 0; i < missing.size(); i++) {
            // URLEncoder turns a space into +, which is literal in a path, so + is replaced: "my
            // photo.jpg" becomes my%20photo.jpg.
            download(new URL(booth + "/photos/" + URLEncoder.encode(missing.get(i), "UTF-8").replace("+", "%20")), new File(cache, missing.get(i)));
            // A final copy of the count, which the Runnable can capture; after the 2nd of 5 files
            // it posts 2 and 5.
            final int done = i + 1;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.setSpinnerStatus(done, missing.size());
                }
            });
        }
        // Called even when nothing was missing, and called from this background thread.
        activity.refreshPhotos();
    }

    /**
     * The booth's JSON answer at url, read as type; the connection is closed after.
     */
    private static <T> T get(Gson gson, URL url, Class<T> type) throws IOException {
        // The finally closes the reader, and with it the stream, even when parsing throws.
        Reader reader = new InputStreamReader(url.openStream(), "UTF-8");
        try {
            return gson.fromJson(reader, type);
        } finally {
            reader.close();
        }
    }

    private static void download(URL url, File file) throws IOException {
        InputStream in = url.openStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
