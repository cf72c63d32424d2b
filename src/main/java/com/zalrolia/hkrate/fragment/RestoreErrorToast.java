package com.zalrolia.hkrate.fragment;

import android.widget.Toast;

import com.zalrolia.hkrate.R;

/**
 * Posted to the UI thread when the restore file can't be read or is not a backup.
 */
public class RestoreErrorToast implements Runnable {

    public final RestoreClickListener listener;

    public RestoreErrorToast(RestoreClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Toast.makeText(this.listener.fragment.getContext(), R.string.restore_error, Toast.LENGTH_SHORT).show();
    }
}
