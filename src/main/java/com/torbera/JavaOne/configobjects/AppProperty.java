/*
 * Models one application property row: an integer property ID and a raw string value from the
 * AppPropertyConfig section. The int constants are property IDs, and the static defaults map holds
 * fallback strings for some of them. The typed getters parse the stored string on every call and
 * use the default, looked up by getID(), only when the stored value is null. getConfigData chooses
 * which rows to read, and populate then copies the PropertyID and PropertyValue columns from the
 * cursor into the object.
 */
package com.torbera.JavaOne.configobjects;

import android.database.Cursor;
import android.graphics.Color;

import com.torbera.JavaOne.common.User;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.annotations.ConfigSection;
import com.torbera.JavaOne.configobjects.annotations.Field;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.util.HashMap;

/**
 * Application properties, which are in the form of a key-value pair
 * of strings, whose value can be anything, but can be used to store
 * a variety of different settings of the application or the current context.
 */
@ConfigSection(name="AppPropertyConfig", primaryKey="PropertyID")
public class AppProperty extends ConfigBase {
    
	/**
	 * APP_NAME and CONFIG_VERSION are negative, unlike every other ID here, and neither has a
	 * defaults entry, so a null value reads as "", 0 or false.
	 */
	public static final int APP_NAME                      = -1;
    public static final int CONFIG_VERSION                = -2;
    public static final int DEFAULT_FIELD_SEPARATOR       = 49;
    public static final int EDITABLE_FIELD_SEPARATOR      = 50;
    public static final int REQUIRED_FIELD_SEPARATOR      = 57;
    public static final int SCREEN_TITLE_SEPARATOR        = 127;
    public static final int SPECIAL_FIELD_FONT_STYLE      = 31;
    public static final int CACHE_CHECK_FREQUENCY         = 36;
    public static final int UPLOAD_RETRY_INTERVAL         = 42;
    public static final int REFRESH_TIME_AFTER_EDIT_OR_ADD= 41;
    public static final int DEVICE_LOGGING	              = 37;
    
    public static final int UPLOAD_FAILED_CACHE_SIZE	  = 118;
    public static final int UPLOAD_SUCCEEDED_CACHE_SIZE   = 119;
    
    public static final int CLEAR_AFTER_CONFIG_REFRESH	  = 61;
    public static final int CLEAR_CACHE_AUTH_LOGOUT       = 247;
    
    /**
     * Auto login setting 
     */
    public static final int AUTO_LOGIN					  = 124;
    
	public static final int BASE_TEXT_SIZE                = 138;
	public static final int BASE_SCREEN_TEXT_COLOR        = 162;
	public static final int LIST_GRADIENT_START           = 165;
	public static final int LIST_GRADIENT_END             = 166;
	public static final int GPS_LOCATION_ENABLED          = 148;
	public static final int GPS_POLLING_TIME              = 149;
	public static final int GPS_TIMEOUT                   = 150;
	public static final int GPS_STALE_TIME                = 151;
	public static final int CONNECTION_TIMEOUT_DOWNLOAD   = 160;
	public static final int CONNECTION_TIMEOUT_UPLOAD     = 159;
	public static final int LOCAL_AUTH_MODE				  = 131;
	public static final int LOCAL_AUTH_TIMEOUT            = 132;
	public static final int LOCAL_AUTH_FAILURE_ATTEMPTS   = 141;	
	public static final int ENCRYPT_DATA                  = 97;	
	public static final int ENCRYPT_CONFIG                = 96;
	public static final int GRAPHICAL_NAV_BAR_STYLE		  = 135;
	public static final int GRAPHICAL_NAV_BAR_DISPLAY_MODE= 133;
	public static final int GRAPHICAL_NAV_BAR_HOTKEY	  = 136;		
	public static final int GRAPHICAL_NAV_VERTICAL_MOVE   = 145;
	public static final int GRAPHICAL_NAV_SHOW_SELECTION_BACKGROUND = 146;
	public static final int GRAPHICAL_NAV_BAR_MINIMUM_WIDTH = 33;
	public static final int SAVE_PASSWORD                 = 58;
	public static final int DATAGUARD_TIMEOUT             = 94;
	public static final int PUSH_MODE                     = 92;
	public static final int TAB_TEXT_COLOR                = 196;
	public static final int TAB_SELECTED_TEXT_COLOR       = 197;
	public static final int TAB_HIGHLIGHTED_TEXT_COLOR    = 198;
	public static final int BACKSTACK_SIZE                = 47;
	public static final int AD_MODE                       = 235; 
	public static final int AD_FREQUENCY                  = 236; 
	
	/**
	 * None of the IDs from DEFAULT_WAITING_TEXT through DEFAULT_ROTATION_LOCK has an entry in
	 * defaults, so a missing value yields "" from getPropertyValueString and 0 from the numeric
	 * getters.
	 */
	public static final int DEFAULT_WAITING_TEXT          = 249;
	public static final int DEFAULT_QUEUE_UPLOAD_TEXT     = 250;
	public static final int DEFAULT_CONFIRM_TEXT          = 251;
	public static final int DEFAULT_SUCCESS_TEXT          = 252;
	public static final int DEFAULT_EMPTY_DATA_TEXT       = 253;
	public static final int DEFAULT_GPS_WAIT_TEXT         = 254;
	public static final int DEFAULT_GPS_ERROR_TEXT        = 255;
	public static final int DEFAULT_ERROR_TEXT            = 256;
	
	public static final int DEFAULT_SAVE_PROMPT_TEXT      = 257;

	public static final int SNAPSHOT_STATUS_TEXT          = 258;
	public static final int SNAPSHOT_TIMER_INTERVAL       = 259;
	public static final int SNAPSHOT_NOTIFICATION_TEXT    = 260;
	public static final int SNAPSHOT_NOTIFICATION_STYLE   = 261;
	
	public static final int DEFAULT_ROTATION_LOCK         = 263;
	
	public static final int DATAGUARD_SECURITY_LEVEL      = 143;

	public static final int PERFORMANCE_LOGGING           = 217;

	public static final int PREFILL_USER_ID               = 40;
	
	public static final int LOGIN_PROGRESS_MESSAGE        = 156;
	public static final int LOGIN_SCREEN_TEXT_COLOR       = 157;

	/**
	 * Minimum time the splash screen will be displayed
	 */
	public static final int SPLASH_SCREEN_MINIMUM_TIME    = 219;
	
	// Max number of recent items to keep
	public static final int MAX_RECENT_TEMS			  = 220;
	
	/**
	 * Determine if authentication should expire at logout. 
	 */
	public static final int EXPIRE_AUTH_ON_LOGOUT	  = 221;	
	
	/**
	 * Background color for alternate rows
	 */
	public static final int ALTERNATE_ROW_BACKGROUND_COLOR	  = 43;
	
	public static final int ABOUT_SCREEN_FOOTER           = 106;
	public static final int ABOUT_SCREEN_HEADER           = 107;
	public static final int COPYRIGHT_TEXT                = 108;	
	public static final int SHOW_ABOUT_IMAGE_ON_LOGIN_SCREEN = 109;
	public static final int LOGIN_MESSAGE                 = 111;
	
	/**
	 * Account used to register devices for push notification.
	 */
	public static final int PUSH_REGISTRATION_ACCOUNT  = 233;
	
	/**
	 * Determine if guest access is enabled/disabled
	 */
	public static final int GUEST_ACCESS_ENABLED	  = 223;
	
	/**
	 * Guest Access Button Text
	 */
	public static final int GUEST_ACCESS_BUTTON_TEXT    = 224;
	
	/**
	 * Guest Access Button Details
	 */
	public static final int GUEST_ACCESS_BUTTON_DETAILS   = 225;
	
	public static final int TAB_BACKGROUND_COLORS         = 184;
	public static final int TAB_SELECTED_BACKGROUND_COLORS= 185;
	public static final int TAB_HIGHLIGHTED_BACKGROUND_COLORS = 186;
	public static final int GRAPHICAL_NAV_BAR_BACKGROUND  = 134;
	public static final int TAB_OUTLINE_COLOR             = 202; 
	public static final int DASHBOARD_SCREEN_TEXT_COLOR   = 161;
	public static final int HEADER_ROW_TEXT_COLOR         = 53;
	public static final int HEADER_ROW_BACKGROUND_COLOR   = 54;
	public static final int HEADER_ROW_BORDER_COLOR       = 137;
	
	public static final int IMAGE_CACHING_MODE            = 181;
	public static final int IMAGE_CACHING_DEPTH           = 182;

	// Global search mode
	public static final int GLOBAL_SEARCH_MODE		            = 177;
	
	// Global search option
	public static final int GLOBAL_SEARCH_OPTION		          = 178;	
	
	// Global search hot key
	public static final int GLOBAL_SEARCH_HOT_KEY		          = 176;
	
	// Default global search display text
	public static final int GLOBAL_SEARCH_TEXT				      = 179;
	
	// Hint text for Global Search
	public static final int GLOBAL_SEARCH_HINT				      = 203;

	public static final int SHOW_LOGIN_ON_CONTENT_AUTH_TIMEOUT      = 265;
  
	/**
	 * Holds the default property values as a backup in cases where the property value
	 * from the database is null.
	 */
	public static HashMap<Integer, String> defaults = new HashMap<Integer, String>(42);
	static {
		// Defaults are strings so that all getters share one table. getPropertyValueBoolean treats
		// only "1" as true, so flags default to "0" or "1", and numbers are parsed on demand:
		// GPS_POLLING_TIME "35" gives 35 from getPropertyValueInt, and GPS_TIMEOUT "-1" gives -1.
		defaults.put(GPS_LOCATION_ENABLED, "0");
		defaults.put(GPS_POLLING_TIME, "35");
		defaults.put(GPS_TIMEOUT, "-1");
		defaults.put(GPS_STALE_TIME, "15");
		defaults.put(CONNECTION_TIMEOUT_DOWNLOAD, "120");
		defaults.put(CONNECTION_TIMEOUT_UPLOAD, "120");
		defaults.put(REFRESH_TIME_AFTER_EDIT_OR_ADD, "0");
		defaults.put(SCREEN_TITLE_SEPARATOR, "-");
		defaults.put(SPECIAL_FIELD_FONT_STYLE, "0");
		defaults.put(LOGIN_SCREEN_TEXT_COLOR, "16711935");
		// Color defaults hold the decimal string of the packed color int, so getPropertyValueInt
		// returns a value that can be passed where Android expects a color int.
		defaults.put(HEADER_ROW_TEXT_COLOR, String.valueOf(Color.WHITE));
		defaults.put(HEADER_ROW_BACKGROUND_COLOR, String.valueOf(Color.GRAY));
		defaults.put(HEADER_ROW_BORDER_COLOR, String.valueOf(Color.LTGRAY));
		defaults.put(DASHBOARD_SCREEN_TEXT_COLOR, "16711935");
		defaults.put(BASE_SCREEN_TEXT_COLOR, "16711935");
		defaults.put(ALTERNATE_ROW_BACKGROUND_COLOR, String.valueOf(Color.DKGRAY));
		defaults.put(IMAGE_CACHING_MODE, "1");
		defaults.put(IMAGE_CACHING_DEPTH, "30");
		defaults.put(CLEAR_AFTER_CONFIG_REFRESH, "0");
		defaults.put(ENCRYPT_DATA, "0");
		defaults.put(ENCRYPT_CONFIG, "0");
		defaults.put(PREFILL_USER_ID, "1");
		defaults.put(SAVE_PASSWORD, "0");
		defaults.put(AUTO_LOGIN, "0");
		// An empty default makes getPropertyValueString return "" and the numeric getters return
		// 0, because they skip parsing for a string shorter than one character.
		defaults.put(LOGIN_MESSAGE, "");
		defaults.put(LOGIN_PROGRESS_MESSAGE, "");
		defaults.put(LOCAL_AUTH_MODE, "0");
		defaults.put(LOCAL_AUTH_TIMEOUT, "168");
		defaults.put(LOCAL_AUTH_FAILURE_ATTEMPTS, "20");
		defaults.put(GRAPHICAL_NAV_BAR_DISPLAY_MODE, "0");
		defaults.put(GRAPHICAL_NAV_BAR_STYLE, "0");
		defaults.put(GRAPHICAL_NAV_BAR_HOTKEY, "0");
		defaults.put(GRAPHICAL_NAV_VERTICAL_MOVE, "4");
		defaults.put(GRAPHICAL_NAV_SHOW_SELECTION_BACKGROUND, "1");
		defaults.put(GRAPHICAL_NAV_BAR_MINIMUM_WIDTH, "0");
		defaults.put(GLOBAL_SEARCH_MODE, "0");
		defaults.put(GLOBAL_SEARCH_OPTION, "0");
		defaults.put(GLOBAL_SEARCH_TEXT, "All");
		defaults.put(MAX_RECENT_TEMS, "10");
		defaults.put(TAB_TEXT_COLOR, "-4276546");
		defaults.put(TAB_SELECTED_TEXT_COLOR, "-13487566");
		defaults.put(TAB_HIGHLIGHTED_TEXT_COLOR, "-13487566");
		defaults.put(BACKSTACK_SIZE, "6");
		defaults.put(ABOUT_SCREEN_FOOTER, "");
		defaults.put(ABOUT_SCREEN_HEADER, "");
		defaults.put(SHOW_ABOUT_IMAGE_ON_LOGIN_SCREEN, "0");
		defaults.put(DEVICE_LOGGING, "0");
		defaults.put(SPLASH_SCREEN_MINIMUM_TIME, "0");
		defaults.put(EXPIRE_AUTH_ON_LOGOUT, "0");
		defaults.put(GUEST_ACCESS_ENABLED, "0");
		defaults.put(GUEST_ACCESS_BUTTON_TEXT, "Guest Access");
		defaults.put(GUEST_ACCESS_BUTTON_DETAILS, "Not a registered user? Select Guest Access");
		defaults.put(AD_MODE, "0");
		defaults.put(AD_FREQUENCY, "30");
		// This second put for CONNECTION_TIMEOUT_DOWNLOAD replaces the "120" stored earlier,
		// because a HashMap keeps one value per key, so the effective default is "240".
		defaults.put(CONNECTION_TIMEOUT_DOWNLOAD, "240");
	}

    private int propertyID;
    /**
     * Null means no value was loaded, and each typed getter then falls back to defaults.
     */
    private String propertyValue;
    private static final long serialVersionUID = 3696944588880655809L;
    /**
     * These column names are also annotation arguments, which Java requires to be compile-time
     * constants, so they must stay static final Strings; populate reads the cursor by the same
     * names.
     */
    private static final String propertyIDName = "PropertyID";
    private static final String propertyValueName = "PropertyValue";
    
    /**
     * The ID passed here goes to ConfigBase, and the getters look up defaults by getID(), not by
     * propertyID.
     */
    public AppProperty(int configObjectID) {
        super(configObjectID);
    }
    
    @Field(name=propertyIDName, type="int")
    public void setPropertyID (int id){
        propertyID = id;
    }
    
    public int getPropertyID () {
        return this.propertyID;
    }

    /**
     * Returns the raw stored value, which may be null; unlike the typed getters it never consults
     * defaults.
     */
    public String getPropertyValue() {
        return propertyValue;
    }
    
    /**
     * Returns true only for the exact string "1". Values such as "true", "yes" or " 1" all give
     * false, and so does a null value whose ID has no default.
     */
    public Boolean getPropertyValueBoolean() {
    	Boolean prop;
    	
    	if (propertyValue != null) {
    		prop = propertyValue.equals("1") ? true : false;
    	}
    	else {
    		String defValue = AppProperty.defaults.get(getID());
    		prop = defValue != null ? defValue.equals("1") ? true : false : false;
    	}
    	
    	return prop;
    }
    
    public long getPropertyValueLong() {
    	// Only a null stored value falls back to defaults; a stored empty string is kept, skips
    	// parsing and returns 0.
    	String toParse = propertyValue == null ? AppProperty.defaults.get(getID()) : propertyValue;
    	long prop = 0; 
    	
		if (toParse != null && toParse.length() >= 1) {
			try {
				// Long.parseLong accepts only an optional sign and decimal digits, so "15" gives
				// 15 while "1.5" or " 15" throws.
				prop = Long.parseLong(toParse); 
			}
			catch (NumberFormatException e) {
				// A non-numeric value is logged with the property ID, and the method returns 0
				// instead of throwing, so a caller gets the same result for a bad value as for a
				// real 0.
				PyxisLog.e("Pyxis", "Unable to load App Property #" + getID() + ": " + e.getMessage());
			}
		}
		
		return prop;
    }
    
    public int getPropertyValueInt() {
    	// Same fallback rules as getPropertyValueLong, but parsed as an int: a value beyond the
    	// int range, such as "3000000000", throws NumberFormatException, is logged, and returns 0.
    	String toParse = propertyValue == null ? AppProperty.defaults.get(getID()) : propertyValue;
    	int prop = 0; 
    	
		if (toParse != null && toParse.length() >= 1) {
			try {
				prop = Integer.parseInt(toParse);
			}
			catch (NumberFormatException e) {
				PyxisLog.e("Pyxis", "Unable to load App Property #" + getID() + ": " + e.getMessage());
			}
		}
		
		return prop;
    }
    
    
    /**
     * Never returns null: a null stored value falls back to its default, and a missing default
     * gives "". A stored empty string is returned as it is.
     */
    public String getPropertyValueString() {
    	String prop;
    	
    	if (propertyValue != null) {
    		prop = propertyValue;
    	}
    	else {
    		String defValue = AppProperty.defaults.get(getID());
    		prop = defValue != null ? defValue : "";
    	}
    	
    	return prop;
    }
    
    /**
     * Accepts null, which the typed getters treat as no value.
     */
    @Field(name=propertyValueName, type="String")
    public void setPropertyValue (String propertyValue) {
        this.propertyValue = propertyValue;
    }
    
    @Override
    public void populate (Cursor configCursor) throws BadConfigException {
        // A null cursor is ignored and leaves the ID and value unchanged.
        if(configCursor!=null) {
            // At least two columns are required for the ID and the value; a narrower cursor is
            // logged and rejected with BadConfigException, which is unchecked.
            if(configCursor.getColumnCount()<2) {
                PyxisLog.e("Pyxis", "Bad config trying to populate app properties");
                throw new BadConfigException("AppProperty with fewer than 2 columns");
            }
            setPropertyID(Utilities.getColumnIntValue(configCursor, propertyIDName));
            setPropertyValue(Utilities.getColumnStringValue(configCursor, propertyValueName));            
        }
    }
    
    @Override
    public Cursor getConfigData(String tableName){
    	Cursor configData=null;
		// Non-packaged config uses the ConfigBase query unchanged; only packaged config needs the
		// per-platform selection below.
		if (!DBConfig.getInstance().isPackagedConfig()) {
			configData = super.getConfigData(tableName);
		} else {
			// success records whether the query returned, so that the finally block closes a
			// cursor only on failure.
			boolean success = false;
			try {
				
				//Prefer the value for the current platform, falling back to the shared value (PlatformID = ' ')
				String rawQuery = String
						.format("Select * FROM %1$s WHERE PropertyID = %2$s and PlatformID = '%3$s' "
								+ "UNION SELECT * FROM %1$s WHERE PropertyID = %2$s and PlatformID = ' ' "
								+ "AND PropertyID not in (Select PropertyID FROM %1$s WHERE PropertyID = %2$s and PlatformID = '%3$s')",
								tableName, getPrimaryKey(), User.Current()
										.getPlatformID());

				// The value of getPrimaryKey() is written in as the PropertyID literal. For
				// example, with rows for platform 'A' and for ' ', a user on 'A' gets only the 'A'
				// row, while a user on 'B' gets the ' ' row.
				configData = sqliteHelper.executeRawQuery(rawQuery, null);
				success = true;
			} catch (Exception e) {
				// Any failure, including one from User.Current() or from the query, is logged as a
				// warning and not rethrown, so the method returns null.
				PyxisLog.w("Pyxis",
						"Error retrieving configuration for section:"
								+ tableName);
			} finally {
				// A cursor opened before a failure is closed so it isn't leaked; on success the
				// cursor is returned to the caller and is not closed here.
				if (!success && configData != null) {
					configData.close();
				}
			}
		}

		return configData;
	}

}
