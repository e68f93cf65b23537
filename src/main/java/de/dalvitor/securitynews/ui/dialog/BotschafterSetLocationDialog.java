/*
 * Collects a zip code in a title-less dialog, optionally prefilled from the arguments written by
 * create, and hands it to the fragment in content_frame. onCreate reads the prefill, onCreateView
 * builds the input, header and buttons, and onStart keeps the soft keyboard open. The positive
 * button and the keyboard Done action both lead to callOnFinishDialog, which accepts exactly five
 * characters; the negative button just dismisses.
 */
package de.dalvitor.securitynews.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.dalvitor.securitynews.R;

public class BotschafterSetLocationDialog extends DialogFragment implements TextView.OnEditorActionListener, View.OnClickListener {

    @SuppressWarnings("unused")
    public static final String TAG = BotschafterSetLocationDialog.class.getSimpleName();
    /**
     * Argument key built from the class name, written by create and read back in onCreate.
     */
    private static final String BUNDLE_KEY_ZIP_CODE = TAG + "ZipCode";

    private Context mContext;
    private EditText mUserInput;
    private String mZipCode;

    public interface BotschafterSetLocationDialogListener{
        void onFinishBotschafterZipCodeDialog(String zipCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // Kept for inflating the layout in onCreateView and for the toasts in callOnFinishDialog.
        mContext = getActivity();

        // Get arguments
        final Bundle bundle = getArguments();
        if(bundle != null){
            // Without the key, mZipCode stays null and the input starts empty.
            if(bundle.containsKey(BUNDLE_KEY_ZIP_CODE))
                mZipCode = bundle.getString(BUNDLE_KEY_ZIP_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflates from the activity context captured in onCreate rather than with the passed
        // inflater.
        final LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        final View rootView = layoutInflater.inflate(R.layout.layout_dialog_botschafter_set_location, container, false);

        mUserInput = (EditText) rootView.findViewById(R.id.et_dialog_botschafter_set_location);
        mUserInput.requestFocus();
        mUserInput.setOnEditorActionListener(this);

        TextView title = (TextView) rootView.findViewById(R.id.tv_dialog_header_title);
        TextView subTitle = (TextView) rootView.findViewById(R.id.tv_dialog_header_sub);

        title.setText(getString(R.string.botschafter_welcome_btn_set_location));
        subTitle.setVisibility(View.GONE);

        TextView btnPositive = (TextView) rootView.findViewById(R.id.tv_dialog_positive);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callOnFinishDialog();
            }
        });
        TextView btnNegative = (TextView) rootView.findViewById(R.id.tv_dialog_negative);
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Prefill the input with the given zip code
        if (mZipCode != null) {
            mUserInput.setText(mZipCode);
            // Puts the cursor after the prefilled text, e.g. "12345" leaves it at position 5, so
            // typing appends.
            mUserInput.setSelection(mZipCode.length());
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applied in onStart because the dialog window exists only once the dialog is shown; keeps
        // the keyboard up for the focused input.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the Done action submits; returning false for other actions leaves them to the
        // editor.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            callOnFinishDialog();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        callOnFinishDialog();
    }

    /**
     * Counts characters, not digits, so the field's own input type decides what can be typed. With
     * "12345" the fragment in content_frame receives the text and the dialog closes; with "123" an
     * error appears on the field and as a toast and the dialog stays open; with "" only a toast
     * appears.
     */
    private void callOnFinishDialog() {
        int inputLength = mUserInput.getText().toString().length();
        if(inputLength == 5){
            // The fragment in content_frame must implement BotschafterSetLocationDialogListener,
            // or this cast fails.
            BotschafterSetLocationDialogListener activity = (BotschafterSetLocationDialogListener) getFragmentManager().findFragmentById(R.id.content_frame);
            activity.onFinishBotschafterZipCodeDialog(mUserInput.getText().toString());
            dismiss();
        }else if(inputLength > 0 && inputLength < 5){
            mUserInput.setError(getString(R.string.dialog_botschafter_set_location_toast_input_too_short));
            Toast.makeText(mContext, getString(R.string.dialog_botschafter_set_location_toast_input_too_short), Toast.LENGTH_SHORT).show();
        }else if(inputLength == 0){
            Toast.makeText(mContext, getString(R.string.dialog_botschafter_set_location_toast_no_input), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the zip code as a fragment argument so it is available again after recreation; a null
     * zip code leaves the input empty.
     */
    public static BotschafterSetLocationDialog create(String zipCode){
        BotschafterSetLocationDialog dialog = new BotschafterSetLocationDialog();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_ZIP_CODE, zipCode);
        dialog.setArguments(bundle);
        return dialog;
    }
}
