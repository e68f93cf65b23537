/*
 * Base for title-less information dialogs: a subclass names a content layout through
 * getContentView, and onCreateView inflates it into the frame of a shared layout below a header.
 * The title defaults to a fixed string resource, and getTitle and getSubTitle can be overridden to
 * change the header.
 */
package de.dalvitor.securitynews.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.dalvitor.securitynews.R;

public abstract class InfoDialog extends DialogFragment {

    @SuppressWarnings("unused")
    public static final String TAG = InfoDialog.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.dialog_info, container, false);

        FrameLayout contentFrame = (FrameLayout) rootView.findViewById(R.id.fl_dialog_info_content);
        TextView title = (TextView) rootView.findViewById(R.id.tv_dialog_header_title);
        TextView subTitle = (TextView) rootView.findViewById(R.id.tv_dialog_header_sub);

        // Inflated with the frame as parent for layout parameters but not attached, hence the
        // explicit addView.
        View contentView = inflater.inflate(getContentView(), contentFrame, false);
        contentFrame.addView(contentView);

        title.setText(getTitle());

        // The default null subtitle hides the subtitle view; a subclass returning text shows it
        // instead.
        if (getSubTitle() != null)
            subTitle.setText(getSubTitle());
        else
            subTitle.setVisibility(View.GONE);

        return rootView;
    }

    public String getSubTitle() {
        return null;
    }

    public String getTitle() {
        return getString(R.string.dialog_info_title);
    }

    abstract public int getContentView();
}
