package com.zalrelor.yardmagic.core.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings the backend serves (read by core.request.Settings). Each starts with a working default,
 * since the screens read them before the settings request answers.
 */
public class DataSettings {

    /**
     * Bits each yard takes in the packed work type and location: work type values are single bits
     * below 1 << YARD_BITS, and yard y is shifted by y * YARD_BITS.
     */
    private static final int YARD_BITS = 10;

    // user type -> id
    public static final HashMap<String, Integer> userTypes = new HashMap<>();
    // login type -> id
    public static final HashMap<String, Integer> login_credential_types = new HashMap<>();
    // skill level title -> id
    public static final HashMap<String, Integer> skillLevels = new HashMap<>();
    // work type -> value (a bit flag)
    public static final HashMap<String, Integer> workTypes = new HashMap<>();
    // user type -> the question of the rate screen
    public static final HashMap<String, String> rateQuestions = new HashMap<>();
    // "map": the job location is picked on the map; Constants.manual: the address is typed
    public static String map_picking_location = "map";
    // 1 shows the map to consumers too
    public static int show_map = 1;
    // cancel reasons, the reason id is the position + 1; the last one is Other
    public static final ArrayList<String> cancelMotives = new ArrayList<>();

    static {
        userTypes.put(Constants.consumer, 1);
        userTypes.put(Constants.provider, 2);

        login_credential_types.put("google", 1);
        login_credential_types.put("facebook", 2);
        login_credential_types.put("email", 3);

        for (int i = 1; i < Constants.providerSkillsTitle.length; i++) {
            skillLevels.put(Constants.providerSkillsTitle[i], i);
        }

        for (int i = 0; i < Constants.yard.size() - 1; i++) {
            workTypes.put(Constants.yard.get(i), 1 << i);
        }

        rateQuestions.put(Constants.consumer, "How happy are you with the work done?");
        rateQuestions.put(Constants.provider, "How was working with this customer?");

        cancelMotives.addAll(Arrays.asList("I no longer need the work done",
                "The price is too high", "I found someone else", "Other"));
    }

    /**
     * Packs yard -> (work type -> value) into one int: the value bits of each chosen work type
     * (value not 0) shifted by the yard's place in Constants.yardTypes.
     */
    public static int PackWorkTypeAndLocation(HashMap<String, HashMap<String, Integer>> workTypeAndLocation) {
        int packed = 0;
        for (Map.Entry<String, HashMap<String, Integer>> yard : workTypeAndLocation.entrySet()) {
            int shift = Constants.yardTypes.indexOf(yard.getKey()) * YARD_BITS;
            for (Map.Entry<String, Integer> workType : yard.getValue().entrySet()) {
                if (workType.getValue() != null && workType.getValue() != 0) {
                    packed |= workType.getValue() << shift;
                }
            }
        }
        return packed;
    }

    /**
     * The reverse of PackWorkTypeAndLocation: every yard and every work type, in the order of
     * Constants.yardTypes and Constants.yard, with the work type's value when chosen and 0 when not.
     */
    public static HashMap<String, HashMap<String, Integer>> UnpackWorkTypeAndLocation(int packed) {
        HashMap<String, HashMap<String, Integer>> workTypeAndLocation = new LinkedHashMap<>();
        for (int y = 0; y < Constants.yardTypes.size(); y++) {
            int bits = packed >>> (y * YARD_BITS);
            HashMap<String, Integer> chosen = new LinkedHashMap<>();
            for (int i = 0; i < Constants.yard.size() - 1; i++) {
                String name = Constants.yard.get(i);
                int value = workTypes.get(name);
                chosen.put(name, (bits & value) != 0 ? value : 0);
            }
            workTypeAndLocation.put(Constants.yardTypes.get(y), chosen);
        }
        return workTypeAndLocation;
    }
}
