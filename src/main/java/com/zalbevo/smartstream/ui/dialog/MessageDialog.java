/*
 * Turns an error code into a dialog builder with a title, a message and positive-button text taken
 * from string resources. The builder is returned unbuilt, so the caller shows it or adds more
 * options first.
 */
package com.zalbevo.smartstream.ui.dialog;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalbevo.smartstream.R;

/**
 * Helper for building message dialogs for the user.
 */
public class MessageDialog {

    /**
     * Error codes for the Dialog.
     */
    public enum ErrorCodes {
        ERROR_CONNECTION,
        ERROR_NO_STREAMS,
        ERROR_LICENSE_EXPIRED,
        ERROR_NATIVE_CRASH,
        ERROR_UNAUTHORIZED,
        ERROR_EMBMS
    }

    /**
     * Builds a dialog for the given error code.
     *
     * @param errorCode Value of {@link ErrorCodes}.
     */
    public static MaterialDialog.Builder getDialog(ErrorCodes errorCode, Context context) {
        MaterialDialog.Builder dialogBuilder;

        // Only three codes have their own text; ERROR_CONNECTION, ERROR_NATIVE_CRASH and
        // ERROR_UNAUTHORIZED fall to the default app-crash text. A null code makes the switch
        // throw a NullPointerException.
        switch (errorCode) {
            case ERROR_NO_STREAMS:
                dialogBuilder = getDialogBuilder(context, R.string.error_no_stream,
                        R.string.error_no_stream_text, R.string.positive_text);
                break;
            case ERROR_LICENSE_EXPIRED:
                dialogBuilder = getDialogBuilder(context, R.string.error_license_expired,
                        R.string.error_expired, R.string.positive_text);
                break;
            case ERROR_EMBMS:
                dialogBuilder = getDialogBuilder(context, R.string.error_application,
                        R.string.error_embms, R.string.positive_text);
                break;
            default:
                dialogBuilder = getDialogBuilder(context, R.string.error_app_crash,
                        R.string.error_app_crash_description, R.string.positive_text);
        }

        return dialogBuilder;
    }

    /**
     * All three arguments are string resource ids, not literal text.
     */
    private static MaterialDialog.Builder getDialogBuilder(
            Context context, int title, int content, int positiveText) {
        return new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .positiveText(positiveText);
    }
}
