/*
 * Keeps login details, an SMS-wait flag, an institute id, an admin flag and a last fetch time in
 * the private preferences file InfoPref. Every setter writes through one shared editor and commits
 * synchronously, so the value is stored by the time the setter returns. Getters fall back to
 * false, null or empty when a key is unset.
 */
package info.infoapp.tospsc.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class PrefManager {

	private static final String KEY_EMAIL="email";
	private static final String KEY_MOBILE="mobile";
	private static final String KEY_NAME="name";
	private static final String KEY_API_KEY="api_key";
	private static final String KEY_IS_LOGGED_IN="isLoggedIn";
	private static final String KEY_IS_WAITING_FOR_SMS="IsWaitingForSms";
	private static final String KEY_LAST_FETCH_DATE="lastFetchDate";
	private static final String KEY_IS_ADMIN="isAdmin";
	private static final String KEY_INST_ID="inst_id";

	private static final String PREF_NAME = "InfoPref";

	private SharedPreferences pref;
	/**
	 * Created once in the constructor and reused by every setter.
	 */
	private SharedPreferences.Editor editor;

	public PrefManager(final Context context) {
		pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		editor = pref.edit();
	}

	public void setIsWaitingForSms(boolean isWaiting){
		editor.putBoolean(KEY_IS_WAITING_FOR_SMS, isWaiting);
		// commit changes
		editor.commit();
	}
	public boolean isWaitingForSms(){
		return pref.getBoolean(KEY_IS_WAITING_FOR_SMS, false);
	}

	public void setInstId(String inst_id) {
		editor.putString(KEY_INST_ID, inst_id);
		editor.commit();
	}

	/**
	 * Stamps the current moment in device-local time, so the stored text depends on the time zone.
	 * getLastFetchDate returns it unchanged, or null before the first call.
	 */
	public void setLastFetchDate() {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		String lastFetchDate = simpleDateFormat.format(calendar.getTime());
		editor.putString(KEY_LAST_FETCH_DATE, lastFetchDate);
		editor.commit();
	}

	public String getMobileNumber() {
		return pref.getString(KEY_MOBILE, null);
	}


	/**
	 * Writes all four account strings and sets the logged-in flag in a single commit, so
	 * isLoggedIn turns true only together with the stored details.
	 */
	public void createLogin(String name, String mobile, String email,String api_key) {
		// Storing name in pref
		editor.putString(KEY_NAME, name);

		// Storing email in pref
		editor.putString(KEY_EMAIL, email);

		// Storing mobile in pref
		editor.putString(KEY_MOBILE, mobile);

		// Storing api_key in pref
		editor.putString(KEY_API_KEY, api_key);

		editor.putBoolean(KEY_IS_LOGGED_IN, true);

		// commit changes
		editor.commit();
	}

	public boolean isLoggedIn() {
		return pref.getBoolean(KEY_IS_LOGGED_IN, false);
	}
	public boolean isAdmin(){return pref.getBoolean(KEY_IS_ADMIN,false);}
	public void setAdmin(boolean isAdmin){
		editor.putBoolean(KEY_IS_ADMIN,isAdmin);
		editor.commit();
	}
	public String getApiKey() {
		return pref.getString(KEY_API_KEY, null);
	}
	/**
	 * Unlike the other string getters, this one defaults to an empty string rather than null.
	 */
	public String getInsId(){
		return pref.getString(KEY_INST_ID,"");
	}
	public String getName() {
		return pref.getString(KEY_NAME, null);
	}

	public String getEmail() {
		return pref.getString(KEY_EMAIL, null);
	}

	public String getLastFetchDate() {
		return pref.getString(KEY_LAST_FETCH_DATE, null);
	}

}
