/*
 * Pager adapter that shows one bitmap per page from the list it is given, inflating a fresh page
 * view each time the pager asks for one. When built with the delete flag, each page also shows a
 * delete icon that passes the page index to ImageViewPagerActivity.deleteImage. The list is held
 * by reference, so changes made to it appear once the pager is notified of a data change.
 */
package com.zalrelor.yardmagic.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ImageViewPagerActivity;

import java.util.List;

public class ImageSlideAdapter extends PagerAdapter {

    private ImageViewPagerActivity activity;
    private List<Bitmap> images;
    private boolean isDeletedButton;

    public ImageSlideAdapter(ImageViewPagerActivity activity, List<Bitmap> images, boolean isDeletedButton) {
        this.activity = activity;
        this.images = images;
        this.isDeletedButton = isDeletedButton;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public View instantiateItem(ViewGroup container, final int position) {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.viewpager_image, container, false);

        ImageView myImage = (ImageView) view.findViewById(R.id.image_display);
        Bitmap bitmap = images.get(position);
        // FIT_CENTER scales the whole bitmap to fit inside the view while keeping its aspect
        // ratio.
        myImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        myImage.setImageBitmap(bitmap);

        if (isDeletedButton) {
            ImageView deleteImage = (ImageView) view.findViewById(R.id.delete_image);
            deleteImage.setVisibility(View.VISIBLE);
            deleteImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The index is captured when the page is built, and it stays correct after a
                    // deletion only because getItemPosition makes the pager rebuild every page.
                    activity.deleteImage(position);

                }
            });
        }

        // The page is added to the container here, and the same view is returned as the key object
        // that isViewFromObject compares against.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {

        // POSITION_NONE tells ViewPager that no existing page survives a data change, so after
        // notifyDataSetChanged each page is destroyed and instantiated again with its current
        // index and bitmap.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        return view == object;
    }
}
