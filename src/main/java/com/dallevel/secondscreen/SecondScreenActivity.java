/*
 * Shows photos from an image adapter in a grid, connects to a photo booth host on the network, and
 * offers a row of sharing buttons for the selected photos. onCreate shows the search progress
 * dialog, then builds the grid, its adapter, its key and selection listeners, and a
 * RemotePhotoClient. connect, connectToIp and enterManually resolve a typed address on a
 * background thread and pass it to that client's init. refreshPhotos may be called from any
 * thread; it hides the search dialog and reloads the grid and header texts on the UI thread, and
 * onResume does the same reload. When setItemsAreSelected shows the button row,
 * updateButtonVisibility decides which share buttons it holds; getFilesToShare gives the adapter's
 * selected files to the inherited sharing code.
 */
package com.dallevel.secondscreen;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevel.secondscreen.adapter.ImageAdapter;
import com.dallevel.secondscreen.util.RemotePhotoClient;
import com.dallevel.secondscreen.view.ImmersiveAlertBuilder;
import com.dallevel.secondscreen.view.ImmersiveProgressDialog;

import java.io.File;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * SecondScreenActivity: Activity that shows all the photo thumbnails, connects to an
 * SLR booth app on the network, and lets selected photos be shared, printed and emailed.
 */

public class SecondScreenActivity extends SharingEnabled {
    private GridView gridview;
    private LinearLayout photoButtonLayout;
    private FloatingActionButton printButton;
    private FloatingActionButton facebookButton;
    private FloatingActionButton emailButton;
    private TextView albumName;
    private TextView numPhotos;
    private TextView albumDate;
    /**
     * Created once in onCreate; both manual connection paths hand their resolved address to its
     * init.
     */
    private RemotePhotoClient downloader;

    private FloatingActionButton twitterButton;
    private FloatingActionButton qrButton;
    private FloatingActionButton instagramButton;
    private FloatingActionButton smsButton;

    SharedPreferences sharedPrefs;
    private ImageAdapter adapter;
    /**
     * Position of the grid item highlighted by key or focus navigation, which the Select, Enter
     * and A keys open in the gallery. It becomes -1 when onNothingSelected fires.
     */
    private int selectedItemIndex = 0;
    /**
     * The search dialog. createDialog replaces it, refreshPhotos hides it and onDestroy dismisses
     * it.
     */
    ProgressDialog dialog;
    /**
     * Shown by showSpinner and hidden again by setSpinnerStatus once the count reaches the total.
     */
    ProgressBar spinner;

    /**
     * Lets the anonymous listeners below refer to the activity, since a bare this inside them
     * means the listener itself.
     */
    private final SecondScreenActivity activity = this;



    /**
     * The button set is recomputed only when the row becomes visible. A hidden row keeps its
     * previous buttons until it is shown again.
     */
    public void setItemsAreSelected(boolean visible){
        this.photoButtonLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if(photoButtonLayout.getVisibility() == View.VISIBLE){
            this.updateButtonVisibility();
        }
    }

    /**
     * Takes a snapshot of the row's current children before any add or remove, so that each
     * contains check below reflects the row as it was on entry.
     */
    private Set<View> getChildren(LinearLayout layout){
        Set<View> children = new HashSet<>();
        for(int i=0; i < layout.getChildCount(); i++){
            children.add(layout.getChildAt(i));
        }
        return children;
    }

    /**
     * Each block follows one pattern: when the button is allowed, add it to the row if it is not
     * yet a child and make it visible; otherwise remove it and set it invisible. Removing a
     * button, rather than only hiding it, frees its space in the LinearLayout so that the
     * remaining buttons close up. A re-added button goes to the end of the row.
     */
    private void updateButtonVisibility(){
        final Set<View> children = getChildren(photoButtonLayout);
        // With two or more selected files this is true, which hides the QR, Twitter and Instagram
        // buttons. The Facebook, print, email and SMS buttons do not depend on it.
        final boolean multipleSelected = adapter.getSelectedFiles().size() > 1;

        //FACEBOOK
        if(prefs.getBoolean("allowFacebookInGallery", true)){
            if(!children.contains(facebookButton)){
                photoButtonLayout.addView(facebookButton);
            }
            facebookButton.setVisibility(View.VISIBLE);
        } else {
            if(children.contains(facebookButton)) {
                photoButtonLayout.removeView(facebookButton);
            }
            this.facebookButton.setVisibility(View.INVISIBLE);
        }

        //QR CODE
        if(prefs.getBoolean("allowQRInGallery", true) && !multipleSelected){
            if(!children.contains(qrButton)){
                photoButtonLayout.addView(qrButton);
            }
            qrButton.setVisibility(View.VISIBLE);
        } else {
            if(children.contains(qrButton)) {
                photoButtonLayout.removeView(qrButton);
            }
            this.qrButton.setVisibility(View.INVISIBLE);
        }

        //TWITTER
        if(prefs.contains("twitter_token") && prefs.getBoolean("allowTwitterInGallery", true) && !multipleSelected){
            if(!children.contains(twitterButton)){
                photoButtonLayout.addView(twitterButton);
            }
            twitterButton.setVisibility(View.VISIBLE);
        } else {
            if(children.contains(twitterButton)){
                photoButtonLayout.removeView(twitterButton);
            }
            twitterButton.setVisibility(View.INVISIBLE);
        }

        //PRINTING
        if((Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && !prefs.contains("printerUrl")) || !prefs.getBoolean("allowPrintInGallery", true)){
            if(children.contains(printButton)){
                photoButtonLayout.removeView(printButton);
            }
            this.printButton.setVisibility(View.INVISIBLE);
        } else {
            if(!children.contains(printButton)){
                photoButtonLayout.addView(printButton);
            }
            printButton.setVisibility(View.VISIBLE);
        }

        //EMAIL
        if(!prefs.contains("emailUser") || !prefs.getBoolean("allowEmailInGallery", true)){
            if(children.contains(emailButton)){
                photoButtonLayout.removeView(emailButton);
            }
            emailButton.setVisibility(View.INVISIBLE);
        } else {
            if(!children.contains(emailButton)){
                photoButtonLayout.addView(emailButton);
            }
            emailButton.setVisibility(View.VISIBLE);
        }

        //Instagram
        PackageManager pm = this.getPackageManager();
        // getLaunchIntentForPackage returns null when the package has no launchable activity, for
        // example when it is not installed, and the button is then removed.
        if(pm.getLaunchIntentForPackage("com.instagram.android") == null || !prefs.getBoolean("allowInstagramInGallery", true) || multipleSelected){
            if(children.contains(instagramButton)){
                photoButtonLayout.removeView(instagramButton);
            }
            instagramButton.setVisibility(View.INVISIBLE);
        } else {
            if(!children.contains(instagramButton)) {
                photoButtonLayout.addView(instagramButton);
            }
            instagramButton.setVisibility(View.VISIBLE);
        }

        //SMS
        if(!prefs.getBoolean("allowSmsInGallery", true)){
            if(children.contains(smsButton)) {
                photoButtonLayout.removeView(smsButton);
            }
            smsButton.setVisibility(View.INVISIBLE);
        } else {
            if(!children.contains(smsButton)){
                photoButtonLayout.addView(smsButton);
            }
            smsButton.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_second_screen);

        //Create the search dialog
        createDialog();

        gridview = findViewById(R.id.gridview);
        this.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // sharedPrefs must be assigned before this line, because the adapter is built with it.
        adapter = new ImageAdapter(this, this.sharedPrefs);
        gridview.setAdapter(adapter);

        albumName = findViewById(R.id.album_text);
        numPhotos = findViewById(R.id.photo_count_text);
        albumDate = findViewById(R.id.date_text);

        spinner = findViewById(R.id.spinner);

        // A tap opens GalleryActivity at the tapped position through the "index" extra.
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent myIntent = new Intent(activity, GalleryActivity.class);
                myIntent.putExtra("index", position);
                startActivity(myIntent);
            }
        });
        this.photoButtonLayout = findViewById(R.id.photoButtonLayout);
        // The button row stays hidden until setItemsAreSelected(true) is called.
        photoButtonLayout.setVisibility(View.INVISIBLE);

        //Request storage and network permissions
        requestPermissions();

        downloader = new RemotePhotoClient(this);

        //Select/Enter/A opens the gallery, Space/X toggles the selected item's checkbox
        gridview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // For these keys the gallery opens only on key release. The matching key-down
                // falls through to return false, so the grid still sees it.
                if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_BUTTON_SELECT || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER || keyEvent.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A) {
                    if(keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        Intent myIntent = new Intent(activity, GalleryActivity.class);
                        myIntent.putExtra("index", selectedItemIndex);
                        activity.startActivity(myIntent);
                        return true;
                    }
                }
                else if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_SPACE || keyEvent.getKeyCode() == KeyEvent.KEYCODE_BUTTON_X){
                    // Space and X are consumed on both down and up, so the grid's own handling
                    // never acts on them. The checkbox toggles on release, and only when a grid
                    // item is currently selected.
                    if(keyEvent.getAction() == KeyEvent.ACTION_UP){
                        if(gridview.getSelectedView() != null) {
                            CheckBox checkBox = gridview.getSelectedView().findViewById(R.id.checkbox);
                            if (checkBox != null) {
                                checkBox.setChecked(!checkBox.isChecked());
                            }
                        }
                        return true;
                    }
                    if(keyEvent.getAction() == KeyEvent.ACTION_DOWN){
                        return true;
                    }
                }
                return false;
            }
        });

        // The item that gains selection is dimmed to half alpha and the previous one is restored.
        // For example, moving from item 3 to item 4 sets item 3 back to 1.0, dims item 4 and
        // stores index 4.
        gridview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private View lastView;

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                if(lastView != null) {
                    lastView.setAlpha(1.0f);
                }
                v.setAlpha(0.5f);
                lastView = v;
                selectedItemIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if(lastView != null){
                    lastView.setAlpha(1.0f);
                }
                lastView = null;
                selectedItemIndex = -1;
            }
        });

        // The buttons must be looked up before updateButtonVisibility first runs, because it adds
        // and removes these references.
        facebookButton = findViewById(R.id.fbButton);
        printButton = findViewById(R.id.printButton);
        twitterButton = findViewById(R.id.twitterButton);
        emailButton = findViewById(R.id.emailButton);
        qrButton = findViewById(R.id.qrButton);
        instagramButton = findViewById(R.id.instagramButton);
        photoButtonLayout = findViewById(R.id.photoButtonLayout);
        smsButton = findViewById(R.id.smsButton);
    }

    /**
     * Cancel only closes the dialog; OK passes the raw text to connectToIp.
     */
    public void connect(View v){
        ImmersiveAlertBuilder builder = new ImmersiveAlertBuilder(this);
        builder.setTitle("Connect Manually");
        builder.setMessage("Enter IP Address to connect to:");

        final EditText input = new EditText(this);
        input.setOnFocusChangeListener(focusChangeListener);
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                connectToIp(input.getEditableText().toString());
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }

    public void connectToIp(final String ip) {

        // Accepts an IP literal or a host name, looked up off the UI thread. A name that cannot be
        // resolved, or a failing init, is told to the user.
        new Thread(){
            public void run() {
                try {
                    InetAddress address = InetAddress.getByName(ip);
                    downloader.init(address);
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("Could not connect to " + ip);
                }
            }
        }.start();
    }

    /**
     * Each call shows a new dialog at once, so the cancel paths of clearClick and enterManually
     * bring the search dialog back.
     */
    public void createDialog(){
        // The hidden dialog it replaces is dismissed, so that its window is not leaked.
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        this.dialog = new ImmersiveProgressDialog(SecondScreenActivity.this);
        dialog.setTitle("Searching for SLR Booth Pro App");
        dialog.setMessage("Please wait while searching for an SLR Booth Pro App to connect to...");
        // The negative button is labelled Enter IP and opens enterManually in place of the search
        // dialog.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Enter IP", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                enterManually();
            }
        });
        dialog.show();
    }

    /**
     * OK deletes the cached files on a background thread and then refreshes. Cancel reopens the
     * search dialog through createDialog.
     */
    public void clearClick(View v){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Clear Files?");
        builder.setMessage("Do you want to clear all downloaded files?");
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    new Thread(){
                        public void run() {
                            File mediaStorageDir = new File(Environment
                                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DalleVelCache");

                            // Only the entries directly inside the cache folder are deleted; the
                            // folder itself stays.
                            if(mediaStorageDir.exists()){
                                for(File f : mediaStorageDir.listFiles()){
                                    f.delete();
                                }
                            }

                            // Called from the background thread; refreshPhotos posts its view work
                            // to the UI thread.
                            refreshPhotos();
                        }
                    }.start();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                createDialog();
            }
        });

        builder.show();
    }

    public void showSpinner(){
        this.spinner.setVisibility(View.VISIBLE);
    }

    /**
     * For example, num 3 and total 10 shows the bar at 3 of 10, and num 10 with total 10 hides it.
     */
    public void setSpinnerStatus(int num, int total) {
        spinner.setIndeterminate(false);
        spinner.setProgress(num);
        spinner.setMax(total);
        if(num == total){
            spinner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Unlike connect, a failed lookup or a failed init here brings the search dialog back. On
     * success, this code leaves the search dialog for refreshPhotos to hide.
     */
    public void enterManually(){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Manually Connect to SLR Booth Pro app");
        builder.setMessage("IP Address:");

        final EditText input = new EditText(this);
        input.setRawInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String text = input.getEditableText().toString();
                // Looked up off the UI thread; on failure the search dialog comes back.
                new Thread(){
                    public void run() {
                        try {
                            InetAddress addr = InetAddress.getByName(text);

                            downloader.init(addr);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // createDialog builds and shows views, so it is posted to the UI
                            // thread from the worker.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    createDialog();
                                }
                            });
                        }
                    }
                }.start();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                createDialog();
            }
        });

        builder.show();
    }

    /**
     * The whole list is requested, with request code 1, only when write storage is not yet
     * granted. If that permission is already held, nothing is asked.
     */
    public void requestPermissions(){
        //request storage, network, wifi multicast and SMS permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String [] {Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                    Manifest.permission.SEND_SMS},1);
        }
    }

    /**
     * May be called from a background thread. The reload and the view updates run on the UI
     * thread. Hiding keeps the search dialog for later show calls.
     */
    public void refreshPhotos() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.hide();

                // The adapter is reloaded before notifyDataSetChanged, so the grid redraws from
                // the new data.
                adapter.init();
                adapter.notifyDataSetChanged();

                albumName.setText(sharedPrefs.getString("albumName", "SLR Booth"));
                numPhotos.setText(adapter.getCount() + " Photos");
                albumDate.setText(adapter.getEarliestDate());

                // Warns when the grid's adapter reports no items.
                if (gridview.getAdapter().getCount() == 0) {
                    Toast.makeText(activity, "No Images Found", Toast.LENGTH_SHORT).show();
                }

                // Header texts are set again by photo count. With 0 photos the header reads "0
                // Photos" and the date is cleared; otherwise the date shows the adapter's earliest
                // date.
                if(adapter.getCount() > 0){
                    albumName.setText(sharedPrefs.getString("albumName", "SLR Booth"));
                    numPhotos.setText(adapter.getCount() + " Photos");
                    albumDate.setText(adapter.getEarliestDate());
                } else {
                    albumName.setText(sharedPrefs.getString("albumName", "SLR Booth"));
                    numPhotos.setText(adapter.getCount() + " Photos");
                    albumDate.setText("");
                }
            }
        });
    }

    public void back(View v){
        this.finish();
    }

    /**
     * Immersive mode is reapplied and the grid and its texts reloaded each time the activity
     * returns, e.g. after GalleryActivity closes.
     */
    @Override
    public void onResume(){
        super.onResume();
        startImmersive();
        this.adapter.init();
        adapter.notifyDataSetChanged();
        albumName.setText(sharedPrefs.getString("albumName", "SLR Booth"));
        numPhotos.setText(adapter.getCount() + " Photos");
        // With an empty adapter the date text is set to an empty string instead of asking the
        // adapter for a date.
        albumDate.setText(adapter.getCount() > 0 ? adapter.getEarliestDate() : "");
    }

    @Override
    public void onDestroy() {
        // Dismissed before super.onDestroy so the dialog window does not outlive the activity.
        // createDialog in onCreate means dialog is set by this point.
        dialog.dismiss();
        super.onDestroy();
    }

    /**
     * The share actions work on whatever list the adapter reports as selected, returned as is.
     */
    @Override
    public List<File> getFilesToShare() {
        return adapter.getSelectedFiles();
    }
}
