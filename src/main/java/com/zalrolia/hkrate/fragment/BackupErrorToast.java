/*
 * Shows the short backup-failure toast for the fragment's context. BackupFragment runs it on the
 * UI thread when writing the backup fails.
 */
package com.zalrolia.hkrate.fragment;

import android.widget.Toast;

import com.zalrolia.hkrate.R;

public class BackupErrorToast implements Runnable {

    public final BackupFragment fragment;

    public BackupErrorToast (BackupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Toast.makeText(this.fragment.getContext(), R.string.backup_error, Toast.LENGTH_SHORT).show();
    }
}
