/*
 * show repeats the three steps of ImmersiveAlertBuilder, applied to this dialog's own window
 * because a ProgressDialog is the dialog itself.
 */
package com.dallevel.secondscreen.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.WindowManager;

import com.dallevel.secondscreen.SharingEnabled;

/**
 * ProgressDialog that keeps the screen immersive: it is shown without focus, so the system bars
 * stay hidden, takes the activity's immersive flags and is then made focusable again.
 */
public class ImmersiveProgressDialog extends ProgressDialog {

    public ImmersiveProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void show() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        // The order matters: the window is unfocusable while it appears and gets focus back only
        // once the immersive flags are on.
        getWindow().getDecorView().setSystemUiVisibility(SharingEnabled.immersiveFlags);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
