/*
 * Asks for a group name in a title-less dialog and hands it to the fragment in content_frame.
 * onCreateView builds the header, the buttons and the name field, and onStart keeps the soft
 * keyboard open. The positive button and the keyboard Done action both go through
 * callOnFinishDialog, which passes on any non-empty name and otherwise shows a toast and keeps the
 * dialog open; the negative button just dismisses.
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

public class ObserverAddGroupDialog extends DialogFragment implements TextView.OnEditorActionListener {

    private EditText mGroupname;
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // Activity context used for the empty-name toast.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.layout_dialog_add_observer_group, container, false);

        mGroupname = (EditText) rootView.findViewById(R.id.et_dialog_add_group_name);

        TextView title = (TextView) rootView.findViewById(R.id.tv_dialog_header_title);
        TextView subTitle = (TextView) rootView.findViewById(R.id.tv_dialog_header_sub);

        title.setText(getString(R.string.dialog_observer_add_title));
        subTitle.setText(getString(R.string.dialog_observer_group_subtitle));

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

        mGroupname.requestFocus();
        // Only Done on the name field submits; other editor actions are left to the field.
        mGroupname.setOnEditorActionListener(this);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart, once the dialog window exists.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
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

    private void callOnFinishDialog() {
        // Only emptiness is checked, so "  " of length 2 is passed on unchanged, spaces included.
        if(mGroupname.getText().toString().length() > 0){
            // The fragment in content_frame must implement ObserverAddDialogListener, or this cast
            // fails.
            ObserverAddDialogListener activity = (ObserverAddDialogListener) getFragmentManager().findFragmentById(R.id.content_frame);
            activity.onFinishAddDialog(mGroupname.getText().toString());
            dismiss();
        }else {
            Toast.makeText(mContext, "Der Name darf nicht leer sein.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Implemented by the fragment hosted in content_frame, which receives the entered name.
     */
    public interface ObserverAddDialogListener{
        void onFinishAddDialog(String groupName);
    }
}
