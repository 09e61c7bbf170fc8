package com.zalrelor.yardmagic.core.data;

import com.zalrelor.yardmagic.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Names and tables the app compares against. The keys and values the backend reads (param names,
 * job status ids, payment methods) must stay in step with the backend.
 */
public class Constants {

    // keys of DataSettings.userTypes (and of DataSettings.rateQuestions)
    public static final String consumer = "consumer";
    public static final String provider = "provider";

    // the DataSettings.map_picking_location value that means "type the address"
    public static final String manual = "manual";

    // request param names
    public static final String accessToken = "access_token";
    // RequestHandler sends this param unencoded; it holds the password hash
    public static final String value2 = "value2";
    public static final String firstName = "first_name";
    public static final String lastName = "last_name";

    // payment_method values: card (with a card nonce, or the card on file) and PayPal
    public static final String card = "card";
    public static final String paypal = "paypal";
    // param names of the card and PayPal nonces
    public static final String braintreeNONCE = "payment_method_nonce";
    public static final String paypalNONCE = "paypal_nonce";

    /**
     * Job status id -> name, the ids the backend uses.
     */
    public static final HashMap<Integer, String> jobStatus = new HashMap<>();
    /**
     * Job status name -> id, the reverse of jobStatus.
     */
    public static final HashMap<String, Integer> jobStatusIds = new HashMap<>();
    /**
     * Job status name -> colour resource of its label.
     */
    public static final HashMap<String, Integer> jobsLabelColor = new HashMap<>();

    static {
        String[] names = {"draft", "active", "accepted", "pending", "finished", "payment requested",
                "paid", "cancelled", "closed"};
        int[] colors = {R.color.grey, R.color.green, R.color.blue, R.color.orange, R.color.green,
                R.color.orange, R.color.blue, R.color.silver, R.color.grey};
        for (int i = 0; i < names.length; i++) {
            jobStatus.put(i + 1, names[i]);
            jobStatusIds.put(names[i], i + 1);
            jobsLabelColor.put(names[i], colors[i]);
        }
    }

    /**
     * Repost options, indexed by the job's repost type. Index 0 is the title slot (no repost).
     * Odd entries keep their first 20 characters as the title; the rest is their description.
     */
    public static final String[] repostJob = {
            "Do not repost",
            "Just once on a date: pick the day",
            "Every week",
            "Repeat every 2 weeks from the post date",
            "Every month",
            "Repeat every N days: enter the day count"
    };

    /**
     * Skill levels: index 0 is the hint, the titles are the keys of DataSettings.skillLevels and
     * the index of each is its id.
     */
    public static final String[] providerSkillsTitle = {"Skill level", "Beginner", "Experienced", "Professional"};
    public static final String[] providerSkillsDesc = {
            "Who can do the work",
            "Anyone who can do basic yard work",
            "Has done yard work for others before",
            "A licensed business with insurance"
    };

    /**
     * Preferred time: 0 whenever, 1 morning, 2 afternoon, 3 anytime.
     */
    public static final String[] prefTimeDay = {"Whenever", "Morning", "Afternoon", "Anytime"};
    public static final String[] prefTimeInterval = {"Any day, any time", "8AM - 12PM", "12PM - 8PM", "8AM - 8PM"};

    /**
     * The work types, "Other" last (its text is kept apart, in the job's other work).
     */
    public static final ArrayList<String> yard = new ArrayList<>(Arrays.asList(
            "Lawn mowing", "Edging", "Weeding", "Leaf removal", "Hedge trimming", "Planting",
            "Watering", "Snow removal", "Other"));

    /**
     * The yards, in the order entire, front, back.
     */
    public static final ArrayList<String> yardTypes = new ArrayList<>(Arrays.asList(
            "Entire yard", "Front yard", "Back yard"));

    /**
     * Yard name -> its picture.
     */
    public static final HashMap<String, Integer> yardTypeImageActive = new HashMap<>();

    static {
        yardTypeImageActive.put(yardTypes.get(0), R.drawable.entire_yard);
        yardTypeImageActive.put(yardTypes.get(1), R.drawable.front_yard);
        yardTypeImageActive.put(yardTypes.get(2), R.drawable.back_yard);
    }

    /**
     * Menu labels (OnItemClickListenerMenuListViewItem switches on them).
     */
    public static final String[] customerMenuStrings = {"Open map", "Post new job", "Job management",
            "Job history", "Make a difference", "Manage profile", "Refer a friend"};
    public static final String[] providerMenuStrings = {"Open map", "Job management", "Job history",
            "Manage profile", "Refer a friend"};
}
