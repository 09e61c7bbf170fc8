package com.zalrelor.yardmagic.core.request;

import android.app.IntentService;
import android.content.Intent;

import com.zalrelor.yardmagic.core.controllers.JobViewsController;

/**
 * Uploads a job's images off the UI thread. Each intent's job_id and before_flag extras are passed
 * to JobViewsController.saveImagesOnServer, and IntentService handles the intents one at a time on
 * its worker thread.
 */
public class SendImagesService extends IntentService {

    /**
     * The system creates services through a no-argument constructor, so this one supplies the
     * worker thread name.
     */
    public SendImagesService() {
        super("PostImages");
    }

    public SendImagesService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Missing extras default to 0 for both values.
        int job_id = intent.getIntExtra("job_id", 0);
        int before_flag = intent.getIntExtra("before_flag", 0);

        JobViewsController.saveImagesOnServer(getApplicationContext(), job_id, before_flag);
    }
}
