/*
 * Shows fixed feedback texts with two tap targets. The mail link opens a chooser to send a
 * plain-text message with the recipient and subject filled in. The donation image opens a web page
 * for viewing. All views are looked up, filled and styled once, in onCreate, right after the
 * layout is set.
 */
package de.dalvitor.securitynews.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.dalvitor.securitynews.R;
import de.dalvitor.securitynews.util.RobotoTypeface;

/**
 * This is a basic Feedback Page that provides the user with common text information.
 */
public class FeedbackActivity extends BaseActivity
{


    private TextView  mShowContent;
    private TextView  mShowEmailContent;
    private TextView  mShowMail;
    private ImageView mShowDonation;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setupContent();
    }


    @Override
    protected void setupToolbar()
    {
        super.setupToolbar();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.title_feedback));
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void setupContent()
    {
        mShowContent = (TextView) findViewById(R.id.feedback_content_tv);
        mShowEmailContent = (TextView) findViewById(R.id.feedback_email_tv);
        mShowMail = (TextView) findViewById(R.id.feedback_email_link_tv);
        mShowDonation = (ImageView) findViewById(R.id.feedback_donation_link_iv);

        // Texts come from string resources rather than the layout. The body uses a light Roboto
        // typeface and the mail link a bold one.
        mShowContent.setText(R.string.feedback_content);
        mShowEmailContent.setText(R.string.feedback_email);
        mShowMail.setText(R.string.feedback_email_link);

        mShowContent.setTypeface(RobotoTypeface.robotoLight(mContext.getApplicationContext()));
        mShowMail.setTypeface(RobotoTypeface.robotoBold(mContext.getApplicationContext()));

        mShowMail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // ACTION_SEND with type text/plain can be handled by mail and sharing apps, and
                // the chooser lets the user pick one. EXTRA_EMAIL must be passed as a String
                // array.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"apps@project.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback: ");
                startActivity(Intent.createChooser(intent, "Feedback senden..."));
            }
        });
        mShowDonation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // ACTION_VIEW with an https Uri is handed to whichever app views web pages,
                // usually a browser.
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.project.example/spenden")));
            }
        });

    }
}
