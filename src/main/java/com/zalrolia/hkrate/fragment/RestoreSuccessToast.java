/*
 * Shows the short restore-success toast for the listener's fragment context. RestoreClickListener
 * runs it on the UI thread after both lists are rewritten.
 */
package com.zalrolia.hkrate.fragment;

import android.widget.Toast;

import com.zalrolia.hkrate.R;

public class RestoreSuccessToast implements Runnable {
    public final RestoreClickListener listener;

    public RestoreSuccessToast(RestoreClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Toast.makeText(this.listener.fragment.getContext(), R.string.restore_succeed, Toast.LENGTH_SHORT).show();
    }
}
