/*
 * Builds the legal-information screen, made of a fixed section about IFIS with its links and one
 * inflated row per bundled library. Each row shows the library's name, author info and license
 * text. The three library arrays hold resource names, which initResourceArray turns into texts.
 * They must be filled in onCreate before initLicenseContent reads them by a shared index. The
 * logos and the terms link open pages for viewing, while the privacy link opens a WebViewDialog
 * inside the app.
 */
package de.dalvitor.securitynews.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.ui.dialog.WebViewDialog;
import de.dalvitor.securitynews.util.RobotoTypeface;
import de.dalvitor.securitynews.util.Utilities;

/**
 * This class shows impressum information such as lib licenses.
 */
public class ImpressumActivity extends BaseActivity
{
    /**
     * These three arrays are parallel: entry i of each describes the same library.
     * initLicenseContent loops over the length of mLibNames.
     */
    private String[] mLibNames;
    private String[] mLibInfos;
    private String[] mLibLicenses;

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impressum);

        // Each array resource lists names of string resources, not the texts themselves.
        mLibNames = initResourceArray(getResources().getStringArray(R.array.lib_names));
        mLibInfos = initResourceArray(getResources().getStringArray(R.array.lib_authors));
        mLibLicenses = initResourceArray(getResources().getStringArray(R.array.lib_licences));


        initIfisContent();
        initLicenseContent();
    }

    /**
     * Sets the toolbar title and enables the up navigation.
     */
    @Override
    protected void setupToolbar()
    {
        super.setupToolbar();
        getSupportActionBar().setTitle(getString(R.string.title_impressum));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * List all opensource licenses.
     */
    private void initLicenseContent()
    {
        ViewGroup vg = (ViewGroup) findViewById(R.id.ll_impressum__container_licences);

        LayoutInflater inflater = LayoutInflater.from(mContext);

        // For example, if mLibNames has length 3, three rows are inflated and appended in array
        // order. The other two arrays need at least that many entries.
        for (int i = 0; i < mLibNames.length; i++)
        {

            // Inflated with the container as parent so it gets matching layout params, but not
            // attached yet; addView below attaches it.
            View licenseItem = inflater.inflate(R.layout.item_impressum_licence, vg, false);
            TextView name = (TextView) licenseItem.findViewById(R.id
                                                                        .tv_item_impressum_licence_name);
            TextView info = (TextView) licenseItem.findViewById(R.id
                                                                        .tv_item_impressum_license_info);
            TextView license = (TextView) licenseItem.findViewById(R.id
                                                                           .tv_item_impressum_license_content);

            name.setText(mLibNames[i]);
            info.setText(mLibInfos[i]);
            license.setText(mLibLicenses[i]);

            // Makes web URLs inside the author and license texts clickable.
            Linkify.addLinks(info, Linkify.WEB_URLS);
            Linkify.addLinks(license, Linkify.WEB_URLS);

            vg.addView(licenseItem);

        }


    }

    /**
     * Resolves the given string resource names to their texts.
     *
     * @param resArray
     *         - the names of the string resources
     *
     * @return a array containing the texts of the resources.
     */
    private String[] initResourceArray(String[] resArray)
    {
        String[] contentArray = new String[resArray.length];

        for (int i = 0; i < resArray.length; i++)
        {
            // Each name is resolved to the text of the string resource with that name. The result
            // keeps the order and length of the input.
            contentArray[i] = Utilities.getStringResourceByName(mContext, resArray[i]);
        }
        return contentArray;
    }

    /**
     * Initiate the content for the part about IFIS.
     */
    private void initIfisContent()
    {
        TextView contentIfis;
        TextView agb;
        TextView privacy;
        TextView urlIfis;
        ImageView logoIfis;
        ImageView logoWhs;

        contentIfis = (TextView) findViewById(R.id.impressum_content_1);
        agb = (TextView) findViewById(R.id.agb);
        privacy = (TextView) findViewById(R.id.impressum_privacy);
        urlIfis = (TextView) findViewById(R.id.impressum_content_1_url);
        logoIfis = (ImageView) findViewById(R.id.ifis_logo);
        logoWhs = (ImageView) findViewById(R.id.imageView1);

        contentIfis.setTypeface(RobotoTypeface.robotoLight(mContext.getApplicationContext()));
        urlIfis.setTypeface(RobotoTypeface.robotoLight(mContext.getApplicationContext()));
        agb.setTypeface(RobotoTypeface.robotoLight(mContext.getApplicationContext()));
        privacy.setTypeface(RobotoTypeface.robotoLight(mContext.getApplicationContext()));

        contentIfis.setText(getIfisDescription());
        urlIfis.setText(
                getString(R.string.ifis_email_info) + "\n" + getString(R.string.url_ifis));

        // The anchor markup only styles the text as a link. The click listener below opens the
        // URL, because a TextView does not follow anchors without a movement method.
        agb.setText(Html.fromHtml("<a href=\"" + getString(R.string.url_agb) + "\">" + getString(
                R.string.agb) + "</a>"));
        agb.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.url_agb)));
                startActivity(intent);
            }

        });

        // Styled as a link, but a tap opens the privacy content in an in-app WebViewDialog rather
        // than a browser.
        privacy.setText(Html.fromHtml("<a href=\"" + getString(
                R.string.url_privacy) + "\">" + getString(R.string.dialog_webview_title_privacy) + "</a>"));
        privacy.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 4 selects the privacy content of the dialog
                WebViewDialog dialog = WebViewDialog.getInstance(WebViewDialog.CONTENT_TYPE_PRIVACY);
                dialog.show(getSupportFragmentManager(), WebViewDialog.TAG);
            }
        });

        // Both logos open their linked web pages for viewing.
        logoIfis.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.url_ifis)));
                startActivity(intent);
            }
        });
        logoWhs.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.url_whs)));
                startActivity(intent);
            }
        });

        // The description links only web URLs. urlIfis uses Linkify.ALL, so the e-mail line above
        // the URL becomes tappable too.
        Linkify.addLinks(contentIfis, Linkify.WEB_URLS);
        Linkify
                .addLinks(urlIfis, Linkify.ALL);

    }

    /**
     * ueber das IFIS
     *
     * @return die Beschreibung im String format
     */
    private String getIfisDescription()
    {
        // Single newlines join the lines within each block, and blank lines separate the three
        // blocks.
        return getString(R.string.name_ifis_long) + " - " + getString(R.string.name_ifis_short)
               + "\n" + getString(R.string.name_whs)

               + "\n\n" + getString(R.string.name_marktplatz_dalvitor)
               + "\n" + getString(R.string.url_dalvitor)
               + "\n\n" + getString(R.string.fhge_adr_str)
               + "\n" + getString(R.string.fhge_adr_plz_ort) + "\n";

    }
}
