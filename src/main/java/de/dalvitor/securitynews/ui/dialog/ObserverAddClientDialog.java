package de.dalvitor.securitynews.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import de.dalvitor.securitynews.dao.ObserverDataSource;

/**
 * Base for dialogs that add a monitored client. Subclasses supply the fields, the validation and
 * the provider id. This class rejects duplicates and notifies the host activity.
 */
public abstract class ObserverAddClientDialog extends DialogFragment implements TextView.OnEditorActionListener {

    public interface ObserverAddClientDialogListener {
        void onFinishAddDialog(String clientName, String clientIdentifier, int providerId, Bundle clientDataBundle);
    }

    public static final String BUNDLE_PARAM_CLIENT_NAME = "bundleClientName";
    public static final String BUNDLE_PARAM_CLIENT_TOKEN = "bundleClientToken";
    public static final String BUNDLE_PARAM_CLIENT_TOKEN_ID = "bundleClientTokenId";

    protected Context mContext;
    private String mClientName;
    private String mClientIdentifier;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This activity is also the object cast to the listener in callOnFinishDialog.
        mContext = getActivity();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            callOnFinishDialog();
            handled = true;
        }
        return handled;
    }

    public void callOnFinishDialog() {

        // Name and identifier are read before isInputValid(), because a subclass may decide
        // validity while building the identifier.
        mClientName = getClientName();
        mClientIdentifier = getClientIdentifier();

        if (mClientName != null && mClientIdentifier != null && isInputValid()) {

            ObserverDataSource observerDataSource = new ObserverDataSource(mContext);
            // A client whose identifier is already stored is refused, and the dialog stays open.
            if(observerDataSource.existsClient(mClientIdentifier)){
                Toast.makeText(mContext, "Ein PC mit diesem Daten wird bereits überwacht.", Toast.LENGTH_SHORT).show();
            }else {
                // The host activity must implement the listener, otherwise this cast throws
                // ClassCastException.
                ObserverAddClientDialogListener activity = (ObserverAddClientDialogListener) mContext;
                activity.onFinishAddDialog(mClientName, mClientIdentifier, getProviderId(), getClientDataBundle());
                dismiss();
            }
        } else {
            // A null value or invalid input keeps the dialog open and shows the subclass's
            // errorMessage().
            Toast.makeText(mContext, errorMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @return String with error message for wrong input
     */
    public String errorMessage() {
        return "Die Eingabe war nicht korrekt.";
    }

    /**
     * Get the client's name (entered by the user)
     * @return String holding the client's name
     */
    public abstract String getClientName();

    public abstract Bundle getClientDataBundle();

    /**
     * Get the client's identifier (depending on provider type, see abstract getProviderId())
     * @return String holding the client's identifier
     */
    public abstract String getClientIdentifier();

    /**
     * Check if user input is correct
     * @return boolean indicating if the input is correct with respect to the fields of the specific dialog
     */
    public abstract boolean isInputValid();

    /**
     * The ID of the client's provider
     * @return int identifying the client's provider
     */
    public abstract int getProviderId();

}
