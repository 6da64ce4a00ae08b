/*
 * Lists the files in the external Pictures/DalleVelCache folder, sorted by path, and serves each
 * one to a ViewPager as an ImageView that Picasso loads at a size that fits the full screen and
 * keeps its aspect ratio. The list built by init is the state that every other method indexes by
 * position, so getCount, instantiateItem, the path, Uri and name getters, getCurrentBitmap and
 * deleteItemAt all see the same order. getCurrentBitmap decodes a Bitmap apart from the pager. CR2
 * and NEF files go through a JPEG that BitmapUtils pulls from their bytes, and other files go
 * through BitmapUtils.decodeSampledBitmapFromFile, capped by the screen size and maxSize.
 */
package com.dallevel.secondscreen.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dallevel.secondscreen.R;
import com.dallevel.secondscreen.util.BitmapUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Pager over every file in the Pictures/DalleVelCache folder. Each page is an ImageView filled by
 * Picasso and sized to fit the screen.
 */
public class FileImagePagerAdapter extends PagerAdapter {
    SharedPreferences prefs;
    private List<File> images;
    private Bitmap currentImage;
    private Bitmap nextImage;
    private Bitmap previousImage;
    private View view;

    private int previousPosition = 0;
    /**
     * Upper bound in pixels for either side of a bitmap decoded by loadBitmap; Math.min combines
     * it with the screen size, and setMaxSize changes it for later loads only.
     */
    private int maxSize = 2048;

    public FileImagePagerAdapter(SharedPreferences prefs, View view) {
        this.view = view;
        this.prefs = prefs;
        init();
    }

    /**
     * Rebuilds the list from scratch on each call. listFiles gives null when the folder cannot be
     * listed, which becomes an empty list, and sorting File objects orders them by pathname, so
     * within one folder by file name.
     */
    public void init() {
        File file = getAlbumStorageDir("DalleVelCache");
        images = new ArrayList<>();
        File[] files = file.listFiles();
        if (files == null) {
            files = new File[0];
        }

        images.addAll(Arrays.asList(files));
        Collections.sort(images);
    }

    public void deleteItemAt(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list, and the entry leaves
        // the list whatever the later delete returns.
        File toRemove = images.remove(position);
        toRemove.delete();
    }

    /**
     * Any exception while reading or decoding is printed and turned into a null return, so an
     * unreadable file gives null rather than a throw.
     */
    private Bitmap loadBitmap(File file, boolean shouldDownsample, View v) {
        try {
            byte[] imageData = null;
            if (file.getName().toLowerCase().endsWith("cr2")) {
                byte[] raw = readFile(file);
                imageData = BitmapUtils.extractJpegFromCR2(raw);
            } else if (file.getName().toLowerCase().endsWith("nef")) {
                byte[] raw = readFile(file);
                imageData = BitmapUtils.extractJpegFromNEF(raw);
            }
            if (imageData != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only pass into o fills outWidth and outHeight without allocating
                // pixels, which calculateInSampleSize needs to pick the sample size.
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(imageData, 0, imageData.length, o);

                if (shouldDownsample) {
                    final DisplayMetrics displayMetrics = v.getResources().getDisplayMetrics();
                    // The cap is the smaller of maxSize (2048 unless set) and the screen size. A
                    // 2560x1600 screen gives 2048x1600, and a 1920x1200 screen gives 1920x1200.
                    final int maxWidth = Math.min(maxSize, displayMetrics.widthPixels);
                    final int maxHeight = Math.min(maxSize, displayMetrics.heightPixels);

                    options.inSampleSize = BitmapUtils.calculateInSampleSize(o, maxWidth, maxHeight);
                    // RGB_565 stores 2 bytes per pixel instead of 4, which halves memory in the
                    // downsampled case.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inPreferQualityOverSpeed = false;
                }
                // When shouldDownsample is false, options keeps its defaults, so the embedded JPEG
                // is decoded at full size.
                return BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
            } else {
                // Files that are neither CR2 nor NEF are always capped to the screen size and
                // maxSize, whatever shouldDownsample says.
                final DisplayMetrics displayMetrics = v.getResources().getDisplayMetrics();
                final int maxWidth = Math.min(maxSize, displayMetrics.widthPixels);
                final int maxHeight = Math.min(maxSize, displayMetrics.heightPixels);

                return BitmapUtils.decodeSampledBitmapFromFile(file, maxWidth, maxHeight, true, this.view.getContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Bitmap getCurrentBitmap(int position) {
        // Passing false means CR2 and NEF files come back at full resolution while other formats
        // are still capped.
        return loadBitmap(images.get(position), false, view);
    }

    /**
     * Returns the contents of the file in a byte array.
     */
    public byte[] readFile(File file) throws IOException {
        // Open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            // Get and check length
            long longlength = f.length();
            // The cast catches lengths past Integer.MAX_VALUE: a 3 GB length wraps to a negative
            // int, differs from the long, and raises the exception.
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            // Read file and return data
            byte[] data = new byte[length];
            // readFully throws EOFException if the file holds fewer bytes than its reported length
            // when it is read.
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }

    public Uri getCurrentFile(int position) {
        return Uri.fromFile(images.get(position));
    }

    public String getCurrentFilePath(int position) {
        return images.get(position).getAbsolutePath();
    }

    public String getCurrentFilename(int position) {
        return images.get(position).getName();
    }

    /**
     * mkdirs returns false when the folder already exists as well as when creation fails, so the
     * log line also appears for an existing folder; the File is returned in both cases.
     */
    public File getAlbumStorageDir(String albumName) {
        // Get the directory for the user's public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        if (!file.mkdirs()) {
            Log.e("TabletSessionFragment", "Directory not created");
        }
        return file;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        container.requestLayout();
        ImageView imageView = new ImageView(container.getContext());
        imageView.setPadding(15, 15, 15, 15);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Only the header is read here; outWidth and outHeight drive the fit below, and Picasso
        // does the real decode.
        BitmapFactory.decodeFile(images.get(position).getAbsolutePath(), options); // Just get image size

        // get screen dimensions
        WindowManager wm = (WindowManager) container.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        Point point = new Point();
        try {
            // getRealSize is reached by reflection and reports the full display including system
            // bars; if the call fails, the metrics size, which can leave them out, is used
            // instead.
            Display.class.getMethod("getRealSize", Point.class).invoke(display, point);
        } catch (Exception ex) {
            point.set(displayMetrics.widthPixels, displayMetrics.heightPixels);
        }
        float screenWidth = point.x;
        float screenHeight = point.y;
        // get bitmap actual width and height
        float bitmapWidth = options.outWidth;
        float bitmapHeight = options.outHeight;
        // scale the bitmap so that it fits the screen
        float scalingWidth = bitmapWidth / screenWidth;
        float scalingHeight = bitmapHeight / screenHeight;
        // Dividing both sides by the larger ratio makes the image fit inside the screen. A
        // 4000x3000 image on a 1920x1080 screen gives ratios 2.083 and 2.778, so scaling is 2.778
        // and the result is 1440x1080.
        float scaling = Math.max(scalingWidth, scalingHeight);
        int resizedWidth = (int) (bitmapWidth / scaling);
        int resizedHeight = (int) (bitmapHeight / scaling);

        // The pager container itself gets full-screen layout params each time a page is made.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) screenWidth, (int)screenHeight);
        container.setLayoutParams(params);
        params.gravity = Gravity.CENTER;

        RequestCreator builder = Picasso.with(container.getContext())
                .load(images.get(position))
                .placeholder(R.drawable.placeholder)
                .centerInside()
                .noFade()
                .resize(resizedWidth > 0 ? resizedWidth : (int) screenWidth, resizedHeight > 0 ? resizedHeight : (int) screenHeight);

        builder.config(Bitmap.Config.RGB_565);
        builder.into(imageView);
        // The returned ImageView is the page key, which isViewFromObject compares by identity and
        // destroyItem removes.
        container.addView(imageView, 0);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Every page is made again after notifyDataSetChanged, as a deletion shifts the files behind
     * the positions.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
