/*
 * Builds the intents for picking or taking a job photo, turns the result into a correctly oriented
 * bitmap, and shows it as a thumbnail in a job's before or after strip. startPickImageIntent opens
 * a chooser with a gallery entry and a camera entry. While building the camera entry,
 * createImageFile stores the new file's path in Data.photoFromCameraPath, and getBitmapFromCamera
 * later decodes that same path. addPic adds the bitmap to Data.job's image lists and attaches a
 * thumbnail that opens the pager. getPathFromCursor resolves a gallery result to a file path, and
 * addPicturesOnServerIntent passes the upload to SendImagesService.
 */
package com.zalrelor.yardmagic.core.controllers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ImageViewPagerActivity;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.request.SendImagesService;
import com.zalrelor.yardmagic.core.utils.BitmapUtility;
import com.zalrelor.yardmagic.core.utils.CustomImageView;
import com.zalrelor.yardmagic.login.SignUpView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AddImagesController {

    /**
     * Request code for the chooser; the caller's result handler compares requestCode against it.
     */
    public static final int IMAGE_REQUEST_CODE = 10;

    /**
     * The camera intent becomes the chooser's main target and the gallery intent is added as an
     * extra initial entry, so both are offered. The size check always passes because two intents
     * were just added.
     */
    public static Intent getPickImageIntent(Context context) {
        List<Intent> yourIntentsList = new ArrayList<>();
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent takePicIntent = getTakePicIntent(context);
        yourIntentsList.add(galleryIntent);
        yourIntentsList.add(takePicIntent);
        Intent mainIntent = null;
        if (yourIntentsList.size() > 0) {
            // remove(size - 1) takes the camera intent at index 1, which leaves only the gallery
            // intent for EXTRA_INITIAL_INTENTS.
            mainIntent = Intent.createChooser(yourIntentsList.remove(yourIntentsList.size() - 1), "Choose");
            mainIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, yourIntentsList.toArray(new Parcelable[]{}));
        }

        return mainIntent;
    }

    /**
     * Always returns the capture intent. It carries EXTRA_OUTPUT only when a camera app resolves
     * and the file was created; otherwise the camera returns its result without writing to a file
     * here.
     */
    private static Intent getTakePicIntent(Context context) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile(context);
            } catch (IOException ignored) {
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Above API 23 the file is shared as a content URI through the FileProvider
                // authority. On API 23 itself and below it is shared as a raw file URI.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Build.VERSION.SDK_INT > Build.VERSION_CODES.M
                                ? FileProvider.getUriForFile(context,
                                "com.zalrelor.yardmagic.provider", photoFile)
                                : Uri.fromFile(photoFile));
            }
        }
        return takePictureIntent;
    }

    /**
     * Each call makes a new file and replaces Data.photoFromCameraPath. Building the chooser twice
     * before a photo is decoded therefore points getBitmapFromCamera at the later file.
     * createTempFile inserts generated characters between the prefix and ".jpg".
     */
    private static File createImageFile(Context context) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "YM_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        Data.photoFromCameraPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Does its work on a worker thread and touches the layout only through runOnUiThread. The
     * image goes into the before list when id is beforePicsLayout and into the after list for any
     * other id. position is the image's index in that list, and the pager opens at it.
     */
    public static void addPic(final Activity context, final Bitmap img, final int id, final boolean save, final File file, final String path, final boolean isTempFile) {
        // The work below runs on a new thread for each call. Only attaching the thumbnail to the
        // layout is posted to the UI thread.
        Thread t = new Thread() {
            public void run() {
                final LinearLayout linearLayout = (LinearLayout) context.findViewById(id);
                Bitmap bitmap = img;
                // The EXIF rotation and the record in Data.imageFiles apply only when save is
                // true. Other callers pass a bitmap that is already oriented.
                if (save) {
                    bitmap = changeBitmapOrientation(path, bitmap);
                    if (file != null) Data.imageFiles.add(file);
                }

                final int position;
                final boolean after;
                if (id == R.id.beforePicsLayout) {
                    // The contains check keeps a repeated call with the same bitmap from adding a
                    // second entry. indexOf then gives the index of the existing or new entry.
                    if (!Data.job.getImages().contains(bitmap)) Data.job.getImages().add(bitmap);
                    position = Data.job.getImages().indexOf(bitmap);
                    after = false;
                } else {
                    if (!Data.job.getAfterImages().contains(bitmap)) Data.job.getAfterImages().add(bitmap);
                    position = Data.job.getAfterImages().indexOf(bitmap);
                    after = true;
                }

                // The thumbnail is 250 px wide, fills the strip's height and has 15 px side
                // margins. The bitmap is first resized to 250x250 and then center-cropped into
                // that frame.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(250, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.setMargins(15, 0, 15, 0);
                final ImageView myImage = new CustomImageView(context);
                myImage.setLayoutParams(layoutParams);
                myImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                myImage.setImageBitmap(BitmapUtility.resizeBitmap(bitmap, 250, 250));

                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        linearLayout.addView(myImage);
                    }
                });

                // position and after are fixed at the time the image was added. The pager opens at
                // the index the image had then.
                myImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ImageViewPagerActivity.class);
                        intent.putExtra("pos", position);
                        intent.putExtra("after", after);
                        intent.putExtra("tempFiles", isTempFile);
                        // 119 is the request code the calling activity receives when the pager
                        // finishes.
                        context.startActivityForResult(intent, 119);
                    }
                });
            }
        };
        t.start();
    }

    /**
     * On API 23 and above, when write permission is not granted, this only requests it with code
     * 112. The chooser then opens only on a later call made after permission is granted.
     */
    public static void startPickImageIntent(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED)
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
            else
                activity.startActivityForResult(getPickImageIntent(activity), IMAGE_REQUEST_CODE);
        } else {
            activity.startActivityForResult(getPickImageIntent(activity), IMAGE_REQUEST_CODE);
        }
    }

    /**
     * Rotates by the EXIF orientation tag, which defaults to normal. Only 90, 180 and 270
     * cause a rotation, and other values, including mirrored ones, leave the bitmap as it is. For
     * example, a 4000x3000 image tagged ROTATE_90 becomes 3000x4000. Any exception returns the
     * input bitmap unchanged.
     */
    public static Bitmap changeBitmapOrientation(String path, Bitmap bitmap) {
        try {
            Matrix matrix = new Matrix();
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotate = 0;
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }

            if (rotate != 0) {
                matrix.postRotate(rotate);
                // createBitmap with filtering returns a new rotated bitmap. The input is left as
                // it was.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } catch (Exception ignored) {

        }

        return bitmap;
    }

    /**
     * Decodes the file at Data.photoFromCameraPath with inSampleSize 2, which halves each side;
     * for example, 4000x3000 decodes to 2000x1500. The bitmap goes through SignUpView.addPhoto
     * when addPicture is true or context is non-null. Only with addPicture false and a null
     * context is the raw bitmap returned.
     */
    public static Bitmap getBitmapFromCamera(Activity context, View.OnClickListener listener, boolean addPicture) {
        // Decode a downsampled version of the captured image
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        String mCurrentPhotoPath = Data.photoFromCameraPath;
        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
        if (addPicture || context != null)
            return SignUpView.addPhoto(bitmap, context, listener, addPicture, mCurrentPhotoPath);
        else
            return bitmap;
    }

    /**
     * Starts SendImagesService with the job id and before_flag as extras. The upload itself
     * happens in that service.
     */
    public static void addPicturesOnServerIntent(Activity activity, int id, int beforeFlag) {
        Intent i = new Intent(activity, SendImagesService.class);
        i.putExtra("job_id", id);
        i.putExtra("before_flag", beforeFlag);
        activity.startService(i);
    }

    /**
     * Reads the DATA column of the first row of the picked URI. Returns null if the resolver gives
     * no cursor or the read throws IllegalStateException; the cursor is closed either way.
     */
    public static String getPathFromCursor(Activity activity, Intent data) {
        Uri uri = data.getData();
        String[] filePath = {MediaStore.Images.Media.DATA};
        // The projection is null, so all columns are returned. filePath only supplies the name of
        // the DATA column to look up.
        Cursor c = activity.getContentResolver().query(uri, null, null, null, null);
        if (c == null)
            return null;
        String path = null;
        try {
            c.moveToFirst();
            int columnIndex = c.getColumnIndex(filePath[0]);
            path = c.getString(columnIndex);
            c.close();
        } catch (IllegalStateException ignored) {
            c.close();
        }
        return path;
    }
}
