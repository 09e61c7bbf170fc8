package com.zalrelor.yardmagic.core.model;

import android.location.Location;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in account (ActivityController.user), or a provider read from the server for the
 * map. password holds the hash, token the Google/Facebook id, profileImg the picture as bytes (see
 * BitmapUtility). rating is text and "" when there is none; an image_id of 0 means no picture.
 */
public class User {

	private int user_id;
	private String firstName = "";
	private String lastName = "";
	private String email = "";
	private String password;
	private int login_type;
	private String token;
	private String accessToken = "";
	private String refreshToken = "";
	private byte[] profileImg;
	private int skillLevel;
	private Location location;
	private String rating = "";
	private int image_id;
	private String card_masked_number;
	private PaymentDetails paymentDetails;
	private Address address;
	private HashMap<Integer, Job> jobs;

	/**
	 * A new user holds an empty address, empty payment details and no jobs, so getAddress,
	 * getPaymentDetails and getJobs are never null.
	 */
	public User() {
		address = new Address();
		paymentDetails = new PaymentDetails();
		jobs = new HashMap<Integer, Job>();
	}

	public User(String firstName, String lastName, String email, String password) {
		this();
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.password = password;
	}

	/**
	 * Fills this user from one element of the users/providers answer and its "business" object.
	 * Returns false when a field is missing or has the wrong type; fields read before it keep their
	 * new values.
	 */
	public boolean getProviderFromJson(JSONObject provider, JSONObject business) {
		try {
			user_id = provider.getInt("id");
			firstName = provider.getString("first_name");
			lastName = provider.getString("last_name");
			skillLevel = provider.getInt("skill_level_id");
			rating = provider.isNull("rating") ? "" : provider.getString("rating");
			image_id = provider.isNull("image_id") ? 0 : provider.getInt("image_id");

			Address businessAddress = new Address();
			businessAddress.setAddress1(business.getString("line1"));
			businessAddress.setAddress2(business.getString("line2"));
			businessAddress.setCity(business.getString("city"));
			// The server sends the state as its code.
			businessAddress.setState(business.getString("state"));
			businessAddress.setStateCod(business.getString("state"));
			businessAddress.setZip(business.getString("zip"));
			businessAddress.setLat(business.getDouble("lat"));
			businessAddress.setLng(business.getDouble("lng"));
			businessAddress.setBusinessName(business.getString("business_name"));
			businessAddress.setBusinessLicense(business.getString("business_license"));
			businessAddress.setBusinessFederalNumber(business.getString("federal_number"));
			address = businessAddress;
		} catch (JSONException e) {
			return false;
		}
		return true;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getLogin_type() {
		return login_type;
	}

	public void setLogin_type(int login_type) {
		this.login_type = login_type;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public byte[] getProfileImg() {
		return profileImg;
	}

	public void setProfileImg(byte[] profileImg) {
		this.profileImg = profileImg;
	}

	public int getSkillLevel() {
		return skillLevel;
	}

	public void setSkillLevel(int skillLevel) {
		this.skillLevel = skillLevel;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public String getRating() {
		return rating;
	}

	public int getImage_id() {
		return image_id;
	}

	public String getCard_masked_number() {
		return card_masked_number;
	}

	public void setCard_masked_number(String card_masked_number) {
		this.card_masked_number = card_masked_number;
	}

	public PaymentDetails getPaymentDetails() {
		return paymentDetails;
	}

	public void setPaymentDetails(PaymentDetails paymentDetails) {
		this.paymentDetails = paymentDetails;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	/**
	 * The live map, keyed by job id, so callers put and remove jobs on it directly.
	 */
	public HashMap<Integer, Job> getJobs() {
		return jobs;
	}

	public void setJobs(HashMap<Integer, Job> jobs) {
		this.jobs = jobs;
	}

	/**
	 * Adds the job under its id, replacing any job already stored with that id.
	 */
	public void addJob(Job job) {
		jobs.put(job.getJobID(), job);
	}
}
