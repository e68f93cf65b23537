/*
 * Offers a two-item help menu for the observer setup. The first item opens a WebViewDialog with
 * observer setup content, and the second opens the video tutorial URL with an ACTION_VIEW intent.
 * The list is built in onCreateView and its click handler is attached in onStart; any click closes
 * this dialog.
 */
package de.dalvitor.securitynews.ui.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.dalvitor.securitynews.R;

public class ObserverSelectHelpDialog extends DialogFragment {
    public static final String TAG = "dialog_select_help_dialog";
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_dialog_observer_select, null);

        listView = (ListView) v.findViewById(R.id.lv_dialog_observer_select);
        // Items come from the string array, and its order must match the position checks in the
        // click handler.
        listView.setAdapter((new ArrayAdapter<>(getActivity(), R.layout.simple_list_item, R.id.tv_simple_list_item, getResources().getStringArray(R.array.dialog_observer_select_help))));

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        this.getDialog().setTitle(this.getString(R.string.dialog_observer_select_help_title));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions other than 0 and 1 open nothing but still dismiss the dialog.
                if (position == 0) {
                    WebViewDialog helpDialog = WebViewDialog.getInstance(WebViewDialog.CONTENT_TYPE_OBSERVER_SETUP);
                    // Shown through the activity's fragment manager, so the new dialog is hosted
                    // by the activity rather than by this one, which is dismissed right after.
                    helpDialog.show(ObserverSelectHelpDialog.this.getActivity().getSupportFragmentManager(), WebViewDialog.TAG);
                } else if (position == 1) {
                    Intent videoTutorial = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_observer_video_tutorial)));
                    startActivity(videoTutorial);
                }
                getDialog().dismiss();
            }
        });
    }
}
