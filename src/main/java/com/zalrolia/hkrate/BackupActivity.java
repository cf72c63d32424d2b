/*
 * Hosts BackupFragment as the whole window content. The fragment is added only on a first start,
 * so recreation reuses the one the fragment manager restores instead of stacking a second copy.
 */
package com.zalrolia.hkrate;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrolia.hkrate.fragment.BackupFragment;

/**
 * Opened from the drawer of HKRate; shows BackupFragment.
 */
public class BackupActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new BackupFragment())
                    .commit();
        }
    }
}
