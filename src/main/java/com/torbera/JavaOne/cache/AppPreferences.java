package com.torbera.JavaOne.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Pair;

import com.torbera.JavaOne.common.Encrypt;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Wraps one SharedPreferences file per store name; instances are shared through a static table
 * keyed by that name.
 */
public class AppPreferences {

	public static final String AUTH_PREFERENCE_STORE = "AuthPreference";
	public static final String OPTIONS_PREFERENCE_STORE = "OptionsPreference";
	public static final String DEVICE_PREFERENCE_STORE = "DevicePreference";
	public static final String LAST_SUCCESSFUL_USERID_KEY = "LastSuccessfulUserID";
	public static final String APP_CRASHED_KEY = "AppCrashed"; 

	// current authentication preference keys
	public static final String USERID_KEY = "UserID";
	public static final String SAVE_PASSWD_VALUE_KEY = "RememberPassword";
	public static final String PASSWORD_KEY = "Password";
	
	//Install Specific Preferences
	public static final String CLIENT_VERSION_INSTALL = "Client Version Install";
	public static final String APP_ID_INSTALL = "Application ID Install";
	public static final String SERVER_URL_INSTALL = "Server URL Install";
	public static final String AUTH_MODE_INSTALL = "Authentication Mode Install";
	
	//Preferences
	public static final String AUTH_MODE = "Authentication Mode";
	public static final String LOG_LEVEL = "Log Level";
	public static final String SERVER_URL = "Server URL";
	public static final String APP_ID = "Application ID";
	public static final String DEVICE_ID = "DeviceID";

	//Options
    public static final String DEVICE_ID_OVERRIDE = "DeviceIDOverride";
    
    //Snapshot Version Timestamp
    public static final String SNAPSHOT_TIMESTAMP = "SnapshotTimestamp";
    public static final String BUILD_DATE_TIME = "BUILD_DATE_TIME";
    public static final String REGISTER_PUSH_CHOICE = "RegisterPushChoice";
    
    //Local Authentication Cache Status
    public static final String LOCAL_AUTH_CACHE_STATUS = "Local Auth Cache Status";
    
	private static Context appContext;
	private static Hashtable<String, AppPreferences> preferenceCache;
	
	private SharedPreferences mPreferences;
	private String type;
	
	/**
	 * Must run before the first getInstance call, because the constructor reads the stored
	 * context.
	 */
	public final static void init(Context context) {
		appContext = context;
	} 
	
	/**
	 * Repeated calls with the same type return the same instance, so all callers share one editor
	 * source per store.
	 */
	public static AppPreferences getInstance(String type) {
		if (preferenceCache == null) {
			preferenceCache = new Hashtable<String, AppPreferences>(3);
		}
		//try to get prefrence instance from cache if it exist
		AppPreferences _instance = preferenceCache.get(type);
		// if not then create object, save it in cache and return
		if (_instance == null) {
			_instance = new AppPreferences(type);
			preferenceCache.put(type, _instance);
		}
		
		return _instance;
	}
	
	private AppPreferences(String type) {
		mPreferences = appContext.getSharedPreferences(type, Context.MODE_PRIVATE);
		this.type = type;
	}
	
	/**
	 * Get preference key-value
	 * @param key
	 * @return
	 */
	public String getPreference(String key, String defValue) {
		
		return getPreference(key, defValue, false);
	}

	/**
	 * Get preference key-value
	 * @param key
	 * @param encrypted
	 * @return
	 */
	public String getPreference(String key, String defValue, boolean encrypted) {
		// When the key is absent, defValue is returned, and it is decrypted only if encrypted is
		// set.
		String storeValue = mPreferences.getString(key, defValue);
		// to handle some strange case, where encrypt data return the same value back
		String value = storeValue;
		
		// Null and empty values skip decryption and are returned unchanged.
		if (encrypted && value != null && !value.equals("")) {
			
			value = Encrypt.getInstance().decrypt(storeValue);
			
			// special handle for a strange decrept case
			if ((key.equals(USERID_KEY) || key.equals(PASSWORD_KEY))
					&& value.equals(storeValue)) {
				removePreference(key);
				value = "";
			}
		}
		
		return value;
	}

	/**
	 * Set preference key-value
	 * @param keyValue
	 */
	public void setPreference(Pair<String, String> keyValue) {
		setPreference(keyValue, false);
	}
	
	/**
	 * Set preference key-value
	 * @param keyValue
	 * @param encrypt whether to encrypt value or not
	 */
	public void setPreference(Pair<String, String> keyValue, boolean encrypt) {
		
		if (keyValue != null) {
			// The change goes through one editor and a single synchronous commit.
			Editor key_Editor = mPreferences.edit();
	
			updatePreference(key_Editor, keyValue.first, keyValue.second, encrypt);
	
			key_Editor.commit();
		}
	}
	
	/**
	 * Set multiple preference key-value
	 * @param keyValuePairs
	 * @param encrypt whether to encrypt values or not
	 */
	public void setPreference(ArrayList<Pair<String,String>> keyValuePairs, boolean encrypt) {
		
		// A null list is ignored; an empty list still commits an empty edit.
		if (keyValuePairs != null) {
			Editor key_Editor = mPreferences.edit();
			
		    for (Pair<String, String> keyValue : keyValuePairs) {
			    updatePreference(key_Editor, keyValue.first, keyValue.second, encrypt);
			}
		    
			key_Editor.commit();
		}
	}
	
	/**
	 * Update Shared Preference
	 * @param key_Editor
	 * @param key
	 * @param value
	 * @param encrypt
	 */
	private void updatePreference(Editor key_Editor, String key, String value,
			boolean encrypt) {
		String storeValue = value;
		
		// Null or empty values are stored as they are, without encryption.
		if (encrypt && value != null && !value.equals("")) {
			storeValue = Encrypt.getInstance().encrypt(value);
		}
		
		key_Editor.putString(key, storeValue);
	}
	    
	/**
	 * Remove a saved preference 
	 *
	 * @param key the key of the value
	 */
	public void removePreference(String key)
	{
		Editor key_Editor = mPreferences.edit();
	    	
		// commit runs even when the key is absent, which leaves the store unchanged.
		if(mPreferences.contains(key)) {
			key_Editor.remove(key);
		}
		key_Editor.commit();
	}
	
	/**
	 * Remove saved preferences 
	 *
	 * @param keys the keys of the values
	 */
	public void removePreference(ArrayList<String> keys)
	{
		if (keys != null) {
			Editor key_Editor = mPreferences.edit();
	    	
			for (String key : keys) {
				if(mPreferences.contains(key)) {
					key_Editor.remove(key);
				}
			}
			
			key_Editor.commit();
		}
	}
	
	/**
	 * Clears every key of this store. For the auth store only, a non-empty user ID and last
	 * successful user ID are read first and written back in the same commit.
	 */
	public void removeAllPreferences() {
		
		String lastUserId = null;
		String lastSuccessfullUserID = null;
		
		if (type.equals(AUTH_PREFERENCE_STORE)) {
			lastUserId = mPreferences.getString(USERID_KEY, "");
			lastSuccessfullUserID = mPreferences.getString(LAST_SUCCESSFUL_USERID_KEY, "");
		}
		
		Editor key_Editor = mPreferences.edit();

		// An editor applies clear before its puts at commit, so the restored IDs survive.
		key_Editor.clear();
		
		if (lastUserId != null && lastUserId.length() > 0) {
			key_Editor.putString(USERID_KEY, lastUserId);
		}
		
		if (lastSuccessfullUserID != null && lastSuccessfullUserID.length() > 0) {
			key_Editor.putString(LAST_SUCCESSFUL_USERID_KEY, lastSuccessfullUserID);
		}
		
		key_Editor.commit();
	}
}
