package de.dalvitor.securitynews.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.ui.adapter.ProfileSelectionAdapter;

/**
 * Shows a dialog containing a profile selection. Clicking "submit" sends the selected profile id
 * to the host activity.
 */
public class ProfileSelectionDialog extends DialogFragment {


    // region: <=====| Constants |=============================================================>
    public static final String TAG = ProfileSelectionDialog.class.getSimpleName();
    /**
     * Key of the initially selected position passed in through create().
     */
    private static final String BUNDLE_KEY_SELECTED_ITEM = TAG + "SelectedItem";
    // endregion: <=====| Constants |=============================================================>

    // region: <=====| Members |===============================================================>
    private Context mContext;
    private ViewGroup mListContainer;
    private ProfileSelectionAdapter mProfileSelectionAdapter;
    private int mSelectedItem;
    // endregion: <=====| Members |===============================================================>

    // region: <=====| Public Methods |========================================================>
    public static ProfileSelectionDialog create(int selectedItem) {
        ProfileSelectionDialog dialog = new ProfileSelectionDialog();

        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_KEY_SELECTED_ITEM, selectedItem);
        dialog.setArguments(bundle);

        return dialog;
    }

    // endregion: <=====| Public Methods |========================================================>

    // region: <=====| Inherited Methods |=====================================================>
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set style and theme
        int style = STYLE_NO_TITLE;
        int theme = 0;
        setStyle(style, theme);

        // Read arguments
        Bundle arguments = getArguments();
        if(arguments != null) {
            // Without the argument, the first item (position 0) is preselected.
            mSelectedItem = arguments.getInt(BUNDLE_KEY_SELECTED_ITEM, 0);
        }

        // Get the context of this fragment
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the dialog window adds the view itself.
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.layout_dialog_profile_selection, container, false);

        // get the container view of the item list
        mListContainer = (LinearLayout) dialogView.findViewById(R.id.ll_dialog_profile_selection_item_container);

        // create the profile selection list
        mProfileSelectionAdapter = new ProfileSelectionAdapter(mContext, mListContainer, mSelectedItem);
        // Items are added to mListContainer here, so the container must be looked up first.
        mProfileSelectionAdapter.createItems();

        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.tv_dialog_header_title); // dialog title
        TextView dialogSubTitle = (TextView) dialogView.findViewById(R.id.tv_dialog_header_sub); // dialog subtitle
        dialogSubTitle.setVisibility(View.GONE);
        dialogTitle.setText(R.string.dialog_profile_selection_title);

        // initialize submit button
        TextView submitButton = (TextView) dialogView.findViewById(R.id.tv_dialog_profile_selection_submit);
        submitButton.setText(getString(R.string.dialog_profile_selection_btn_submit));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter's selected position is what the host receives as selectedProfileId.
                callOnFinishDialog(mProfileSelectionAdapter.getSelectedItemPosition());
                // Dismissed after the callback so the host is called while the fragment is still
                // attached.
                dismiss();
            }
        });

        return dialogView;
    }

    /**
     * The dialog exists only from onStart on. Back can still cancel it, and a cancel sends no
     * selection to the host.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Prevent from closing the dialog when the user touches the screen area outside of the dialog
        getDialog().setCanceledOnTouchOutside(false);
    }

    // endregion: <=====| Inherited Methods |=====================================================>

    // region: <=====| Private Methods |=======================================================>
    private void callOnFinishDialog(int selectedProfileId) {
        // The host activity must implement ProfileSelectionDialogListener, otherwise the cast
        // throws ClassCastException.
        ProfileSelectionDialogListener listener = (ProfileSelectionDialogListener) mContext;
        listener.onFinishProfileSelectionDialog(selectedProfileId);
    }
    // endregion: <=====| Private Methods |=======================================================>

    /**
     * Interface to implement the callback functionality.
     */
    public interface ProfileSelectionDialogListener {
        void onFinishProfileSelectionDialog(int selectedProfileId);
    }
}
