/*
 * Lists the files in the external Pictures/DalleVelCache folder, sorted by path, and shows each in
 * a grid cell: a CardView holding a center-cropped Picasso thumbnail and a checkbox. Tapping a
 * thumbnail starts GalleryActivity with the cell's position as the "index" extra. Toggling a
 * checkbox adds or removes that file in selectedImages, then tells SecondScreenActivity whether
 * anything is selected. The file list and the selection set are the shared state, and getView
 * rebuilds every listener from them for each cell it binds, so a recycled cell shows the state of
 * its new position.
 */
package com.dallevel.secondscreen.adapter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.dallevel.secondscreen.GalleryActivity;
import com.dallevel.secondscreen.R;
import com.dallevel.secondscreen.SecondScreenActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Grid of square thumbnails from the DalleVelCache folder, each with a checkbox. Selected files
 * are kept in a set.
 */
public class ImageAdapter extends BaseAdapter {
    private SecondScreenActivity mContext;
    SharedPreferences prefs;
    private List<File> images;
    /**
     * Files compare by path, so each file appears at most once and its checked state outlives view
     * recycling.
     */
    private Set<File> selectedImages = new HashSet<>();

    public ImageAdapter(SecondScreenActivity c, SharedPreferences prefs) {
        mContext = c;
        this.prefs = prefs;
        init();
    }

    public List<File> getSelectedFiles() {
        // A new list is returned, so changing it leaves the selection alone; its order follows the
        // HashSet and is not defined.
        List<File> files = new ArrayList<>();
        files.addAll(selectedImages);
        return files;
    }

    public void init() {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "DalleVelCache");
        images = new ArrayList<>();
        File[] files = null;
        // A missing folder is created and the list left empty; listFiles can still give null for a
        // folder it cannot read, which becomes an empty list.
        if (!file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.mkdirs();
        } else {
            files = file.listFiles();
        }
        if(files == null) {
            files = new File[0];
        }
        images.addAll(Arrays.asList(files));
        Collections.sort(images);
    }

    public String getEarliestDate() {
        // -1 marks that no file has been seen yet. With an empty list it stays -1 and formats as
        // one millisecond before the epoch, shown in the default locale and time zone.
        long date = -1;
        for (File f : images) {
            long lastModified = f.lastModified();
            if (date == -1 || lastModified < date) {
                date = lastModified;
            }
        }
        return SimpleDateFormat.getDateInstance().format(new Date(date));
    }

    @Override
    public int getCount() {
        if (images != null) {
            return images.size();
        } else {
            return 0;
        }
    }

    /**
     * Cells are addressed only by position; getItem and getItemId carry no data.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final DisplayMetrics displayMetrics = parent.getResources().getDisplayMetrics();
        CardView view;
        CheckBox checkBox;

        // A recycled view already holds the image and checkbox with the ids R.id.imageView and
        // R.id.checkbox, and the lookups below depend on those ids on both paths.
        if (convertView != null) {
            view = (CardView) convertView;
        } else {
            // if it's not recycled, initialize some attributes
            view = new CardView(mContext);

            view.setRadius(4);
            view.setFocusable(false);
            view.setContentPadding(2, 2, 2, 2);

            ImageView imageView = new ImageView(mContext);
            // The cell is a square one fifth of the screen width, for example 216x216 pixels on a
            // screen 1080 pixels wide.
            imageView.setLayoutParams(new AbsListView.LayoutParams(displayMetrics.widthPixels / 5, displayMetrics.widthPixels / 5));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setId(R.id.imageView);
            view.addView(imageView);

            checkBox = new CheckBox(mContext);
            checkBox.setId(R.id.checkbox);
            checkBox.setFocusable(false);
            view.addView(checkBox);

        }

        ImageView imageView = view.findViewById(R.id.imageView);
        // Listeners are set on every bind because a recycled cell may have served another
        // position; each one captures the current final position.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, GalleryActivity.class);
                intent.putExtra("index", position);
                mContext.startActivity(intent);
            }
        });
        checkBox = view.findViewById(R.id.checkbox);
        setColor(checkBox);
        // The new listener must be set before setChecked, or restoring the state of a recycled box
        // would run the old listener and add or remove the previous position's file.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    selectedImages.add(images.get(position));
                } else {
                    selectedImages.remove(images.get(position));
                }
                mContext.setItemsAreSelected(!selectedImages.isEmpty());
            }
        });
        // setChecked fires the listener only on a real change, and then the listener only repeats
        // the set's own state for this file.
        checkBox.setChecked(selectedImages.contains(images.get(position)));

        // Clears any thumbnail left from the recycled position while Picasso loads.
        imageView.setImageResource(R.drawable.placeholder);

        RequestCreator creator = Picasso.with(mContext)
                .load(images.get(position))
                .placeholder(R.drawable.placeholder);

        // Ten pixels less than the cell side, so 206x206 on a screen 1080 pixels wide.
        final int size = (displayMetrics.widthPixels / 5) - 10;
        creator.resize(size, size);
        creator.centerCrop();

        creator.config(Bitmap.Config.RGB_565);
        // A failed load only prints a line to standard output.
        creator.into(imageView, new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {
                System.out.println("Well, crap");
            }
        });

        return view;
    }

    private void setColor(CheckBox checkBox) {
        // getButtonDrawable needs API 23, so older devices keep the default checkbox color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Tint the checkbox with the configured button color
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // The color comes from the default preferences under "buttonColor", with opaque grey
            // 0xFFAAAAAA when it is unset.
            int color = prefs.getInt("buttonColor", 0xFFAAAAAA);
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_enabled}, // enabled
                    new int[]{-android.R.attr.state_enabled}, // disabled
                    new int[]{-android.R.attr.state_checked}, // unchecked
                    new int[]{android.R.attr.state_pressed}  // pressed
            };
            int[] colors = new int[]{
                    color,
                    color,
                    color,
                    color
            };
            // All four states map to the same color, so the tint does not change between enabled,
            // disabled, unchecked and pressed.
            ColorStateList list = new ColorStateList(states, colors);
            Drawable drawable = DrawableCompat.wrap(checkBox.getButtonDrawable());
            DrawableCompat.setTintList(drawable, list);
        }
    }
}
