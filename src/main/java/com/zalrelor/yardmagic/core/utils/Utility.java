package com.zalrelor.yardmagic.core.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;

import java.util.Arrays;

/**
 * Form checks and small view helpers shared by the screens.
 */
public class Utility {

    /**
     * The zip form the zip fields check: five digits, optionally a dash or space and four more.
     */
    private static final String zipPattern = "^\\d{5}(?:[-\\s]\\d{4})?$";

    /**
     * True when state is one of the state names or codes and zip has the five-digit form.
     * Otherwise a toast says which of the two is wrong, and false is returned.
     */
    public static boolean zipAndStateAreCorrect(String state, String zip, Context context) {
        String[] states = context.getResources().getStringArray(R.array.states);
        String[] codes = context.getResources().getStringArray(R.array.stateCodeList);
        boolean stateOk = Arrays.asList(states).contains(state) || Arrays.asList(codes).contains(state);
        boolean zipOk = isTextCorrect(zip, zipPattern);
        if (!stateOk && !zipOk) {
            ActivityController.showToastMessage(context, "Please enter a valid state and zip code.");
        } else if (!stateOk) {
            ActivityController.showToastMessage(context, "Please enter a valid state.");
        } else if (!zipOk) {
            ActivityController.showToastMessage(context, "Please enter a valid zip code.");
        }
        return stateOk && zipOk;
    }

    public static boolean isTextCorrect(String text, String regex) {
        return text.matches(regex);
    }

    /**
     * While the field holds text that does not match regex, its text is shown red; otherwise it
     * keeps the color it had when this was called.
     */
    public static void checkField(final EditText editText, final String regex) {
        final int normalColor = editText.getCurrentTextColor();
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (text.isEmpty() || text.matches(regex)) {
                    editText.setTextColor(normalColor);
                } else {
                    editText.setTextColor(Color.RED);
                }
            }
        });
    }

    /**
     * Formats the field while it is typed in: a phone number as 123-456-7890, or with
     * dateOfBirth true a date as dd-dd-dddd. Only the digits are kept, and dashes are put between
     * the groups once the next group has begun.
     */
    public static void changeTextField(final EditText editText, final boolean dateOfBirth) {
        final int[] groups = dateOfBirth ? new int[]{2, 2, 4} : new int[]{3, 3, 4};
        editText.addTextChangedListener(new TextWatcher() {
            private boolean formatting;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) {
                    return;
                }
                String digits = s.toString().replaceAll("[^0-9]", "");
                StringBuilder formatted = new StringBuilder();
                int pos = 0;
                for (int i = 0; i < groups.length && pos < digits.length(); i++) {
                    if (i > 0) {
                        formatted.append('-');
                    }
                    int end = Math.min(pos + groups[i], digits.length());
                    formatted.append(digits, pos, end);
                    pos = end;
                }
                if (!formatted.toString().equals(s.toString())) {
                    formatting = true;
                    s.replace(0, s.length(), formatted.toString());
                    formatting = false;
                    editText.setSelection(editText.getText().length());
                }
            }
        });
    }

    /**
     * Gives a list inside a scrolling layout the full height of all its rows and dividers, so it
     * does not scroll on its own. A list without an adapter is left as is.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            if (item.getLayoutParams() == null) {
                item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            item.measure(width, View.MeasureSpec.UNSPECIFIED);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
