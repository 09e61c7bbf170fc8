package com.zalrelor.yardmagic.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.Patterns;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.google.android.gms.common.api.GoogleApiClient;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.MainActivity;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.Data;
import com.zalrelor.yardmagic.core.data.DataSettings;
import com.zalrelor.yardmagic.core.model.Address;
import com.zalrelor.yardmagic.core.model.PaymentDetails;
import com.zalrelor.yardmagic.core.model.User;
import com.zalrelor.yardmagic.core.request.DBHandler;
import com.zalrelor.yardmagic.core.request.LogOut;
import com.zalrelor.yardmagic.core.request.RequestHandler;
import com.zalrelor.yardmagic.core.utils.BitmapUtility;
import com.zalrelor.yardmagic.core.utils.MultipartUtility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account flows shared by the sign-up, sign-in and profile screens: register, sign in, log out,
 * token renewal and the register params.
 */
public class UserLog {

    /**
     * SHA-256 of the text as lower-case hex, so it can be sent as value2 without encoding. The
     * empty text stays empty, which is how the callers find empty fields.
     */
    public static String hashingPassword(String password) throws NoSuchAlgorithmException {
        if (password.isEmpty()) {
            return "";
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(password.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static boolean isEmailValid(String email, Context context) {
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return true;
        }
        ActivityController.showToastMessage(context, "Please enter a valid email address.");
        return false;
    }

    /**
     * Copies the user into the register params. Null values are left out, and the social token
     * is sent only for Google and Facebook accounts.
     */
    public static void putRegisterParams(HashMap<String, String> params, User user) {
        putParam(params, "first_name", user.getFirstName());
        putParam(params, "last_name", user.getLastName());
        putParam(params, "email", user.getEmail());
        putParam(params, Constants.value2, user.getPassword());
        params.put("user_type_id", ActivityController.user_type_id + "");
        params.put("login_type_id", user.getLogin_type() + "");
        if (user.getLogin_type() != DataSettings.login_credential_types.get("email")) {
            putParam(params, "token", user.getToken());
        }
        if (ActivityController.user_type_id == DataSettings.userTypes.get(Constants.provider)) {
            if (user.getSkillLevel() > 0) {
                params.put("skill_level_id", user.getSkillLevel() + "");
            }
            putAddressParams(params, user.getAddress());
        }
        putParam(params, "device_token", Data.device_token);
    }

    /**
     * Registers the account with the given params, the user's register params again (a provider
     * chooses the skill level after the form built them), the provider's address, and the profile
     * image as a file when there is one. On success RegisterOrLoginUser signs in.
     */
    public static void registerUser(Activity activity, HashMap<String, String> params, Address address, Bitmap bitmap) {
        putRegisterParams(params, ActivityController.user);
        putAddressParams(params, address);
        File file = null;
        if (bitmap != null) {
            file = MultipartUtility.createFileFromBitmap(bitmap, activity);
        }
        new RegisterOrLoginUser(activity, "users/register", params, file, false).execute();
    }

    /**
     * E-mail accounts are checked with the e-mail and the password hash, Google and Facebook
     * accounts with their token and login type.
     */
    public static void signIn(User user, String passwordHash, int userType, Activity activity, boolean isMainActivity) {
        HashMap<String, String> params = new HashMap<>();
        putParam(params, "email", user.getEmail());
        putParam(params, Constants.value2, passwordHash);
        params.put("user_type_id", userType + "");
        params.put("login_type_id", user.getLogin_type() + "");
        if (user.getLogin_type() != DataSettings.login_credential_types.get("email")) {
            putParam(params, "token", user.getToken());
        }
        putParam(params, "device_token", Data.device_token);
        new RegisterOrLoginUser(activity, "users/login", params, isMainActivity, true).execute();
    }

    /**
     * A Google or Facebook account signs in with its token on the sign-in screen, and is
     * registered with the fields shown on the sign-up screens.
     */
    public static void registerToFBOrG(String mType, HashMap<String, String> params, User user, Activity activity,
                                       Address address, Bitmap bitmap) {
        if (mType.equals("Sign in screen")) {
            signIn(user, user.getPassword(), ActivityController.user_type_id, activity, false);
        } else {
            registerUser(activity, params, address, bitmap);
        }
    }

    /**
     * expires_in is in seconds from now. The timer renews the token at that time.
     */
    public static void saveAccessToken(JSONObject response, Activity activity) throws JSONException {
        String accessToken = response.getString("access_token");
        String refreshToken = response.getString("refresh_token");
        long expiry = System.currentTimeMillis() / 1000 + response.getLong("expires_in");
        ActivityController.user.setAccessToken(accessToken);
        ActivityController.user.setRefreshToken(refreshToken);
        DBHandler.getInstance(activity).updateUserColumn(DBHandler.FeedEntry.COLUMN_ACCES_TOKEN, accessToken);
        DBHandler.getInstance(activity).updateUserColumn(DBHandler.FeedEntry.COLUMN_REFRESH_TOKEN, refreshToken);
        DBHandler.getInstance(activity).updateIntColumn(DBHandler.FeedEntry.COLUMN_EXPIER_TIME, (int) expiry,
                DBHandler.FeedEntry.TABLE_USER);
        ActivityController.setCountDownTimer(expiry, activity);
    }

    /**
     * Signs in again with the user kept in the users table. Nothing happens once the user has
     * logged out.
     */
    public static void userRefreshToken(Activity activity) {
        User user = DBHandler.getInstance(activity).selectUser();
        if (user == null) {
            return;
        }
        signIn(user, user.getPassword(), ActivityController.user_type_id, activity, activity instanceof MainActivity);
    }

    /**
     * Reads the masked card of any user, and a provider's skill level, address and business,
     * location and payment details, from the "user" object of the login answer.
     */
    public static void setProviderAdrDetailsOnLogin(JSONObject response, JSONObject user) {
        if (!user.isNull("card_masked_number")) {
            ActivityController.user.setCard_masked_number(getText(user, "card_masked_number"));
        }
        if (ActivityController.user_type_id != DataSettings.userTypes.get(Constants.provider)) {
            return;
        }
        ActivityController.user.setSkillLevel(user.optInt("skill_level_id"));
        JSONObject business = user.optJSONObject("business");
        if (business != null) {
            Address address = getAddress(business);
            address.setBusinessName(getText(business, "business_name"));
            address.setBusinessLicense(getText(business, "business_license"));
            address.setBusinessFederalNumber(getText(business, "federal_number"));
            ActivityController.user.setAddress(address);
            if (!business.isNull("lat") && !business.isNull("lng")) {
                address.setLat(business.optDouble("lat"));
                address.setLng(business.optDouble("lng"));
                Location location = new Location("");
                location.setLatitude(business.optDouble("lat"));
                location.setLongitude(business.optDouble("lng"));
                ActivityController.user.setLocation(location);
            }
        }
        JSONObject payment = user.optJSONObject("payment");
        if (payment != null) {
            PaymentDetails paymentDetails = new PaymentDetails();
            paymentDetails.setFirstName(getText(payment, "first_name"));
            paymentDetails.setLastName(getText(payment, "last_name"));
            paymentDetails.setEmail(getText(payment, "email"));
            paymentDetails.setAccountNr(getText(payment, "account_number"));
            paymentDetails.setRoutingNr(getText(payment, "routing_number"));
            paymentDetails.setDateOfBirth(getText(payment, "date_of_birth"));
            if (!getText(payment, "line1").isEmpty()) {
                paymentDetails.setBankAccountAddress(getAddress(payment));
            }
            ActivityController.user.setPaymentDetails(paymentDetails);
        }
    }

    /**
     * Runs on the login task's worker thread. With no image on the backend, the image held
     * locally is uploaded; otherwise the backend's image becomes the user's profile image.
     */
    public static void checkImage(Bitmap bitmap, Activity activity, int imageId) {
        if (imageId == 0) {
            if (bitmap != null) {
                HashMap<String, String> params = new HashMap<>();
                params.put(Constants.accessToken, ActivityController.user.getAccessToken());
                params.put("user_id", ActivityController.user.getUser_id() + "");
                getResponseWithFile(activity, "users/image", params,
                        MultipartUtility.createFileFromBitmap(bitmap, activity));
            }
        } else {
            String url = RequestHandler.baseUrl + RequestHandler.imagePath + Constants.accessToken + "="
                    + ActivityController.user.getAccessToken() + "&image_id=" + imageId;
            try {
                InputStream in = new URL(url).openStream();
                Bitmap image = BitmapFactory.decodeStream(in);
                in.close();
                if (image != null) {
                    ActivityController.user.setProfileImg(BitmapUtility.getBytes(image));
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * A multipart POST to baseUrl + path with the file as the "image" part. Returns null when the
     * request fails or the reply is not JSON.
     */
    public static JSONObject getResponseWithFile(Activity activity, String path, HashMap<String, String> params, File file) {
        try {
            MultipartUtility multipart = new MultipartUtility(RequestHandler.baseUrl + path, "UTF-8");
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    multipart.addFormField(entry.getKey(), entry.getValue());
                }
            }
            if (file != null) {
                multipart.addFilePart("image", file);
            }
            return new JSONObject(multipart.finish());
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    public static void logOut(Activity activity) {
        HashMap<String, String> params = new HashMap<>();
        params.put(Constants.accessToken, ActivityController.user.getAccessToken());
        params.put("user_id", ActivityController.user.getUser_id() + "");
        new LogOut(activity, "users/logout", params).execute();
    }

    /**
     * Clears the chosen Google account. A client that is not connected throws, which is ignored.
     */
    public static void signOutFromGplus(GoogleApiClient mGoogleApiClient) {
        try {
            mGoogleApiClient.clearDefaultAccountAndReconnect();
        } catch (Exception e) {
        }
    }

    /**
     * A null text leaves the field as it is; a field the screen does not show (null) is skipped.
     */
    public static void setText(EditText editText, String text) {
        if (editText != null && text != null) {
            editText.setText(text);
        }
    }

    public static void setAddressFieldsText(Address address, EditText addressL1, EditText addressL2, EditText city,
                                            EditText zip, AutoCompleteTextView state) {
        setText(addressL1, address.getAddress1());
        setText(addressL2, address.getAddress2());
        setText(city, address.getCity());
        setText(zip, address.getZip());
        setText(state, address.getState());
    }

    private static void putParam(HashMap<String, String> params, String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    /**
     * The provider's address goes in when it has business details or at least a first line.
     */
    private static void putAddressParams(HashMap<String, String> params, Address address) {
        if (address == null) {
            return;
        }
        boolean isBusiness = !address.areBusinessDetailsEmpty();
        if (isBusiness || (address.getAddress1() != null && !address.getAddress1().isEmpty())) {
            Data.putProviderAddressParams(params, address, isBusiness, true);
        }
    }

    /**
     * A missing or JSON null value reads as "".
     */
    private static String getText(JSONObject object, String key) {
        return object.isNull(key) ? "" : object.optString(key);
    }

    private static Address getAddress(JSONObject object) {
        Address address = new Address();
        address.setAddress1(getText(object, "line1"));
        address.setAddress2(getText(object, "line2"));
        address.setCity(getText(object, "city"));
        address.setState(getText(object, "state"));
        address.setStateCod(getText(object, "state"));
        address.setZip(getText(object, "zip"));
        return address;
    }
}
