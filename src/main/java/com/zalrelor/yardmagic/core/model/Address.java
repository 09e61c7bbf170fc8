package com.zalrelor.yardmagic.core.model;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalrelor.yardmagic.activities.MainActivity;
import com.zalrelor.yardmagic.login.RegisterViewsController;

import java.util.HashMap;

/**
 * A postal address (job location, provider business address or bank account address). state is
 * the text as entered and stateCod its two-letter code. The business fields are used only for a
 * provider's business address; lat and lng only where the address has been located.
 */
public class Address {

	private String address1;
	private String address2;
	private String city;
	private String state;
	private String stateCod;
	private String zip;

	private String businessName;
	private String businessLicense;
	private String businessFederalNumber;

	private double lat;
	private double lng;

	/**
	 * Every text starts empty rather than null, so callers can call isEmpty on any getter.
	 */
	public Address() {
		address1 = "";
		address2 = "";
		city = "";
		state = "";
		stateCod = "";
		zip = "";
		businessName = "";
		businessLicense = "";
		businessFederalNumber = "";
	}

	/**
	 * The context turns a state name into its code. A state not found among the names (for
	 * example a code typed directly) is kept as its own code.
	 */
	public Address(String address1, String address2, String city, String zip, String state, Context context) {
		this();
		this.address1 = address1;
		this.address2 = address2;
		this.city = city;
		this.zip = zip;
		this.state = state;
		HashMap<String, String> stateCodes = RegisterViewsController.createStatesHashMap(context);
		String code = stateCodes.get(this.state);
		this.stateCod = code != null ? code : this.state;
	}

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public String getAddress2() {
		return address2;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getStateCod() {
		return stateCod;
	}

	public void setStateCod(String stateCod) {
		this.stateCod = stateCod;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getBusinessName() {
		return businessName;
	}

	public void setBusinessName(String businessName) {
		this.businessName = businessName;
	}

	public String getBusinessLicense() {
		return businessLicense;
	}

	public void setBusinessLicense(String businessLicense) {
		this.businessLicense = businessLicense;
	}

	public String getBusinessFederalNumber() {
		return businessFederalNumber;
	}

	public void setBusinessFederalNumber(String businessFederalNumber) {
		this.businessFederalNumber = businessFederalNumber;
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

	/**
	 * The business details count as empty when any of name, licence or federal number is missing,
	 * since the forms ask for all three.
	 */
	public boolean areBusinessDetailsEmpty() {
		return businessName.isEmpty() || businessLicense.isEmpty() || businessFederalNumber.isEmpty();
	}

	/**
	 * Places a marker at this address's coordinates, for a provider. The caller keeps the marker
	 * id to find the provider again on a marker click.
	 */
	public Marker addMarkerOnMap(MainActivity activity) {
		return activity.mMap.addMarker(new MarkerOptions()
				.position(new LatLng(lat, lng)));
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Two addresses are equal when every text and both coordinates are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Address)) {
			return false;
		}
		Address other = (Address) o;
		return same(address1, other.address1) && same(address2, other.address2)
				&& same(city, other.city) && same(state, other.state)
				&& same(stateCod, other.stateCod) && same(zip, other.zip)
				&& same(businessName, other.businessName)
				&& same(businessLicense, other.businessLicense)
				&& same(businessFederalNumber, other.businessFederalNumber)
				&& Double.compare(lat, other.lat) == 0 && Double.compare(lng, other.lng) == 0;
	}

	@Override
	public int hashCode() {
		int result = 17;
		String[] texts = {address1, address2, city, state, stateCod, zip, businessName,
				businessLicense, businessFederalNumber};
		for (String text : texts) {
			result = 31 * result + (text == null ? 0 : text.hashCode());
		}
		long bits = Double.doubleToLongBits(lat);
		result = 31 * result + (int) (bits ^ (bits >>> 32));
		bits = Double.doubleToLongBits(lng);
		result = 31 * result + (int) (bits ^ (bits >>> 32));
		return result;
	}
}
