/*
 * Shows a help dialog for the observer client screen. Its layout holds labelled summary, products,
 * insecure, end-of-life and patched sections, and the code only sets their typefaces and the
 * dialog title, with no click handlers. onCreate stores the host activity so that onCreateView,
 * which runs afterwards, can load typefaces through its application context.
 */
package de.dalvitor.securitynews.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.util.RobotoTypeface;

public class ObserverClientHelpDialog extends DialogFragment {
    /**
     * Host activity captured in onCreate; it is null until then, so onCreateView depends on
     * onCreate having run first.
     */
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_dialog_observer_client_help, container);

        // All ten views must exist in the inflated layout: findViewById returns null for a missing
        // id, and the setTypeface calls below would then throw.
        TextView tvLabelSummary = (TextView) v.findViewById(R.id.tv_dialog_observer_client_help_label_summary);
        TextView tvContentSummary = (TextView) v.findViewById(R.id.tv_dialog_observer_client_help_content_summary);
        TextView tvLabelProducts = (TextView) v.findViewById(R.id.tv_dialog_observer_client_help_label_products);
        TextView tvContentProducts = (TextView) v.findViewById(R.id.tv_dialog_observer_client_help_content_products);
        TextView tvLabelInsecure = (TextView) v.findViewById(R.id.tv_dialog_observer_client_help_label_insecure);
        TextView tvLabelEol = (TextView) v.findViewById(R.id.tv_dialog_observer_client_help_label_eol);
        TextView tvLabelPatched = (TextView) v.findViewById(R.id.tv_dialog_observer_client_help_label_patched);
        TextView tvContentInsecure = (TextView) v.findViewById(R.id.tv_dialog_observer_client_help_content_insecure);
        TextView tvContentEol = (TextView) v.findViewById(R.id.tv_dialog_observer_client_help_content_eol);
        TextView tvContentPatched = (TextView) v.findViewById(R.id.tv_dialog_observer_client_help_content_patched);

        // Labels get the regular weight and content texts get the light weight; the application
        // context is passed rather than the activity itself.
        tvLabelSummary.setTypeface(RobotoTypeface.robotoRegular(context.getApplicationContext()));
        tvContentSummary.setTypeface(RobotoTypeface.robotoLight(context.getApplicationContext()));
        tvLabelProducts.setTypeface(RobotoTypeface.robotoRegular(context.getApplicationContext()));
        tvContentProducts.setTypeface(RobotoTypeface.robotoLight(context.getApplicationContext()));
        tvLabelInsecure.setTypeface(RobotoTypeface.robotoRegular(context.getApplicationContext()));
        tvLabelEol.setTypeface(RobotoTypeface.robotoRegular(context.getApplicationContext()));
        tvLabelPatched.setTypeface(RobotoTypeface.robotoRegular(context.getApplicationContext()));
        tvContentInsecure.setTypeface(RobotoTypeface.robotoLight(context.getApplicationContext()));
        tvContentEol.setTypeface(RobotoTypeface.robotoLight(context.getApplicationContext()));
        tvContentPatched.setTypeface(RobotoTypeface.robotoLight(context.getApplicationContext()));

        // The title goes on the dialog window instead of a header view; when the fragment is shown
        // as a dialog, getDialog() is already set by the time onCreateView runs.
        this.getDialog().setTitle(this.getString(R.string.help));

        return v;
    }
}
