/*
 * Shows a list of strings as tappable rows under an optional header, reports the tapped row's
 * index to a listener, then closes. show packs the strings, title and subtitle into the arguments;
 * onCreate reads them back and onCreateView builds the header and one row per string. The listener
 * is resolved only when a row is tapped: first the one from the setter, then the hosting activity,
 * then the fragment in content_frame.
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
import android.view.Window;
import android.widget.TextView;

import de.dalvitor.securitynews.R;

public class ListDialog extends DialogFragment {

    private static final String TAG = ListDialog.class.getSimpleName();

    private static final String BUDNLE_KEY_CONTENT = TAG + "Content";
    private static final String BUNDLE_KEY_TITLE = TAG + "Title";
    private static final String BUNDLE_KEY_SUBTITLE = TAG + "Subtitle";

    /**
     * Row texts in display order; a row's index here is what the listener receives.
     */
    private String[] mDialogContent;
    private String mTitle;
    private String mSubTitle;

    /**
     * Stays null unless setListDialogListener is called; show never sets it.
     */
    private ListDialogListener mListener = null;

    public interface ListDialogListener {
        void onListDialogClosed(int position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        final Bundle args = getArguments();
        if (args != null) {
            mDialogContent = args.getStringArray(BUDNLE_KEY_CONTENT);
            mTitle = args.getString(BUNDLE_KEY_TITLE);
            mSubTitle = args.getString(BUNDLE_KEY_SUBTITLE);
        }
        // Content is required, so a null array from show or a missing argument bundle ends here
        // with IllegalArgumentException.
        if (mDialogContent == null)
            throw new IllegalArgumentException("Content cannot be null");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final LayoutInflater layoutInflater = inflater;
        final View v = layoutInflater.inflate(R.layout.layout_dialog_context, container, false);

        final ViewGroup contentContainer = (ViewGroup) v.findViewById(R.id.ll_dialog_context_container_content);

        initHeader(v);
        initContent(contentContainer, layoutInflater);

        return v;
    }

    public void setListDialogListener(ListDialogListener listener) {
        mListener = listener;
    }

    private void initHeader(View v) {
        TextView title = (TextView) v.findViewById(R.id.tv_dialog_header_title);
        TextView subTitle = (TextView) v.findViewById(R.id.tv_dialog_header_sub);

        // A null title or subtitle from show hides its view instead of showing empty text.
        if (mTitle != null)
            title.setText(mTitle);
        else
            title.setVisibility(View.GONE);

        if (mSubTitle != null)
            subTitle.setText(mSubTitle);
        else
            subTitle.setVisibility(View.GONE);
    }

    private void initContent(ViewGroup contentContainer, LayoutInflater inflater) {

        // Clears the container so rows are not duplicated when the view is built again.
        contentContainer.removeAllViews();

        for (int i = 0; i < mDialogContent.length; i++) {
            final String s = mDialogContent[i];
            final TextView contentItem = (TextView) inflater.inflate(R.layout.dialog_context_item, contentContainer, false);
            contentItem.setText(s);
            // The row's own index is stored as its tag and read back on click; for content
            // {"A","B","C"} tapping "B" reports position 1.
            contentItem.setTag(i);
            contentItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callDialogListener((Integer) contentItem.getTag());
                }
            });
            contentContainer.addView(contentItem);
        }
    }

    private void callDialogListener(int position) {
        // An injected listener skips this lookup; the lookup result is kept in mListener.
        if (mListener == null) {
            Activity activity = getActivity();
            Fragment fragment = getFragmentManager().findFragmentById(R.id.content_frame);
            if (activity instanceof ListDialogListener)
                mListener = (ListDialogListener) activity;
            else if (fragment != null && fragment instanceof ListDialogListener)
                mListener = (ListDialogListener) fragment;
        }
        // With no listener found, the tap still closes the dialog without reporting a position.
        if (mListener != null)
            mListener.onListDialogClosed(position);
        getDialog().dismiss();
    }

    public static void show(FragmentManager fm, String[] content, String title, String subtitle) {

        ListDialog dialog = new ListDialog();
        Bundle args = new Bundle();

        args.putStringArray(BUDNLE_KEY_CONTENT, content);
        args.putString(BUNDLE_KEY_TITLE, title);
        args.putString(BUNDLE_KEY_SUBTITLE, subtitle);

        dialog.setArguments(args);
        dialog.show(fm, TAG);
    }
}
