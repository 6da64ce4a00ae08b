/*
 * show creates the dialog itself so that the window can be made unfocusable before it appears; the
 * immersive flags are then applied and focus is given back.
 */
package com.dallevel.secondscreen.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.dallevel.secondscreen.SharingEnabled;

/**
 * AlertDialog.Builder whose dialogs keep the screen immersive, the same way as
 * ImmersiveProgressDialog.
 */
public class ImmersiveAlertBuilder extends AlertDialog.Builder {

    public ImmersiveAlertBuilder(Context context) {
        super(context);
    }

    @Override
    public AlertDialog show() {
        AlertDialog dialog = create();
        Window window = dialog.getWindow();
        // While unfocusable, the window does not take focus as it appears, so the system bars stay
        // hidden.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        window.getDecorView().setSystemUiVisibility(SharingEnabled.immersiveFlags);
        // Cleared only after the flags are set, so text fields such as the SMS number can take
        // keyboard input again.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        return dialog;
    }
}
