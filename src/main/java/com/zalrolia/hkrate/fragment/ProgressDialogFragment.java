/*
 * Builds a ProgressDialog whose title and message come from the "title" and "message" arguments,
 * and returns it as this dialog fragment's dialog.
 */
package com.zalrolia.hkrate.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createProgressDialog(savedInstanceState);
    }

    public ProgressDialog createProgressDialog(Bundle savedInstanceState) {
        // Arguments must be set before the dialog is created; a missing key reads as null.
        String title = getArguments().getString("title");
        String msg = getArguments().getString("message");

        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(title);
        progressDialog.setMessage(msg);
        progressDialog.show();

        return progressDialog;
    }
}
