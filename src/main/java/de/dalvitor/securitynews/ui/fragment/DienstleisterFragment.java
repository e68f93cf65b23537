/*
 * Shows three fixed service providers in an expandable list. Each group row gives a provider's
 * name and buzz words, and its single child row gives the address, a description and buttons for
 * mail, homepage and phone. onCreate starts GetDienstleisterTask, which builds the entries off the
 * UI thread. onPostExecute stores them in dienstleisterDataList and calls the adapter's
 * notifyDataSetChanged, which makes the list visible. Until then the list field is null and the
 * adapter reports no groups. onPostExecute needs listAdapter, which onCreateView creates, so the
 * view must exist before the task finishes.
 */
package de.dalvitor.securitynews.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.dto.DienstleisterDTO;
import de.dalvitor.securitynews.util.Logo;
import de.dalvitor.securitynews.util.RobotoTypeface;
import de.dalvitor.securitynews.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class DienstleisterFragment extends Fragment {

    private static final String LOG_TAG = DienstleisterFragment.class.getSimpleName();

    /**
     * Set from getActivity in onCreate and used to inflate rows and load typefaces.
     */
    private Context context;
    private ExpandableListView listView;
    /**
     * Null until onPostExecute assigns it. The task and the adapter share it, and both touch it
     * only on the UI thread.
     */
    private List<DienstleisterDTO> dienstleisterDataList;
    private ListAdapter listAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity is non-null here, because onCreate runs after the fragment has been
        // attached.
        context = getActivity();
        setHasOptionsMenu(true);
        // Runs before any view exists, and its result reaches the screen only through listAdapter.
        new GetDienstleisterTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_dienstleister, container, false);
        listView = (ExpandableListView) rootView.findViewById(R.id.lv_dienstleister);

        Logo.initFooterLogoIfis(context, (ImageView) rootView.findViewById(R.id.iv_footer_ifis_static));

        // The adapter is kept across view recreations of the same fragment instance, so a rebuilt
        // view gets the data already loaded instead of an empty list.
        if (listAdapter == null) {
            listAdapter = new ListAdapter();
        }
        listView.setAdapter(listAdapter);

        return rootView;
    }

    /**
     * Builds the provider list entirely in code, without network or disk access. Only
     * onPostExecute touches fragment state.
     */
    private class GetDienstleisterTask extends AsyncTask<Void, Void, List<DienstleisterDTO>> {

        @Override
        protected List<DienstleisterDTO> doInBackground(Void... params) {

            // Entries are added in display order and become group positions 0, 1 and 2.
            List<DienstleisterDTO> result = new ArrayList<>();
            final DienstleisterDTO ifisDTO = new DienstleisterDTO();
            ifisDTO.name = "Musterlabor Netzschutz - mln";
            ifisDTO.kontakt1 = "Musterhochschule";
            ifisDTO.kontakt2 = "Beispielstraße 1";
            ifisDTO.kontakt3 = "D-12345 Musterstadt";
            ifisDTO.information = "Das Musterlabor Netzschutz - mln ist eine fachbereichsübergreifende wissenschaftliche Einrichtung der Musterhochschule. Neben der Forschung und Entwicklung sind wir ein kreativer Dienstleister auf dem Gebiet des Netzschutzes.";
            // This is a one-element array whose single string already contains commas, so the join
            // in getGroupView leaves the text as written.
            ifisDTO.buzzWords = new String[]{"Live-Hacking, Penetrationstest"};
            ifisDTO.homepage = "https://www.mln-netzschutz.example";
            ifisDTO.phone = "+490000000000";
            ifisDTO.mail = "office@mln-netzschutz.example";
            result.add(ifisDTO);
            final DienstleisterDTO tuvDTO = new DienstleisterDTO();
            tuvDTO.name = "Prüfstelle Beispiel GmbH";
            tuvDTO.kontakt1 = "Beispiel Gruppe";
            tuvDTO.kontakt2 = "Musterweg 2";
            tuvDTO.kontakt3 = "12345 Musterstadt";
            tuvDTO.information = "Prüfstelle Beispiel ist einer der führenden Prüfdienstleister für IT-Sicherheit. Prüfstelle Beispiel unterstützt Hersteller, Betreiber und Anwender von IT-Systemen, IT-Produkten sowie IT-Infrastrukturen durch Prüfung und Zertifizierung, ihre Unternehmenswerte zu bewahren.";
            tuvDTO.buzzWords = new String[]{"Cyber Security, Web Application Security, Penetrationstests"};
            tuvDTO.homepage = "https://www.pruefstelle-beispiel.example";
            tuvDTO.phone = "+49 000 0000-1";
            tuvDTO.mail = "info@pruefstelle-beispiel.example";
            result.add(tuvDTO);
            final DienstleisterDTO sirrixDTO = new DienstleisterDTO();
            sirrixDTO.name = "Muster AG";
            sirrixDTO.kontakt1 = "Hauptsitz Musterstadt";
            sirrixDTO.kontakt2 = "Am Beispielpark 3";
            sirrixDTO.kontakt3 = "12345 Musterstadt";
            sirrixDTO.information = "Die Muster AG ist einer der weltweit führenden Anbieter von Trusted Computing-Technologien. Zu den Muster Sicherheitslösungen zählen: „Muster Browser“ „Muster VPN“ „Muster Disk“ „Muster Desktop“ „Muster Mobil“. Die Muster AG ist daneben Spezialist für Verschlüsselung von ISDN, VoIP und TETRA sowie bei HF/VHF/UHF Funksystemen.";
            sirrixDTO.buzzWords = new String[]{"Muster Browser, Muster Mobil, Muster Disk"};
            sirrixDTO.homepage = "https://www.muster-ag.example";
            sirrixDTO.phone = "+49 000 000 00 - 2";
            sirrixDTO.mail = "info@muster-ag.example";
            result.add(sirrixDTO);

            return result;
        }

        @Override
        protected void onPostExecute(List<DienstleisterDTO> result) {
            // Runs on the UI thread; with the three fixed entries it logs a count of 3.
            Utilities.logInfo(LOG_TAG, result.size() + " Dienstleister gefunden.");
            dienstleisterDataList = result;
            // Goes through the adapter's override, which also makes the list visible.
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapts dienstleisterDataList with one group per provider and one child per group, and both
     * rows read the same DTO.
     */
    private class ListAdapter extends BaseExpandableListAdapter {

        private static final int ITEM_TYPE_DEFAULT = 0;
        private static final int ITEM_TYPE_EXTRA = 1;

        /**
         * Counts the rows placed before the providers. getGroup subtracts it and getGroupCount
         * adds it, so at 0, group position n maps to list index n.
         */
        private static final int EXTRA_ITEMS = 0;

        /**
         * Only ever switches the list from GONE to VISIBLE, and only once it has entries.
         * dienstleisterDataList must already be set, as onPostExecute ensures.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            if (!dienstleisterDataList.isEmpty() && listView.getVisibility() == View.GONE) {
                listView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public View getGroupView(int groupPos, boolean isExpanded, View convertView, ViewGroup parent) {

            // Android hands back only a convertView of the same group type, so the cast to that
            // type's holder matches.
            int type = getGroupType(groupPos);
            switch (type) {
                case ITEM_TYPE_EXTRA: {
                    // view holder
                    TextView t;
                    if (convertView == null) {
                        convertView = LayoutInflater.from(context).inflate(R.layout.dienstleister_info_item, null);
                        t = (TextView) convertView.findViewById(R.id.tv_dienstleister_header_item);
                        t.setTypeface(RobotoTypeface.robotoLight(context));
                        convertView.setTag(t);
                    } else {
                        t = (TextView) convertView.getTag();
                    }

                    // initialization
                    t.setText(R.string.dienstleister_info);
                }
                break;
                case ITEM_TYPE_DEFAULT: {
                    // view holder
                    ViewHolder holder;
                    // A row is inflated once per recycled view. The holder stored as its tag saves
                    // the lookups and typeface setup on later binds.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(context).inflate(R.layout.dienstleister_list_item, null);
                        holder = new ViewHolder();
                        holder.name = (TextView) convertView.findViewById(R.id.tv_dienstleister_list_item_name);
                        holder.buzzWords = (TextView) convertView.findViewById(R.id.tv_dienstleister_list_item_buzzword);
                        holder.logo = (ImageView) convertView.findViewById(R.id.iv_dienstleister_list_item_logo);

                        holder.name.setTypeface(RobotoTypeface.robotoRegular(context));
                        holder.buzzWords.setTypeface(RobotoTypeface.robotoLight(context));
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    // initialization
                    DienstleisterDTO dto = getGroup(groupPos);
                    holder.name.setText(dto.name);
                    // Joins the entries with commas, then drops the trailing comma. For {"A, B"}
                    // the loop gives "A, B," and substring gives "A, B"; for {"x", "y"} the result
                    // is "x,y". An empty array leaves "", and substring(0, -1) then throws, so
                    // each provider needs at least one entry.
                    String buzzWords = "";
                    for(String buzzword : dto.buzzWords) {
                        buzzWords += buzzword + ",";
                    }
                    buzzWords = buzzWords.substring(0, buzzWords.length() - 1);
                    holder.buzzWords.setText(buzzWords);
                }
                break;
                default:
                    break;
            }

            return convertView;
        }

        /**
         * Builds the single detail row of a group. Its holder is cached as for groups, but the
         * text and click listeners are set on every bind, because a recycled row may have shown
         * another provider.
         */
        @Override
        public View getChildView(int groupPos, int childPos, boolean isExpanded, View convertView, ViewGroup viewGroup) {

            // view holder
            ChildViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.dienstleister_list_child_item, null);
                holder = new ChildViewHolder();
                holder.labelKontakt = (TextView) convertView.findViewById(R.id.tv_dienstleister_list_child_item_label_kontakt);
                holder.kontakt1 = (TextView) convertView.findViewById(R.id.tv_dienstleister_list_child_item_kontakt_1);
                holder.kontakt2 = (TextView) convertView.findViewById(R.id.tv_dienstleister_list_child_item_kontakt_2);
                holder.kontakt3 = (TextView) convertView.findViewById(R.id.tv_dienstleister_list_child_item_kontakt_3);
                holder.labelInformation = (TextView) convertView.findViewById(R.id.tv_dienstleister_list_child_item_label_information);
                holder.information = (TextView) convertView.findViewById(R.id.tv_dienstleister_list_child_item_information);
                holder.labelMail = (TextView) convertView.findViewById(R.id.tv_dienstleister_list_child_item_label_email);
                holder.labelHomepage = (TextView) convertView.findViewById(R.id.tv_dienstleister_list_child_item_label_homepage);
                holder.labelKontakt = (TextView) convertView.findViewById(R.id.tv_dienstleister_list_child_item_label_kontakt);

                holder.btnMail = (LinearLayout) convertView.findViewById(R.id.ll_dienstleister_list_child_item_email);
                holder.btnHomepage = (LinearLayout) convertView.findViewById(R.id.ll_dienstleister_list_child_item_homepage);
                holder.btnPhone = (LinearLayout) convertView.findViewById(R.id.ll_dienstleister_list_child_item_phone);

                holder.labelKontakt.setTypeface(RobotoTypeface.robotoRegular(context.getApplicationContext()));
                holder.kontakt1.setTypeface(RobotoTypeface.robotoLight(context.getApplicationContext()));
                holder.kontakt2.setTypeface(RobotoTypeface.robotoLight(context.getApplicationContext()));
                holder.kontakt3.setTypeface(RobotoTypeface.robotoLight(context.getApplicationContext()));
                holder.labelInformation.setTypeface(RobotoTypeface.robotoRegular(context.getApplicationContext()));
                holder.information.setTypeface(RobotoTypeface.robotoLight(context.getApplicationContext()));
                holder.labelMail.setTypeface(RobotoTypeface.robotoRegular(context.getApplicationContext()));
                holder.labelHomepage.setTypeface(RobotoTypeface.robotoRegular(context.getApplicationContext()));
                holder.labelKontakt.setTypeface(RobotoTypeface.robotoRegular(context.getApplicationContext()));

                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }

            // initialization
            final DienstleisterDTO dto = getGroup(groupPos);
            holder.kontakt1.setText(dto.kontakt1);
            holder.kontakt2.setText(dto.kontakt2);
            holder.kontakt3.setText(dto.kontakt3);
            holder.information.setText(dto.information);
            holder.btnMail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_SEND with text/plain puts the address in EXTRA_EMAIL, and the chooser
                    // lets the user pick a mail app each time.
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{dto.mail});
                    startActivity(Intent.createChooser(emailIntent, "E-Mail senden..."));
                }
            });

            holder.btnHomepage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the homepage URI to whatever app can view it.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(dto.homepage));
                    startActivity(i);
                }
            });

            holder.btnPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // trim removes only outer spaces and leaves inner ones, so "+49 000 0000-1"
                    // becomes "tel:+49 000 0000-1". ACTION_DIAL opens the dialer with the number
                    // filled in and does not place the call.
                    String uri = "tel:" + dto.phone.trim();
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(uri));
                    startActivity(intent);
                }
            });

            return convertView;
        }

        @Override
        public DienstleisterDTO getGroup(int groupPos) {
            // Returns null while no data has arrived. getGroupCount is 0 then, so the list asks
            // for no position.
            return dienstleisterDataList != null ? dienstleisterDataList.get(groupPos - EXTRA_ITEMS) : null;
        }

        @Override
        public DienstleisterDTO getChild(int groupPos, int childPos) {
            // Each group's only child is the provider itself.
            return dienstleisterDataList != null ? dienstleisterDataList.get(groupPos) : null;
        }

        @Override
        public int getGroupCount() {
            // With the fixed data this is 3 plus EXTRA_ITEMS, and it stays 0 until the task
            // delivers.
            return dienstleisterDataList != null ? dienstleisterDataList.size() + EXTRA_ITEMS : 0;
        }

        @Override
        public int getChildrenCount(int groupPos) {
            return 1;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Every id is 0, so hasStableIds returns false and the list cannot use ids to follow
            // rows across updates.
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows are not selectable as list items; their mail, homepage and phone layouts
            // react through their own click listeners.
            return false;
        }

        @Override
        public int getGroupType(int groupPosition) {
            return ITEM_TYPE_DEFAULT;
        }

        @Override
        public int getGroupTypeCount() {
            // getGroupType must return a value from 0 to this count minus 1, and with a count of 1
            // only ITEM_TYPE_DEFAULT fits.
            return 1;
        }
    }

    /**
     * Caches a group row's child views and is stored as the row's tag.
     */
    private static class ViewHolder {

        private TextView name;
        private TextView buzzWords;
        private ImageView logo;
    }

    /**
     * Caches a detail row's text views and its three clickable layouts, and is stored as the row's
     * tag.
     */
    private static class ChildViewHolder {
        private TextView labelKontakt;
        private TextView kontakt1;
        private TextView kontakt2;
        private TextView kontakt3;
        private TextView labelInformation;
        private TextView information;
        private TextView labelMail;
        private TextView labelHomepage;
        private TextView labelPhone;

        private LinearLayout btnMail;
        private LinearLayout btnHomepage;
        private LinearLayout btnPhone;
    }
}
