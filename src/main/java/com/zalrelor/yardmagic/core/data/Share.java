/*
 * Sends feedback or invites by e-mail through a chooser, and wires the spread_the_word buttons
 * that share a charity job. The Facebook button opens a ShareDialog whose result comes back
 * through the JobReviewActivity's callbackManager, so the activity passed must be a
 * JobReviewActivity or the click fails on the cast. The e-mail button reuses sendEmail with no
 * address, and both buttons share the same text and job link.
 */
package com.zalrelor.yardmagic.core.data;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.JobReviewActivity;
import com.zalrelor.yardmagic.core.request.RequestHandler;

/**
 * E-mail and Facebook sharing.
 */
public class Share {

    /**
     * Opens an e-mail to the address (feedback), or with no address one to pass on (refer a
     * friend).
     */
    public static void sendEmail(String to, String text, Activity activity) {
        String appName = activity.getString(R.string.app_name);
        // With a null address the URI is a bare "mailto:", so the user picks the recipient; SENDTO
        // with mailto offers only e-mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (to != null ? to : "")));
        // The subject is "<app name> feedback" when an address is given, otherwise "Try <app
        // name>".
        intent.putExtra(Intent.EXTRA_SUBJECT, to != null ? appName + " feedback" : "Try " + appName);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, "Send e-mail"));
    }

    /**
     * The spread_the_word buttons share the charity job on Facebook (results through the
     * JobReviewActivity's callbackManager) or by e-mail.
     */
    public static void addShareButtonsListeners(View view, final Activity activity, int jobId) {
        final String text = "Help me make a difference with " + activity.getString(R.string.app_name) + ": ";
        // For job 42 this is baseUrl followed by "jobs/share?job_id=42".
        final String link = RequestHandler.baseUrl + "jobs/share?job_id=" + jobId;

        view.findViewById(R.id.shareFacebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareDialog shareDialog = new ShareDialog(activity);
                // The callback is registered before show, so the dialog's result reaches it.
                shareDialog.registerCallback(((JobReviewActivity) activity).callbackManager, new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        ActivityController.showToastMessage(activity, "Shared on Facebook");
                    }

                    // A cancelled share shows no message.
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException error) {
                        ActivityController.showToastMessage(activity, "Something went wrong. Please try again.");
                    }
                });
                shareDialog.show(new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(link))
                        .setQuote(text)
                        .build());
            }
        });

        view.findViewById(R.id.shareEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The body is the text followed directly by the link, after the trailing ": ".
                sendEmail(null, text + link, activity);
            }
        });
    }
}
