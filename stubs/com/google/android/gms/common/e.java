package com.google.android.gms.common;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Stands in for Play services' error dialog fragment (SupportErrorDialogFragment, called by its short name e), which
 * can't be had here: it shows the dialog it is given.
 */
public class e extends DialogFragment {
    private Dialog myDialog;

    public static e a(Dialog dialog) {
        e fragment = new e();
        fragment.myDialog = dialog;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // a fragment the system made again has lost its dialog: the plain one stands for it
        return myDialog != null ? myDialog : super.onCreateDialog(savedInstanceState);
    }
}
