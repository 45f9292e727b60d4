/*
 * Static helpers that map a stream slot index to its fragment container view id and report the
 * license expiration from ApplicationSettings, both as display text and as a validity check.
 */
package com.zalbevo.smartstream.util;

import com.zalbevo.smartstream.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    public static int getFragmentContainer(int index) {
        int container_id = -1;
        // Indexes 0 to 4 map to the five containers; any other index, including a negative one,
        // falls through and returns -1.
        switch (index) {
            case 0:
                container_id = R.id.fragment_container_1;
                break;
            case 1:
                container_id = R.id.fragment_container_2;
                break;
            case 2:
                container_id = R.id.fragment_container_3;
                break;
            case 3:
                container_id = R.id.fragment_container_4;
                break;
            case 4:
                container_id = R.id.fragment_container_5;
                break;
        }
        return container_id;
    }

    public static String getLicenseDate() {
        String date;
        // A null expiration date means no limit, shown as "Unlimited"; otherwise the date is
        // formatted as day/month/year in the device locale.
        if (ApplicationSettings.expirationDate == null)
            date = "Unlimited";
        else {
            DateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            date = df.format(ApplicationSettings.expirationDate);
        }
        return date;
    }

    public static boolean isLicenseValid() {
        boolean valid = true;
        if (ApplicationSettings.expirationDate != null) {
            Date today = new Date();
            // before is strict and compares against the current instant, so the license stays
            // valid up to and including the exact expiration moment.
            if (ApplicationSettings.expirationDate.before(today))
                valid = false;
        }
        return valid;
    }

}
