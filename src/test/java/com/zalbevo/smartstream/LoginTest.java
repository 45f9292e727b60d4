/*
 * Logs in once and checks that the credentials are stored, that the main screen has three video
 * slots, each with a stream name, and a ListView drawer, and that a new launcher screen opened
 * after closing everything is prefilled with the stored values.
 */
package com.zalbevo.smartstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.zalbevo.smartstream.ui.activity.LoginActivity;
import com.zalbevo.smartstream.ui.activity.MainActivity;
import com.zalbevo.smartstream.util.SharedPrefHelper;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void loginStoresTheCredentialsAndOpensTheMainScreen() {
        MainActivity main = login("viewer", "secret");

        assertEquals("viewer", SharedPrefHelper.getUsername());
        assertEquals("secret", SharedPrefHelper.getPassword());
        // There are three slots with the sample camera list.
        assertEquals(3, fragments(main).size());
        assertEquals(3, device.views("videoview_stream_name").size());
        assertTrue(main.findViewById(R.id.left_drawer) instanceof ListView);

        // All screens are closed so that the new LoginActivity can only get its text from storage.
        device.closeAll();
        LoginActivity again = device.launch(LoginActivity.class);
        assertEquals("viewer", ((EditText) again.findViewById(R.id.username)).getText().toString());
        assertEquals("secret", ((EditText) again.findViewById(R.id.password)).getText().toString());
    }
}
