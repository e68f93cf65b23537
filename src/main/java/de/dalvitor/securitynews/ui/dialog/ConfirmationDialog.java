/*
 * Asks the user to confirm a message and notifies a listener when the positive button is pressed.
 * showDialog passes the message as an argument and sets the listener directly; onCreate falls back
 * to the hosting activity, then the fragment in content_frame, when no listener is set. onStart
 * throws if neither source supplied one, so the positive button can rely on a listener being
 * present.
 */
package de.dalvitor.securitynews.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.dalvitor.securitynews.R;

public class ConfirmationDialog extends DialogFragment {

    @SuppressWarnings("unused")
    private static final String TAG = ConfirmationDialog.class.getSimpleName();
    private static final String BUDNLE_KEY_CONTENT = TAG + "Content";

    public interface ConfirmationDialogListener {
        void onFinishConfirmationDialog();
    }

    private String mContent;
    /**
     * Set by showDialog before showing; on a recreated instance this field starts null and
     * onCreate fills it by lookup.
     */
    private ConfirmationDialogListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        final Bundle args = getArguments();
        if (args != null) {
            mContent = args.getString(BUDNLE_KEY_CONTENT);
        }

        // Looks up a listener only when none was injected, so one passed to showDialog takes
        // precedence.
        if (mListener == null) {
            Activity activity = getActivity();
            Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);
            // The activity is preferred over the content_frame fragment when both implement the
            // interface.
            if (activity instanceof ConfirmationDialogListener) {
                mListener = (ConfirmationDialogListener) activity;
            } else if (fragment != null && fragment instanceof ConfirmationDialogListener) {
                mListener = (ConfirmationDialogListener) fragment;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.layout_dialog_confirmation, container, false);

        TextView contentView = (TextView) rootView.findViewById(R.id.tv_dialog_confirmation);
        contentView.setText(mContent);

        ViewGroup headerView = (ViewGroup) rootView.findViewById(R.id.inc_dialog_confirmation_header);
        // The header is hidden, so only the message and the two buttons remain.
        headerView.setVisibility(View.GONE);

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

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fails as soon as the dialog starts rather than on a button press; ClassCastException is
        // thrown here although no cast failed.
        if (mListener == null) {
            throw new ClassCastException("Caller must implement " + ConfirmationDialogListener.class.getSimpleName());
        }
    }

    public void setConfirmationDialogListener(ConfirmationDialogListener listener) {
        mListener = listener;
    }

    private void callOnFinishDialog() {
        // Notifies before dismissing, so the listener runs while the dialog is still showing.
        mListener.onFinishConfirmationDialog();
        dismiss();
    }

    /**
     * A null listener is allowed; onCreate then searches the host as described above.
     */
    public static void showDialog(FragmentManager fm, String content, ConfirmationDialogListener listener) {
        ConfirmationDialog dialog = new ConfirmationDialog();
        Bundle args = new Bundle();

        args.putString(BUDNLE_KEY_CONTENT, content);

        dialog.setArguments(args);
        dialog.setConfirmationDialogListener(listener);
        dialog.show(fm, TAG);
    }
}
