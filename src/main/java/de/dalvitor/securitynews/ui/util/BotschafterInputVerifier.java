package de.dalvitor.securitynews.ui.util;

import android.content.Context;
import android.widget.EditText;

import de.dalvitor.securitynews.R;

/**
 * Verifier class for some input field on Botschafter dialogs
 */
public class BotschafterInputVerifier {
    private Context mContext;


    public BotschafterInputVerifier (Context context) {
        this.mContext = context;
    }

    /**
     * Verify ZIP code input.
     *
     * @param input EditText view of ZIP code input
     * @return true on valid input, otherwise false
     */
    public boolean verifiyZipCode(EditText input) {
        boolean verified = false;
        int inputLength = input.getText().toString().length();

        if (inputLength == 5) {
            input.setError(null);
            verified = true;
        } else if (inputLength > 0 && inputLength < 5) {
            input.setError(mContext.getString(R.string.dialog_botschafter_set_location_toast_input_too_short));
        } else if (inputLength == 0) {
            input.setError(mContext.getString(R.string.dialog_botschafter_set_location_toast_no_input));
        }

        return verified;
    }


}
