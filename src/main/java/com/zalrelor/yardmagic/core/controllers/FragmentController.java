/*
 * Holds one eagerly created instance that swaps fragments inside a container of an
 * AppCompatActivity. setFragment replaces the container's content, with optional slide animations.
 * It adds a back-stack entry only while ActivityController.showMap is true. removeFragment empties
 * the container.
 */
package com.zalrelor.yardmagic.core.controllers;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;

public class FragmentController {

    private static final FragmentController instance = new FragmentController();

    private FragmentController() {}

    public static FragmentController getInstance() {
        return instance;
    }

    public void setFragment(AppCompatActivity activity, Fragment f, int container, boolean animation) {
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        if (animation) {
            // The first two animators run on enter and exit; the last two run when the back stack
            // is popped.
            transaction.setCustomAnimations(R.animator.fragment_slide_right_enter, R.animator.fragment_slide_right_exit,
                    R.animator.fragment_slife_left_enter, R.animator.fragment_slide_left_exit);
        }

        transaction.replace(container, f);
        // Without a back-stack entry, Back does not return to the replaced fragment.
        if (ActivityController.showMap) transaction.addToBackStack(null);
        transaction.commit();
    }

    public void removeFragment(FragmentManager fm, int container) {
        Fragment f = fm.findFragmentById(container);
        FragmentTransaction ft = fm.beginTransaction();
        if (f != null)
            ft.remove(f);
        // commit runs even when the container was empty, which leaves the transaction with no
        // operations.
        ft.commit();
    }

}
