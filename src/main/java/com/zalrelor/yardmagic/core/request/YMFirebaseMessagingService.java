package com.zalrelor.yardmagic.core.request;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.AlertDialogActivity;
import com.zalrelor.yardmagic.core.data.Data;

import java.util.Map;

/**
 * Receives the push messages about a job. While the app is open the job is fetched so the open
 * screens refresh; otherwise a notification opens AlertDialogActivity with the message.
 */
public class YMFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * The job named by the last push. Screens resumed later fetch it while
     * Data.isNotificationOn is set.
     */
    public static String job_id = "";
    private static final String CHANNEL_ID = "jobs";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String jobId = data.get("job_id");
        if (jobId == null) {
            return;
        }
        job_id = jobId;
        Data.isNotificationOn = true;
        if (ActivityController.isAppOpen) {
            Data.requestGetJob(job_id, this);
        } else {
            sendNotification(data.get("message"), job_id);
        }
    }

    /**
     * The job id goes as a String extra, which is how AlertDialogActivity reads it.
     */
    private void sendNotification(String message, String jobId) {
        Intent intent = new Intent(this, AlertDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("message", message);
        intent.putExtra("job_id", jobId);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        notificationManager.notify(0, builder.build());
    }
}
