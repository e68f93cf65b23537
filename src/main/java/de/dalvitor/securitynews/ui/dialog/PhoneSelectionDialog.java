/*
 * Lets the user pick between a phone number and a mobile number passed in through getInstance.
 * onCreate reads both from the arguments and replaces a missing one with a not-available text. The
 * adapter shows them as two fixed rows. Clicking a row hands that row's text to the fragment in
 * R.id.content_frame, which must implement PhoneSelectionListener, and then dismisses the dialog.
 */
package de.dalvitor.securitynews.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.util.RobotoTypeface;

public class PhoneSelectionDialog extends DialogFragment {

    public static final String TAG = "dialog_phone_selection";
    private static final String LOG_TAG = PhoneSelectionDialog.class.getSimpleName();

    /**
     * Bundle keys written by getInstance and read back in onCreate.
     */
    private static final String ARG_PHONE_NUMBER = "argPhoneNumber";
    private static final String ARG_MOBILE_NUMBER = "argMobileNumber";

    private String phoneNumber;
    private String mobileNumber;
    /**
     * Row positions; the adapter's count of 2 covers exactly these two.
     */
    private static final int POS_PHONE_NUMBER = 0;
    private static final int POS_MOBILE_NUMBER = 1;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        Bundle bundle = getArguments();
        // Unless both keys are present, neither is read, and both numbers then fall back below.
        if (null != bundle && bundle.containsKey(ARG_PHONE_NUMBER) && bundle.containsKey(ARG_MOBILE_NUMBER)) {
            phoneNumber = bundle.getString(ARG_PHONE_NUMBER);
            mobileNumber = bundle.getString(ARG_MOBILE_NUMBER);
        }
        // A null number becomes the not-available string, and a click on that row then passes on
        // that string.
        if (null == phoneNumber) {
            phoneNumber = getString(R.string.not_available);
        }
        if (null == mobileNumber) {
            mobileNumber = getString(R.string.not_available);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_dialog_phone_selection, container);

        ListView lv = (ListView) view.findViewById(R.id.lv_dialog_phone_selection);
        lv.setAdapter(new ListAdapter());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog().setTitle(getString(R.string.select_number));
    }

    /**
     * Fixed two-row adapter that reads the outer fragment's numbers directly instead of a data
     * list.
     */
    private class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are recycled: a new row is inflated and its TextViews are cached in a
            // ViewHolder tag, while a reused row gets its holder back from the tag.
            if (null == convertView) {
                convertView = LayoutInflater.from(context).inflate(R.layout.phone_selection_dialog_item, null);
                holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.label_phone_selection_dialog_item);
                holder.number = (TextView) convertView.findViewById(R.id.tv_phone_selection_dialog_item);
                holder.label.setTypeface(RobotoTypeface.robotoRegular(context));
                holder.number.setTypeface(RobotoTypeface.robotoRegular(context));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Stays empty for a position outside the two cases, though getCount limits positions
            // to 0 and 1.
            String finalNumber = "";
            switch (position) {
                case POS_PHONE_NUMBER:
                    holder.label.setText(getString(R.string.botschafter_item_label_phone));
                    holder.number.setText(phoneNumber);
                    finalNumber = phoneNumber;
                    break;
                case POS_MOBILE_NUMBER:
                    holder.label.setText(getString(R.string.botschafter_item_label_mobile));
                    holder.number.setText(mobileNumber);
                    finalNumber = mobileNumber;
                    break;
            }
            // Return value must be effectively final to be used in an inner class.
            final String finalNumberCpy = finalNumber;
            convertView.setOnClickListener(null);
            // A recycled row gets a new listener on each bind, so it reports the number it now
            // shows rather than an earlier one.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callOnFinishDialog(finalNumberCpy);
                }
            });

            return convertView;
        }
    }

    /**
     * Factory that puts the numbers into the arguments bundle so onCreate can read them back;
     * either number may be null.
     */
    public static PhoneSelectionDialog getInstance(String phoneNumber, String mobileNumber) {
        PhoneSelectionDialog pd = new PhoneSelectionDialog();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_PHONE_NUMBER, phoneNumber);
        bundle.putString(ARG_MOBILE_NUMBER, mobileNumber);
        pd.setArguments(bundle);
        return pd;
    }

    private void callOnFinishDialog(String number) {
        // The fragment in R.id.content_frame is cast without a check, so it must be present and
        // implement PhoneSelectionListener.
        PhoneSelectionListener listener = (PhoneSelectionListener) getFragmentManager().findFragmentById(R.id.content_frame);
        listener.onFinishPhoneSelectionDialog(number);
        getDialog().dismiss();
    }

    public interface PhoneSelectionListener {
        void onFinishPhoneSelectionDialog(String number);
    }

    /**
     * Caches a row's two TextViews so getView avoids repeating findViewById calls.
     */
    private static class ViewHolder {
        private TextView label;
        private TextView number;
    }
}
