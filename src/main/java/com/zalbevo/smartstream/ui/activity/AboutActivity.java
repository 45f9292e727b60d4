package com.zalbevo.smartstream.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.zalbevo.smartstream.R;
import com.zalbevo.smartstream.util.Utils;

/**
 * Info screen, opened by the drawer's last row: shows until when the licence is valid.
 */
public class AboutActivity extends AbstractBaseActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // The title reuses the drawer row's text. The licence line fills the date from Utils into
        // the about_license format string.
        setupToolbar((Toolbar) findViewById(R.id.toolbar), (TextView) findViewById(R.id.toolbar_title),
                R.string.drawer_info);
        ((TextView) findViewById(R.id.about_license)).setText(getString(R.string.about_license, Utils.getLicenseDate()));
    }
}
