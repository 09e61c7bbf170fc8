/*
 * Contract for an indicator that follows a ViewPager's page changes and can be given the pager, a
 * position or a data change.
 */
package com.zalrelor.yardmagic.core.utils;

import androidx.viewpager.widget.ViewPager;

interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager view);

    void setViewPager(ViewPager view, int initialPosition);

    void notifyDataSetChanged();

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

}
