/*
 * Shows the current job's before or after images full screen in a pager with a dot indicator,
 * starting at the "pos" extra. deleteImage removes pages from a local copy of the list. finish
 * writes that copy back to the job only when something was deleted, and returns resetImagesView to
 * the caller.
 */
package com.zalrelor.yardmagic.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.utils.CirclePageIndicator;
import com.zalrelor.yardmagic.core.utils.ImageSlideAdapter;

import java.util.ArrayList;

public class ImageViewPagerActivity extends AppCompatActivity {
    /**
     * Set by deleteImage and read by finish to decide whether to write the images back.
     */
    private boolean anItemWasDeleted;
    private ImageSlideAdapter adapter;
    /**
     * Chooses the after-images list over the before-images one, both when reading and when writing
     * back.
     */
    private boolean after;
    private CirclePageIndicator indicator;
    /**
     * Local copy of the job's list, so deletions reach the job only through updateImages.
     */
    private ArrayList<Bitmap> images = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.full_screen_images);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent intent = getIntent();

        boolean tempFiles = intent.getBooleanExtra("tempFiles", false);
        after = getIntent().getBooleanExtra("after", false);

        if (after) {
            images.addAll(Data.job.getAfterImages());
        } else {
            images.addAll(Data.job.getImages());
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);

        adapter = new ImageSlideAdapter(this, images, tempFiles);
        viewPager.setAdapter(adapter);

        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);

        int position = intent.getIntExtra("pos", 0);
        viewPager.setCurrentItem(position);
    }

    public void deleteImage(int pos) {
        if (!anItemWasDeleted) {
            anItemWasDeleted = true;
        }

        // Removing the only image closes the screen instead of showing an empty pager; finish then
        // saves the empty list.
        if (images.size() == 1) {
            images.remove(pos);
            this.finish();
        } else {
            images.remove(pos);
            adapter.notifyDataSetChanged();
            indicator.notifyDataSetChanged();
        }
        // Removes the same index from Data.imageFiles so it stays in step with images position for
        // position; this still runs after finish was called above.
        Data.imageFiles.remove(pos);
    }

    private void updateImages() {
        if (after) {
            Data.job.setAfterImages(images);
        } else {
            Data.job.setImages(images);
        }

        Intent intent = new Intent();
        intent.putExtra("resetImagesView", true);
        setResult(Activity.RESULT_OK, intent);
    }

    @Override
    public void finish() {
        if (anItemWasDeleted) {
            updateImages();
        }
        super.finish();
    }
}
