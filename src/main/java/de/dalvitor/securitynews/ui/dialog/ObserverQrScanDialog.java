/*
 * Builds a titled confirmation dialog for starting a QR scan from the add-phone screen.
 * onCreateDialog assembles an AlertDialog from a custom header view and two buttons. Once the
 * dialog's buttons exist, onStart attaches the positive-button handler, which closes the dialog
 * and calls back into the hosting ObserverAddPhoneActivity.
 */
package de.dalvitor.securitynews.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.ui.activity.ObserverAddPhoneActivity;

public class ObserverQrScanDialog extends DialogFragment {
    /**
     * Host activity, later cast to ObserverAddPhoneActivity; if this dialog is shown from any
     * other activity, the positive click throws ClassCastException.
     */
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set style and theme
        int style = STYLE_NO_TITLE;
        int theme = 0;
        setStyle(style, theme);

        mContext = getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Inflate the dialog layout
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.layout_dialog_observer_qr_scan, null);

        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.tv_dialog_header_title); // dialog title
        TextView dialogSubTitle = (TextView) dialogView.findViewById(R.id.tv_dialog_header_sub); // dialog sub title
        dialogTitle.setText(getString(R.string.dialog_observer_qr_scan_title));

        // Only the title is used; the subtitle is GONE so it takes no space.
        dialogSubTitle.setVisibility(View.GONE);

        builder.setView(dialogView);

        builder.setPositiveButton(getString(R.string.button_observerqrscandialog_positive), null);
        // The negative button has a null listener, so a click only dismisses the dialog through
        // AlertDialog's default button handling.
        builder.setNegativeButton(getString(R.string.button_observerqrscandialog_negative), null);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog() is null when the fragment is not shown as a dialog, and all button wiring is
        // then skipped.
        AlertDialog dialog = (AlertDialog) getDialog();
        if(dialog != null) {
            Button buttonPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

            buttonPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses before the callback, so the activity's scan flow starts with this
                    // dialog already closing.
                    dialog.dismiss();
                    ((ObserverAddPhoneActivity) mContext).doQrScanDialogPositiveClick();
                }
            });

            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            dialog.show();
        }
    }
}
