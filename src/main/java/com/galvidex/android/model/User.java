/*
 * Profile of the current user, saved to and restored from the application's shared preferences and
 * written into HTTP request parameters. storeUser writes each field under its own key. getUser
 * rebuilds a User from those keys and uses defaults where a key is missing. prepareParams copies
 * the profile into a request. Names are fixed at construction; the other fields have setters.
 */
package com.galvidex.android.model;

import android.content.SharedPreferences;

import com.loopj.android.http.RequestParams;
import com.galvidex.android.App;

import java.io.Serializable;

public class User implements Serializable {
	private static final long serialVersionUID = 4638142558649758369L;
	/**
	 * Birth year meaning none was given; it is stored as -1 and sent as -1.
	 */
	public static final int YEAR_NONE = -1;

	private static final String PREF_CURRENT_USER_IMAGE = "current_user_image";
	private static final String PREF_CURRENT_USER_LASTNAME = "current_user_lname";
	private static final String PREF_CURRENT_USER_FIRSTNAME = "current_user_fname";
	private static final String PREF_CURRENT_USER_EMAIL = "current_user_email";
	private static final String PREF_CURRENT_USER_PHONE = "current_user_phone";
	private static final String PREF_CURRENT_USER_YEAR = "current_user_year";
	private static final String PREF_CURRENT_USER_GENDER = "current_user_gender";
	private static final String PREF_CURRENT_USER_CITIZENSHIP_ID = "current_user_citizenship_id";
	private static final String PREF_CURRENT_USER_CITIZENSHIP_TITLE = "current_user_citizenship_title";
	
	private String imageUrl;
	private final String firstname;
	private final String lastname;
	private String email;
	private String phone;
	private int year = YEAR_NONE;
	private Gender gender = Gender.UNKNOWN;
	/**
	 * Default citizenship with id 1, kept until setCitizenship replaces it.
	 */
	private Citizenship citizenship = new Citizenship(1, "Российское");
	/**
	 * Each gender carries the integer that is stored and sent: 1, 2, or 0 for unknown.
	 */
	public enum Gender {
		MALE(1), FEMALE(2), UNKNOWN(0);
		
		public final int value;
		
		private Gender(int v) {
			value = v;
		}
	}

	public User(String firstname, String lastname) {
		this.firstname = firstname;
		this.lastname = lastname;
		// Setting MALE here overrides the field default, so a new user starts as MALE, not
		// UNKNOWN.
		gender = Gender.MALE;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public String getImageUrl() {
		return imageUrl;
	}
	
	public void setPhone(String phone) {
		this.phone = phone;
	}

	public int getBirthYear() {
		return year;
	}

	public void setBirthYear(int year) {
		this.year = year;
	}

	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public String getFirstname() {
		return firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public static void storeUser(User user) {
		SharedPreferences.Editor editor = App.getInstance().getSharedPreferences().edit();
		// A null email, image or phone is skipped, so its key keeps any value stored earlier; it
		// is not removed.
		if (user.getEmail() != null) {
			editor.putString(PREF_CURRENT_USER_EMAIL, user.getEmail());
		}
		editor.putString(PREF_CURRENT_USER_FIRSTNAME, user.getFirstname());
		editor.putString(PREF_CURRENT_USER_LASTNAME, user.getLastname());
		if (user.imageUrl != null) {
			editor.putString(PREF_CURRENT_USER_IMAGE, user.imageUrl);
		}
		editor.putInt(PREF_CURRENT_USER_GENDER, user.gender.value);
		if (user.phone != null)
			editor.putString(PREF_CURRENT_USER_PHONE, user.phone);

		editor.putInt(PREF_CURRENT_USER_YEAR, user.year);
		editor.putLong(PREF_CURRENT_USER_CITIZENSHIP_ID, user.citizenship.getId());
		editor.putString(PREF_CURRENT_USER_CITIZENSHIP_TITLE, user.citizenship.getTitle());
		// commit writes the changes synchronously before returning.
		editor.commit();
	}
	
	public static User getUser() {
		SharedPreferences pref = App.getInstance().getSharedPreferences();
		// Missing keys fall back to empty strings, YEAR_NONE and citizenship id 0, so getUser
		// returns a User even when nothing was stored. Only the image URL defaults to null.
		User user = new User(pref.getString(PREF_CURRENT_USER_FIRSTNAME, ""),
				pref.getString(PREF_CURRENT_USER_LASTNAME, ""));
		user.setBirthYear(pref.getInt(PREF_CURRENT_USER_YEAR, YEAR_NONE));
		user.setEmail(pref.getString(PREF_CURRENT_USER_EMAIL, ""));
		// The stored int decides the gender: any value other than 1 or 2, including the
		// missing-key default -1, maps to UNKNOWN.
		if (pref.getInt(PREF_CURRENT_USER_GENDER, -1) == Gender.MALE.value)
			user.setGender(Gender.MALE);
		else if (pref.getInt(PREF_CURRENT_USER_GENDER, -1) == Gender.FEMALE.value)
			user.setGender(Gender.FEMALE);
		else
			user.setGender(Gender.UNKNOWN);
		
		user.setPhone(pref.getString(PREF_CURRENT_USER_PHONE, ""));
		user.setImageUrl(pref.getString(PREF_CURRENT_USER_IMAGE, null));		
		user.setCitizenship(new Citizenship(pref.getLong(PREF_CURRENT_USER_CITIZENSHIP_ID, 0), pref.getString(PREF_CURRENT_USER_CITIZENSHIP_TITLE, "")));
		return user;
	}

	public void prepareParams(RequestParams params) {
		params.put("firstname", firstname);
		params.put("lastname", lastname);
		params.put("phone", phone);
		if (email != null)
			params.put("email", email);
		// Year and gender go out as decimal strings, so an unset year is sent as -1 and an unknown
		// gender as 0.
		params.put("birthday", Integer.toString(year));
		params.put("gender", Integer.toString(gender.value));
		params.put("citizenship_id", Long.toString(getCitizenship().getId()));
	}

	public void setImageUrl(String url) {
		imageUrl = url;
	}

	public Citizenship getCitizenship() {
		return citizenship;
	}

	public void setCitizenship(Citizenship citizenship) {
		this.citizenship = citizenship;
	}
}
