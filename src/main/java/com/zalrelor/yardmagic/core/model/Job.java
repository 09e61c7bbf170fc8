/*
 * Holds one yard job as the app edits and shows it. loadFromJson fills the fields from a server
 * job object, putParams copies them into the shared Data.paramsJobs map for the next post, and
 * addMarkerOnMap draws the job at its lat/lng. The extra-work entries travel as one JSON string,
 * built by setOtherWork(HashMap) and read back by getOtherWorkMAp. The server's update time is
 * reformatted for display on each read.
 */
package com.zalrelor.yardmagic.core.model;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalrelor.yardmagic.R;
import com.zalrelor.yardmagic.activities.ActivityController;
import com.zalrelor.yardmagic.activities.MainActivity;
import com.zalrelor.yardmagic.core.data.Constants;
import com.zalrelor.yardmagic.core.data.Data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Job {

	/**
	 * Zero until an id comes from loadFromJson, setJobID or a successful post response; while it
	 * is zero putParams sends no job_id.
	 */
	private int jobID;
	private Address address;
	/**
	 * Coordinates come from the address object in loadFromJson, not from the Address instance.
	 * They are sent as lat and lng only when address is non-null.
	 */
	private double lat;
	private double lng;
	private int requestImg;
	private long startTime;
	private long endTime;
	private int work_type_and_location;
	private int charity_flag;
	private ArrayList<Bitmap> images;
	private ArrayList<Bitmap> afterImages;
	private int owning_user_id;
	private String total;
	private int user_id;

	private String name = "";
	private String phone = "";
	private String charityText;
		
	private int prefTimePos;
	private int prefSkillPos;
	private int repetitions;
	
	private int repost;
	private long timeRepost;
	
	private int jobStatusId;
	private int rating;
	private int providerId;
	
	private String lastChangeTime;
	private String otherWork;
	
	/**
	 * Gives the address, the image lists and the text fields other than total non-null starting
	 * values, so getters, putParams and getOtherWorkMAp can use them before any load.
	 */
	public Job() {
		address = new Address();
		images = new ArrayList<Bitmap>();
		afterImages = new ArrayList<Bitmap>();
		charityText = "";
		prefSkillPos = 0;
		prefTimePos = 0;
		lastChangeTime = "";
		otherWork = "";
	}
	
	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	
	/**
	 * Returns the live list, so callers that add bitmaps change this job's images directly.
	 */
	public List<Bitmap> getImages() {
		return images;
	}

	public void setImages(ArrayList<Bitmap> images) {
		this.images = images;
	}

	public int getRequestImg() {
		return requestImg;
	}

	public void setRequestImg(int requestImg) {
		this.requestImg = requestImg;
	}

	
	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getWork_type_and_location() {
		return work_type_and_location;
	}

	public void setWork_type_and_location(int work_type_and_location) {
		this.work_type_and_location = work_type_and_location;
	}

	public int getCharity_flag() {
		return charity_flag;
	}

	public void setCharity_flag(int charity_flag) {
		this.charity_flag = charity_flag;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public int getPrefTimePos() {
		return prefTimePos;
	}

	public void setPrefTimePos(int prefTimePos) {
		this.prefTimePos = prefTimePos;
	}

	public int getPrefSkillPos() {
		return prefSkillPos;
	}

	public void setPrefSkillPos(int prefSkillPos) {
		this.prefSkillPos = prefSkillPos;
	}

	public int getRepost() {
		return repost;
	}

	public void setRepost(int repost) {
		this.repost = repost;
	}

	public long getTimeRepost() {
		return timeRepost;
	}

	public void setTimeRepost(long timeRepost) {
		this.timeRepost = timeRepost;
	}

	public int getJobStatusId() {
		return jobStatusId;
	}

	public void setJobStatusId(int jobStatusId) {
		this.jobStatusId = jobStatusId;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public String getCharityText() {
		return charityText;
	}

	public void setCharityText(String charityText) {
		this.charityText = charityText;
	}

	public int getProviderId() {
		return providerId;
	}

	public void setProviderId(int providerId) {
		this.providerId = providerId;
	}

	/**
	 * Adds or overwrites entries in the shared Data.paramsJobs map; keys from an earlier call that
	 * this call does not write stay in the map. Passing true for repost leaves out job_id, so the
	 * job is posted without its existing id.
	 */
	public void putParams(boolean repost){
		if(!repost && jobID!=0){
			Data.paramsJobs.put("job_id", ""+ jobID);
		}
		Data.paramsJobs.put("charity_flag", "" +  charity_flag);
		// Charity text, name and phone are sent only for charity_flag 1; any other value sends
		// just the flag.
		if(charity_flag == 1){
			Data.paramsJobs.put("charity_text", charityText);
			Data.paramsJobs.put("charity_name", name);
			Data.paramsJobs.put("charity_phone", phone);
		}
		Data.paramsJobs.put("mandatory_picture_flag", "" +  requestImg);
		// Owner id and access token come from the logged-in user, not from owning_user_id, and are
		// omitted when nobody is logged in.
		if(ActivityController.login){
			Data.paramsJobs.put("owning_user_id", ""+  ActivityController.user.getUser_id());
			Data.paramsJobs.put(Constants.accessToken, ActivityController.user.getAccessToken());
		}
		Data.paramsJobs.put("budget", ""+ total );
		Data.paramsJobs.put("start_time", ""+  startTime);
		Data.paramsJobs.put("end_time", ""+  endTime);
		Data.paramsJobs.put("work_type_and_location", ""+  work_type_and_location);
		Data.paramsJobs.put("repost_type_id", ""+ this.repost);
		// The repost type picks its extra field: type 1 adds the stored repost timestamp, type 5
		// adds the repetition count, and other types add neither.
		if(this.repost==1){
			Data.paramsJobs.put("timestamp", ""+ timeRepost);
		}else if(this.repost==5){
			Data.paramsJobs.put("repetitions", ""+ repetitions);
		}

		Data.paramsJobs.put("skill_level_id", ""+ prefSkillPos);
		if(address!=null){
			Data.putAddressParams(Data.paramsJobs, address, "");
			Data.paramsJobs.put("lat", ""+ lat);
			Data.paramsJobs.put("lng", ""+ lng);
		}
		Data.paramsJobs.put("other_work", otherWork);
	}
	/**
	 * Reads a server job object into this instance and returns false on the first missing or
	 * mistyped required key. Fields assigned before that key keep their new values, so a failed
	 * load can leave the job partly updated.
	 */
	public boolean loadFromJson(JSONObject job) {
		try {
			
			work_type_and_location = job.getInt("work_type_and_location");
			requestImg = job.getInt("mandatory_picture_flag");
			charity_flag = job.getInt("charity_flag");
			startTime = job.getLong("start_time");
			endTime = job.getLong("end_time");
			total = job.getString("budget");
			if(job.has("rating_owner")){
				rating = job.getInt("rating_owner");
			}
			prefSkillPos = job.getInt("skill_level_id");
			jobStatusId = job.getInt("job_status_id");
			providerId = job.getInt("provider_id");
			repost = job.getInt("repost_type_id");
			// timestamp may be absent or JSON null; in either case timeRepost keeps its old value
			// instead of throwing.
			if(job.has("timestamp") && !job.isNull("timestamp")){
				timeRepost = job.getLong("timestamp");
			}
			repetitions = job.getInt("repetitions");
			// Prefers job_id over id; with neither key the current jobID is kept.
			if(job.has("job_id")){
				jobID  = job.getInt("job_id");
			}else if(job.has("id")){
				jobID  = job.getInt("id");
			}
			JSONObject addres = job.getJSONObject("address");
			// A fresh Address replaces the old one, and the same state string is stored as both
			// state and state code.
			address = new Address();
			address.setAddress1(addres.getString("line1"));
			address.setCity(addres.getString("city"));
			address.setState(addres.getString("state"));
			address.setZip(addres.getString("zip"));
			address.setStateCod(addres.getString("state"));
			lastChangeTime = job.getString("updated_at");
			lat = addres.getDouble("lat");
			lng = addres.getDouble("lng");
			address.setAddress2(addres.getString("line2"));
			owning_user_id = job.getInt("owning_user_id");
			 
				// Charity details are read only when the flag is 1, and then all three keys must
				// be present or the load fails.
				if (charity_flag == 1 ) {
					charityText = job.getString("charity_text");//set charity body
					name = job.getString("charity_name");
					phone = job.getString("charity_phone");
				}
			otherWork = job.getString("other_work");//set other string
								
			
		} catch (JSONException e) {
			return false;
		}
		return true;
	}

	/**
	 * Picks the charity icon when charity_flag is 1 and the plain customer icon otherwise, and
	 * returns the marker added to the activity's map.
	 */
	public Marker addMarkerOnMap(MainActivity activity) {
		int id = charity_flag == 1 ? R.drawable.customer_selec
				: R.drawable.customer;
		return activity.mMap.addMarker(new MarkerOptions()
				.position(new LatLng(lat, lng))
				.icon(BitmapDescriptorFactory
						.fromResource(id)));
	}

	public int getJobID() {
		return jobID;
	}

	public void setJobID(int jobID) {
		this.jobID = jobID;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public List<Bitmap> getAfterImages() {
		return afterImages;
	}

	public void setAfterImages(ArrayList<Bitmap> afterImages) {
		this.afterImages = afterImages;
	}

	public int getRepetitions() {
		return repetitions;
	}

	public void setRepetitions(int repetitions) {
		this.repetitions = repetitions;
	}

	/**
	 * Parses the stored text as a UTC time in yyyy-MM-dd HH:mm:ss form and reformats it in the
	 * device time zone with a 12-hour clock. On a device set to UTC, a stored time of 13:05:00
	 * shows as 01:05 PM after the date part. Text that does not parse is returned unchanged.
	 */
	public String getLastChangeTime() {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.getDefault());
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = sdf.parse(lastChangeTime);
			sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault());
			sdf.setTimeZone(TimeZone.getDefault());
			return sdf.format(date.getTime());
		} catch (ParseException e) {
		}
		return lastChangeTime;
	}

	public void setLastChangeTime(String lastChangeTime) {
		this.lastChangeTime = lastChangeTime;
	}

	public int getOwning_user_id() {
		return owning_user_id;
	}

	public void setOwning_user_id(int owning_user_id) {
		this.owning_user_id = owning_user_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * Swaps in new empty lists; lists already handed out by the getters keep their bitmaps but are
	 * no longer tied to this job.
	 */
	public void resetImages(){
		images = new ArrayList<Bitmap>();
		afterImages = new ArrayList<Bitmap>();
	}
	public String getOtherWork() {		
				
		return otherWork;
	}
	
	/**
	 * Stores the map as an object whose other array holds one work_location/other_text pair per
	 * entry, in the map's iteration order. An empty map stores an empty string rather than an
	 * empty array.
	 */
	public void setOtherWork(HashMap<String,String> work){
		if(work.isEmpty()){
			otherWork = "";			
		}else{	
			
			
			JSONArray jArr=new JSONArray();			
			for (Map.Entry<String, String> entry : work.entrySet()) {
				JSONObject obj=new JSONObject();
			    try {
			    	obj.put("work_location",entry.getKey());
			    	obj.put("other_text", entry.getValue());
					jArr.put(obj);
				} catch (JSONException e) {
					
					
				}
			}
			JSONObject obj = new JSONObject();
	    	try {
				obj.put("other", jArr);					
			} catch (JSONException e) {}			
			otherWork  = obj.toString();
		}						
				
	}
	public void setOtherWork(String work){
		otherWork = work;
	}
	/**
	 * Rebuilds the map from the JSON written by setOtherWork(HashMap). An empty string gives an
	 * empty map. If parsing fails partway, the entries read before the failure are returned, and a
	 * repeated work_location keeps its last text.
	 */
	public HashMap<String,String> getOtherWorkMAp(){
		HashMap<String,String> work = new HashMap<String,String>();
		if(!otherWork.isEmpty()){
			JSONArray jArr;
			try {
				jArr = new JSONObject(otherWork).getJSONArray("other");
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject obj = jArr.getJSONObject(i);
					work.put(obj.getString("work_location"), obj.getString("other_text"));
				}			
			} catch (JSONException e) {}						
		}		
		return work;
	}

}
