/*
 * Downloads one bitmap from the URL passed to execute and uses it according to the constructor
 * that was called. A job image task adds each image to the review screen and starts a new task for
 * the next id. A profile task resizes the image onto ActivityController.user and, on registration,
 * completes the social login. A provider details task shows the image as a circle. Cancelling any
 * task clears the images on Data.job.
 */
package com.zalrelor.yardmagic.core.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.facebook.login.LoginManager;
import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.JobReviewActivity;
import com.zalrelor.yardmagic.core.controllers.AddImagesController;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.utils.BitmapUtility;
import com.zalrelor.yardmagic.login.LoginManagerYM;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Asynchronous task to get either a profile picture or the images of a job
 */
public class LoadImage extends AsyncTask<String, Void, Bitmap> {

    /**
     * Ids of all images of the job; pos is the index of the image this task loads.
     */
    private ArrayList<Integer> idPics = new ArrayList<>();
    private int pos;
    private JobReviewActivity jobReviewActivity = null;
    private int layoutID;
    private String typeRequest = "";
    private LoginManagerYM loginManagerYM;
    private ProgressBar progressBar;
    private boolean isProvider;
    private View view;
    private boolean isProviderDetailsView = false;

    LoadImage(ArrayList<Integer> idPics, int pos, JobReviewActivity jobReviewActivity, int layoutID, ProgressBar progressBar) {
        this.idPics = idPics;
        this.pos = pos;
        this.jobReviewActivity = jobReviewActivity;
        this.layoutID = layoutID;
        this.progressBar = progressBar;
    }

    public LoadImage(LoginManagerYM loginManagerYM, String typeRequest, boolean isProvider) {
        this.loginManagerYM = loginManagerYM;
        this.typeRequest = typeRequest;
        this.isProvider = isProvider;
    }

    public LoadImage(boolean isProviderDetailsView, View view) {

        this.isProviderDetailsView = isProviderDetailsView;
        this.view = view;
    }

    @Override
    protected Bitmap doInBackground(String... url) {
        String imageURL = url[0];
        Bitmap bitmapImage = null;
        try {
            InputStream in = new URL(imageURL).openStream();
            bitmapImage = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {

        }
        return bitmapImage;
    }

    @Override
    protected void onPostExecute(Bitmap result) {

        if (!isProviderDetailsView) {
            if (jobReviewActivity == null) {
                if (result != null) {
                    // Stored as 300×300 bytes on the user.
                    Bitmap image = BitmapUtility.resizeBitmap(result, 300, 300);
                    ActivityController.user.setProfileImg(BitmapUtility.getBytes(image));
                }

                // Runs even if the download failed, so registration continues without a picture.
                if (typeRequest.equals("register")) {
                    loginManagerYM.completeFieldsFromSocialMedia(isProvider);
                    LoginManager.getInstance().logOut();
                }
            } else {
                if (result != null) {
                    AddImagesController.addPic(jobReviewActivity, result, layoutID, false, null, "", false);
                    // Example: with 3 ids and pos 0, images 1 and 2 each get a new task. After
                    // image 2, pos becomes 3, which is not below 3, so the bar is hidden. Each new
                    // task replaces getImagesAsyncTask on the activity.
                    pos++;
                    if (pos < idPics.size()) {
                        String urlGet = RequestHandler.baseUrl + RequestHandler.imagePath + Constants.accessToken +
                                "=" + ActivityController.user.getAccessToken() + "&width=800&&image_id=" + String.valueOf(idPics.get(pos));
                        jobReviewActivity.getImagesAsyncTask = new LoadImage(idPics, pos, jobReviewActivity, layoutID, progressBar).execute(urlGet);
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                } else {
                    // A failed download ends the chain, so the remaining ids are not loaded.
                    progressBar.setVisibility(View.GONE);
                }
            }

        } else {
            if (result != null && view != null) {
                ImageView imgProfile = view.findViewById(R.id.profileImage);
                if (imgProfile != null) {
                    imgProfile.setImageBitmap(BitmapUtility.getCircleBitmap(result));
                }
            }
        }
    }

    @Override
    protected void onCancelled() {
        Data.job.resetImages();
    }
}
