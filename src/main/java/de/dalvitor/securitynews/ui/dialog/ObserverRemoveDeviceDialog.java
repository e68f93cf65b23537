/*
 * Asks the user to confirm removing a device, using a custom layout with its own header and
 * positive and negative text views instead of AlertDialog buttons. A positive click calls
 * doObserverRemoveDeviceDialogPositive on the hosting ObserverPreferenceActivity and then
 * dismisses. A negative click only dismisses.
 */
package de.dalvitor.securitynews.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.ui.activity.ObserverPreferenceActivity;

public class ObserverRemoveDeviceDialog extends DialogFragment {
    /**
     * Set in onCreate and cast to ObserverPreferenceActivity on confirm, so the dialog must be
     * shown from that activity.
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
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view itself.
        View dialogView = inflater.inflate(R.layout.layout_dialog_observer_remove_device, container, false);

        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.tv_dialog_header_title); // dialog title
        TextView dialogSubTitle = (TextView) dialogView.findViewById(R.id.tv_dialog_header_sub); // dialog subtitle
        dialogTitle.setText(getString(R.string.dialog_observer_remove_device_title));

        dialogSubTitle.setVisibility(View.GONE);

        TextView btnPositive = (TextView) dialogView.findViewById(R.id.tv_dialog_positive);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ObserverPreferenceActivity) mContext).doObserverRemoveDeviceDialogPositive();
                dismiss();
            }
        });

        TextView btnNegative = (TextView) dialogView.findViewById(R.id.tv_dialog_negative);
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return dialogView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Asks for the soft keyboard to be shown whenever the dialog window gets focus.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}
