/*
 * List adapter for rows made of a text label and a toggle image, used in two modes. The
 * three-argument constructor gives a plain list, and it uses the checked background when its flag
 * is set. The edit constructor also takes a work location and a name-to-value selection map, and
 * it decodes the job's stored work types by location through DataSettings. getView then checks the
 * rows the job already has for that location, adds them to the selection map, and treats the last
 * row as the free-text Other entry.
 */
package com.zalrelor.yardmagic.core.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.WorkSelectionActivity;
import com.zalrelor.yardmagic.core.controllers.JobViewsController;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.data.DataSettings;

import java.util.ArrayList;
import java.util.HashMap;

public class ListAdapter extends BaseAdapter {
    private Activity mContext;
    private ArrayList<String> list = new ArrayList<>();
    private boolean isEdit;
    /**
     * Chosen entries keyed by row text, held by reference, so the caller sees the entries that
     * getView adds while drawing rows.
     */
    private HashMap<String, Integer> unpackedMask = new HashMap<>();
    private String workLocation = "";
    /**
     * The job's saved choices keyed by location and then by work type name; this stays empty
     * unless the edit constructor ran.
     */
    private HashMap<String, HashMap<String, Integer>> unpackWorkTypeAndLocation = new HashMap<>();
    private boolean jobR;

    public ListAdapter(Activity mContext, ArrayList<String> list, boolean jobR) {
        this.mContext = mContext;
        this.list = list;
        this.jobR = jobR;
    }

    public ListAdapter(boolean edit, Activity mContext, ArrayList<String> list, String workLocation, HashMap<String, Integer> unpackedMask) {
        this.mContext = mContext;
        this.list = list;
        isEdit = edit;
        this.workLocation = workLocation;
        this.unpackedMask = unpackedMask;
        // Reads Data.job, so a job must already be set before an edit-mode adapter is created.
        unpackWorkTypeAndLocation = DataSettings.UnpackWorkTypeAndLocation(Data.job.getWork_type_and_location());
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows are not told apart by id; every row reports 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Recycled rows keep the toggle state from whichever row used them before; in edit mode it
        // is set again from the entry's own selection below.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.yard_details_row, null);
        }
        String text = list.get(position);
        ToggleButton imageToggle = (ToggleButton) v.findViewById(R.id.imageView2);

        if (jobR) imageToggle.setBackgroundResource(R.drawable.checked_menu);

        if (isEdit) {
            // The last row is the free-text "Other" entry
            if (position != list.size() - 1) {
                HashMap<String, Integer> map = unpackWorkTypeAndLocation.get(workLocation);
                if (map != null) {
                    // A nonzero stored value for this type at this location means the job already
                    // has it, so the row is checked, the screen flag is raised, and the entry
                    // joins the selection map with its value from DataSettings.workTypes.
                    if (map.get(text) != 0) {
                        ((WorkSelectionActivity) mContext).isListViewOn = true;
                        JobViewsController.setToggleButtonImage(imageToggle, true, R.drawable.checked_menu);
                        unpackedMask.put(text, DataSettings.workTypes.get(text));
                    }
                }
                // Membership in the selection map decides the final look, so rows the user picked
                // earlier stay checked on redraw even if the job never stored them.
                boolean selected = unpackedMask.containsKey(text);
                JobViewsController.setToggleButtonImage(imageToggle, selected,
                        selected ? R.drawable.checked_menu : R.drawable.unchecked_menu);
            } else {
                // For the Other row, a saved free-text entry for this location checks the toggle
                // and shows that text under the label; for example, a saved "fence repair" shows
                // "Other" and then "fence repair" on the next line.
                HashMap<String, String> otherMap = Data.job.getOtherWorkMAp();
                if (otherMap.containsKey(workLocation)) {
                    JobViewsController.setToggleButtonImage(imageToggle, true, R.drawable.checked_menu);
                    text = "Other \n" + otherMap.get(workLocation);
                    imageToggle.setChecked(true);
                } else if (text.equals(mContext.getString(R.string.other))) {
                    // The entry holds typed text while the user's own "Other" is selected.
                    JobViewsController.setToggleButtonImage(imageToggle, false, R.drawable.unchecked_menu);
                }

            }
        }

        // The text is null only when the list itself holds null, and then the title keeps whatever
        // the view showed before.
        if (text != null) {
            TextView title = (TextView) v.findViewById(R.id.title);
            title.setText(text);
        }

        return v;
    }

}
