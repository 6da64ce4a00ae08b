package com.dallevel.secondscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SecondScreenActivityTest {

    @Test
    public void startShowsEmptyAlbumAndSearchDialog() {
        SecondScreenActivity activity = Robolectric.buildActivity(SecondScreenActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println(dialog + " " + dialog.isShowing());
        System.out.println(((TextView) activity.findViewById(R.id.album_text)).getText());
        System.out.println(((GridView) activity.findViewById(R.id.gridview)).getCount());
    }
}
