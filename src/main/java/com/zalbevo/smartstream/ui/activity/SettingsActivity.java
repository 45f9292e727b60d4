/*
 * Shows SettingsFragment as the whole content of the screen.
 */
package com.zalbevo.smartstream.ui.activity;

import android.os.Bundle;

import com.zalbevo.smartstream.ui.fragment.SettingsFragment;

/**
 * Hosts the SettingsFragment, opened by the drawer's Settings row.
 */
public class SettingsActivity extends AbstractBaseActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done only on a first create, because after a recreate the fragment manager restores the
        // fragment itself and a second replace would put a new one in its place.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
