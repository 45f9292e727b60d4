/*
 * Shows the orchestrator credentials, prefilled from SharedPrefHelper, and when the login button
 * is pressed stores whatever the two fields hold and starts MainActivity on top. The fields are
 * not checked here; in ErrorTest a wrong password shows up only later, as a toast on the main
 * screen.
 */
package com.zalbevo.smartstream.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zalbevo.smartstream.R;
import com.zalbevo.smartstream.util.SharedPrefHelper;

/**
 * Launcher screen: the credentials for the orchestrator, prefilled with the stored ones. Login
 * stores them and opens the main screen.
 */
public class LoginActivity extends AbstractBaseActivity {

    /**
     * Kept as fields so the click listener reads the typed text at click time rather than the
     * prefilled text.
     */
    private EditText usernameField;
    private EditText passwordField;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        usernameField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);
        usernameField.setText(SharedPrefHelper.getUsername());
        passwordField.setText(SharedPrefHelper.getPassword());

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored before MainActivity starts, as the intent carries no extras.
                SharedPrefHelper.updateAuthInfo(usernameField.getText().toString(),
                        passwordField.getText().toString());
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
            }
        });
    }
}
