/*
 * Lets the user rename a group or client. show() packs the current name, list position and rename
 * type into arguments; onCreate reads them back, and onCreateView prefills the EditText and picks
 * a subtitle from the type. The positive text view and the keyboard's Done action both lead to
 * callOnFinishDialog. It rejects an empty name with a toast, and otherwise reports the name and
 * position to a listener. That listener is the one set through setOnRenameListener or, if none is
 * set, the host activity or the content_frame fragment that implements
 * ObserverRenameDialogListener.
 */
package de.dalvitor.securitynews.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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

public class ObserverRenameDialog extends DialogFragment implements TextView.OnEditorActionListener {
    public static final String TAG = ObserverRenameDialog.class.getSimpleName();
    /**
     * Argument keys are prefixed with the class name so they stay distinct from other bundle
     * entries.
     */
    private static final String ARG_INPUT_FOR_RENAME = TAG + "InputForRename";
    private static final String ARG_ITEM_POSITION = TAG + "ItemPosition";
    private static final String ARG_RENAME_TYPE = TAG + "RenameType";

    /**
     * Values for the rename type argument; getSubtitle maps each one to its subtitle string, and
     * any other value gives no subtitle.
     */
    public static final int RENAME_TYPE_GROUP = 0;
    public static final int RENAME_TYPE_CLIENT = 1;


    private EditText mInput;
    private String mNameToChange;
    /**
     * Handed back unchanged to the listener so the caller can tell which list item to rename; the
     * dialog itself never reads it.
     */
    private int mItemPosition;
    private int mRenameType;
    private Context mContext;

    /**
     * This field is not stored in the arguments, so a listener set with setOnRenameListener does
     * not survive recreation of the fragment; callOnFinishDialog then looks one up again.
     */
    private ObserverRenameDialogListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set style and theme
        int style = STYLE_NO_TITLE;
        int theme = 0;
        setStyle(style, theme);

        mContext = getActivity();
        Bundle arguments = getArguments();
        // Without arguments the name stays null, and position and type stay 0, which equals
        // RENAME_TYPE_GROUP.
        if(arguments != null) {
            mNameToChange = arguments.getString(ARG_INPUT_FOR_RENAME);
            mItemPosition = arguments.getInt(ARG_ITEM_POSITION);
            mRenameType = arguments.getInt(ARG_RENAME_TYPE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.layout_dialog_observer_rename, container, false);

        mInput = (EditText) dialogView.findViewById(R.id.et_dialog_observer_rename);

        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.tv_dialog_header_title); // dialog title
        TextView dialogSubTitle = (TextView) dialogView.findViewById(R.id.tv_dialog_header_sub); // dialog subtitle
        dialogTitle.setText(this.getString(R.string.dialog_observer_rename_title));
        String subtitle = this.getSubtitle();
        if(subtitle != null) {
            dialogSubTitle.setText(subtitle);
        } else {
            dialogSubTitle.setVisibility(View.GONE);
        }

        TextView btnPositive = (TextView) dialogView.findViewById(R.id.tv_dialog_positive);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callOnFinishDialog();
            }
        });

        TextView btnNegative = (TextView) dialogView.findViewById(R.id.tv_dialog_negative);
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // A prefilled name puts the cursor at its end, so "Office" places it at index 6; with no
        // name, only a hint is shown.
        if (mNameToChange != null) {
            mInput.setText(mNameToChange);
            mInput.setSelection(mNameToChange.length());
        } else {
            mInput.setHint(this.getString(R.string.dialog_observer_rename_title));
        }
        mInput.requestFocus();
        // Routes the keyboard's action key to onEditorAction.
        mInput.setOnEditorActionListener(this);

        return dialogView;
    }

    @Override
    public void onStart() {
        super.onStart();

        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean retValue = false;

        // Only the Done action is consumed; returning false for other actions lets the system
        // handle them.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            callOnFinishDialog();
            retValue = true;
        }
        return retValue;
    }

    public void setOnRenameListener(ObserverRenameDialogListener listener) {
        mListener = listener;
    }

    /*
    * Passes the entered name to the listener and closes the dialog;
    * shows an error if the input is empty.
    */

    private void callOnFinishDialog() {
        String inputText = mInput.getText().toString();
        // Any non-empty text is accepted, including text made only of whitespace.
        if(inputText.length() > 0) {
            if (mListener == null) {
                Activity initActivity = getActivity();
                Fragment initFragment = getFragmentManager().findFragmentById(R.id.content_frame);
                // The activity is checked before the content fragment, so if both implement the
                // listener the activity wins; the listener found is stored and reused on later
                // calls.
                if (initActivity instanceof ObserverRenameDialogListener)
                    mListener = (ObserverRenameDialogListener) initActivity;
                else if (initFragment != null && initFragment instanceof ObserverRenameDialogListener) {
                    mListener = (ObserverRenameDialogListener) initFragment;
                }
            }

            // inform the listener about the entered name
            if (mListener != null) {
                // If no listener is found the name is not delivered anywhere, but the dialog still
                // closes.
                mListener.onRenameDialogClosed(mInput.getText().toString(), mItemPosition);
            }

            dismiss();
        } else {
            Toast.makeText(mContext, getString(R.string.dialog_observer_rename_error), Toast.LENGTH_SHORT).show();
        }
    }

    private String getSubtitle() {
        String subtitle = null;

        switch (mRenameType) {
            case RENAME_TYPE_GROUP:
                subtitle = this.getString(R.string.dialog_observer_group_subtitle);
                break;
            case RENAME_TYPE_CLIENT:
                subtitle = this.getString(R.string.dialog_observer_client_subtitle);
                break;
        }

        return subtitle;
    }

    /**
     * Static entry point: a null nameToChange leaves the input empty with a hint, and TAG lets
     * callers find the shown dialog through the fragment manager.
     */
    public static void show(FragmentManager fm, String nameToChange, int itemPosition, int renameType) {
        ObserverRenameDialog renameDialog = new ObserverRenameDialog();
        Bundle arguments = new Bundle();
        arguments.putString(ARG_INPUT_FOR_RENAME, nameToChange);
        arguments.putInt(ARG_ITEM_POSITION, itemPosition);
        arguments.putInt(ARG_RENAME_TYPE, renameType);
        renameDialog.setArguments(arguments);
        renameDialog.show(fm, TAG);
    }

    /*
     * Interface to implement the callback functionality.
     */
    public interface ObserverRenameDialogListener {
        void onRenameDialogClosed(String pInput, int pItemPosition);
    }
}
