/*
 * Sets up a ViewPager over a FileImagePagerAdapter that is built with the prefs filled in by
 * SharingEnabled.onCreate, so super.onCreate must run first. Deleting, sharing and the back button
 * all act on the pager's current item.
 */
package com.dallevel.secondscreen;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dallevel.secondscreen.adapter.FileImagePagerAdapter;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * GalleryActivity: the cached photos full screen, one a page, opened at the "index" extra.
 */
public class GalleryActivity extends SharingEnabled {
    private ViewPager pager;
    private FileImagePagerAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery);

        pager = findViewById(R.id.pager);
        // prefs is set by super.onCreate above, so the adapter must be created after that call.
        adapter = new FileImagePagerAdapter(prefs, pager);
        pager.setAdapter(adapter);
        // With no index extra, page 0 is shown.
        pager.setCurrentItem(getIntent().getIntExtra("index", 0));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again on every resume, not only once in onCreate, so coming back to this screen
        // hides the bars again.
        startImmersive();
    }

    public void back(View v) {
        this.finish();
    }

    /**
     * Deletes the photo shown, and the pager shows the next one, or the last when it was last; the
     * screen closes when no photo is left.
     */
    public void delete(View v) {
        adapter.deleteItemAt(pager.getCurrentItem());
        if (adapter.getCount() == 0) {
            finish();
            return;
        }
        // Reached only while photos remain, so the pager redraws from the adapter's new, non-zero
        // count.
        adapter.notifyDataSetChanged();
    }

    @Override
    public List<File> getFilesToShare() {
        // Always exactly one file, so shareIntent in SharingEnabled builds an ACTION_SEND for the
        // photo on screen.
        return Collections.singletonList(new File(adapter.getCurrentFilePath(pager.getCurrentItem())));
    }
}
