/*
 * Shows the short backup-success toast for the fragment's context. BackupFragment runs it on the
 * UI thread after the document is written.
 */
package com.zalrolia.hkrate.fragment;

import android.widget.Toast;

import com.zalrolia.hkrate.R;

public class BackupSuccessToast implements Runnable {

    public final BackupFragment fragment;

    public BackupSuccessToast (BackupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Toast.makeText(this.fragment.getContext(), R.string.backup_succeed, Toast.LENGTH_SHORT).show();
    }
}
