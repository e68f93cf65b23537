/*
 * Collects a client name plus a token id and token, optionally prefilled through getInstance, as
 * the concrete form behind ObserverAddClientDialog. The inherited callOnFinishDialog drives
 * submission: it reads getClientName, then getClientIdentifier, then isInputValid, rejects
 * identifiers already known to ObserverDataSource, and passes the result to the hosting activity.
 * getClientIdentifier packs the whitespace-stripped token id and token into a JSON string and
 * records whether that worked, which isInputValid then reads, so the two must be called in that
 * order.
 */
package de.dalvitor.securitynews.ui.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.ui.activity.ObserverFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ObserverAddSecunaClientDialog extends ObserverAddClientDialog {

    private EditText mClientName;
    private EditText mClientTokenId;
    private EditText mClientToken;

    /**
     * The arguments from getInstance, reused for prefilling and returned unchanged by
     * getClientDataBundle.
     */
    private Bundle mBundle;
    /**
     * Written by getClientIdentifier and read by isInputValid; it is false until
     * getClientIdentifier first runs.
     */
    private boolean mIsJsonOk;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        mBundle = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.layout_dialog_add_observer_client, container, false);

        mClientName = (EditText) rootView.findViewById(R.id.et_dialog_add_client_secunia_name);
        mClientTokenId = (EditText) rootView.findViewById(R.id.et_dialog_add_client_secunia_token_id);
        mClientToken = (EditText) rootView.findViewById(R.id.et_dialog_add_client_secunia_token);

        TextView title = (TextView) rootView.findViewById(R.id.tv_dialog_header_title);
        TextView subTitle = (TextView) rootView.findViewById(R.id.tv_dialog_header_sub);

        title.setText(getString(R.string.dialog_observer_add_title));
        subTitle.setText(getString(R.string.dialog_observer_client_subtitle));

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

        initInputFields();

        mClientName.requestFocus();
        // The keyboard action is hooked on the token field, the last input, so Done there submits
        // through the inherited onEditorAction.
        mClientToken.setOnEditorActionListener(this);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public boolean isInputValid() {
        // Relies on mIsJsonOk from the preceding getClientIdentifier call, which the inherited
        // callOnFinishDialog makes first.
        return isInputTextValid() && mIsJsonOk;
    }

    @Override
    public String getClientName() {
        return mClientName.getText().toString();
    }

    @Override
    public String getClientIdentifier() {
        JSONObject identifier = new JSONObject();
        // Reset on every call so an earlier failure does not carry over.
        mIsJsonOk = true;
        // With any field empty the object stays empty and "{}" is returned; isInputValid then
        // fails on the same check and the caller shows errorMessage.
        if (isInputTextValid()) {
            // Removes all whitespace, not just the ends, e.g. " 12 34 " becomes "1234", so tokens
            // pasted with spaces or line breaks are stored compactly.
            final String tokenId = mClientTokenId.getText().toString().replaceAll("\\s", "");
            final String token = mClientToken.getText().toString().replaceAll("\\s", "");

            try {
                identifier.put("id", tokenId);
                identifier.put("token", token);
            } catch (JSONException e) {
                mIsJsonOk = false;
                Toast.makeText(mContext, getResources().getString(R.string.input_not_processed), Toast.LENGTH_SHORT).show();
                // An empty identifier is still non-null, so the caller goes on to isInputValid,
                // which fails and adds its own error toast to this one.
                return "";
            }
        }
        return identifier.toString();
    }

    @Override
    public String errorMessage() {
        return getResources().getString(R.string.input_not_complete);
    }

    @Override
    public int getProviderId() {
        return ObserverFragment.PROVIDER_ID_SECUINA;
    }

    private boolean isInputTextValid() {
        // Checks the raw text, so a token made only of spaces passes here and becomes "" in the
        // JSON after stripping.
        return mClientName.getText().toString().length() > 0 && mClientTokenId.getText().toString().length() > 0 && mClientToken.getText().toString().length() > 0;
    }

    private void initInputFields() {
        // Null arguments or null values leave the corresponding fields empty.
        if (mBundle != null) {
            final String clientName = mBundle.getString(BUNDLE_PARAM_CLIENT_NAME);
            final String clientToken = mBundle.getString(BUNDLE_PARAM_CLIENT_TOKEN);
            final String clientTokenId = mBundle.getString(BUNDLE_PARAM_CLIENT_TOKEN_ID);

            if (clientName != null)
                mClientName.setText(clientName);

            if (clientToken != null)
                mClientToken.setText(clientToken);

            if (clientTokenId != null)
                mClientTokenId.setText(clientTokenId);
        }
    }

    /**
     * Stores the three prefill values as arguments; null values are allowed and leave their fields
     * empty.
     */
    public static ObserverAddClientDialog getInstance(String name, String clientTokenId, String clientToken) {
        ObserverAddClientDialog fragment = new ObserverAddSecunaClientDialog();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_PARAM_CLIENT_NAME, name);
        bundle.putString(BUNDLE_PARAM_CLIENT_TOKEN, clientToken);
        bundle.putString(BUNDLE_PARAM_CLIENT_TOKEN_ID, clientTokenId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public Bundle getClientDataBundle() {
        // Returns the original arguments, which hold the prefill values rather than the text
        // currently in the fields.
        return mBundle;
    }
}
