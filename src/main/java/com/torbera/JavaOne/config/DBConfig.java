/*
 * Keeps a single in-memory view of the app configuration stored in the SQLite database
 * "PyxisConfig.db". Objects are loaded lazily and held until cleared. getInstance builds the one
 * instance and replaces it whenever the base URI from BaseConfig changes; the replacement path
 * deletes the database file and clears the system cache. Screens, views, entities and styles are
 * looked up by ID through maps and built from their ID on a miss, while images are decoded from
 * BLOBs and held through soft references. reInitializeCache clears state for one config section
 * and clearMemoryObjects clears it all at once, so the next lookup reloads from the database.
 * Queries that depend on platform or user group pick their SQL from the static packagedConfig
 * flag, which determineIfPackageConfig sets.
 */
package com.torbera.JavaOne.config;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.torbera.JavaOne.common.User;
import com.torbera.JavaOne.configobjects.AppProperty;
import com.torbera.JavaOne.configobjects.ArrayConfigCollection;
import com.torbera.JavaOne.configobjects.BadConfigException;
import com.torbera.JavaOne.configobjects.ConfigCollection;
import com.torbera.JavaOne.configobjects.ConfigJoins;
import com.torbera.JavaOne.configobjects.ConfigSelection;
import com.torbera.JavaOne.configobjects.Entity;
import com.torbera.JavaOne.configobjects.EventScript;
import com.torbera.JavaOne.configobjects.GNBConfig;
import com.torbera.JavaOne.configobjects.GlobalScript;
import com.torbera.JavaOne.configobjects.HashConfigCollection;
import com.torbera.JavaOne.configobjects.MenuConfig;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.StyleConfig;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.exceptions.DatabaseNotFoundException;
import com.torbera.JavaOne.exceptions.InvalidDatabaseException;
import com.torbera.JavaOne.sqlite.SQLiteHelper;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * The constructor is private, so instances come only from getInstance, and each one remembers the
 * base URI it was built for.
 */
public class DBConfig {
	
	// -------------------------------------------------------------------------
	// Class Members
	// -------------------------------------------------------------------------
	private static DBConfig _instance = null;
	/**
	 * Static, so the value survives when getInstance replaces the instance; it stays false until
	 * determineIfPackageConfig runs, which findStartupScreen does before filtering by user group.
	 */
	public static boolean packagedConfig = false;	//Determined by the existence of the UserGroupID column in the ScreenConfig table.
	
	
	// -------------------------------------------------------------------------
	// object Members
	// -------------------------------------------------------------------------
	private HashMap<Integer, Screen> screens = new HashMap<Integer, Screen>();
	/**
	 * Entities by entity ID, filled by getEntity and cleared when EntityConfig is reinitialized.
	 */
	private HashMap<Integer, Entity> entities = new HashMap<Integer, Entity>();
	
	/**
	 * First view ID per screen ID as found by getScreenDefaultViewID, which stores 0 when a query
	 * error hides the real answer.
	 */
	private HashMap<Integer, Integer> screenViewDefaultIds = new HashMap<Integer, Integer>();
	/**
	 * Styles by style ID; getStyleConfig(int) also records each style's name in styleIdsByName so
	 * name lookups can reuse the ID path.
	 */
	private HashMap<Integer, StyleConfig> styles = new HashMap<Integer, StyleConfig>();
	private HashMap<Integer, ViewConfig> views = new HashMap<Integer, ViewConfig>();
	private HashMap<String, Integer> styleIdsByName = new HashMap<String, Integer>();
	/**
	 * Event scripts by ID, written by getEventScript on every call.
	 */
	private HashMap<Integer, EventScript> eventScripts = new HashMap<Integer, EventScript>();
	/**
	 * Null means not loaded yet; getAppProperty loads it on first use and AppPropertyConfig
	 * reinitialization sets it back to null.
	 */
	private HashConfigCollection<AppProperty> mAppPropertyCollection;
	
	//used to bypass datastore calls for larger stored images (bitmaps)
	private final SparseArray<SoftReference<Bitmap>> imageResourceCache;
	//used to bypass some very costly image conversions that are repeated often.
	private final HashMap<String, SoftReference<Bitmap>> convertedImageCache;
	
	/**
	 * Each flag guards its find method so the ScreenConfig query runs once; both are reset
	 * together with the four IDs below.
	 */
	private boolean startupScreenInitialized = false;
	private boolean searchScreenInitialized = false;
	

	/**
	 * Set to -1 on reset; on a fresh instance these fields start at 0, and both values fail the "<
	 * 1" check in the find methods.
	 */
	private int startupScreenID;
	private int startupViewID;
	private int searchScreenID;
	private int searchViewID;

	private ArrayConfigCollection <GlobalScript> globalScripts;
	private ArrayConfigCollection <GNBConfig> gnbItems;
	/**
	 * Set by the loaders below when populate throws BadConfigException, and read through
	 * isVersionMismatched; nothing here sets it back to false.
	 */
	private boolean versionMismatch = false;
	/**
	 * System menu items keyed by command; null until getSystemMenuConfig builds it.
	 */
	private HashMap<Enums.EMenuCommand, MenuConfig> mSystemMenuCollection;


	// -------------------------------------------------------------------------
	// object Members
	// -------------------------------------------------------------------------

	private String myServerUrl;
	
	/**
	 * The stored URI is what getInstance compares against BaseConfig to decide whether this
	 * instance is stale.
	 */
	private DBConfig(String baseURI)
	{
		myServerUrl = baseURI;
		convertedImageCache = new HashMap<String, SoftReference<Bitmap>>();
		imageResourceCache = new SparseArray<SoftReference<Bitmap>>();
	}
	
	/**
	 * When the base URI has changed, the old instance first deletes the config database and clears
	 * caches, then a new instance is built for the current URI, so callers never receive one tied
	 * to a previous server.
	 */
	public synchronized static DBConfig getInstance() 
	{
		if (_instance == null)
		{
			_instance = new DBConfig(BaseConfig.getBaseURI());
		}
		else
		{
			if(!_instance.myServerUrl.equals(BaseConfig.getBaseURI()))
			{
				_instance.removeConfigAndClearCache();
				_instance = new DBConfig(BaseConfig.getBaseURI());
			}
		}
		return _instance;
	}

	
	/**
	 * Matches the section name exactly; a name that matches no branch leaves every cache
	 * untouched. A section's cached objects are dropped here, and the next getter call rebuilds
	 * them from the database.
	 */
	public synchronized void reInitializeCache(String sectionName) 
	{
		if (sectionName.equals("AppPropertyConfig"))
		{
			mAppPropertyCollection = null;
			gnbItems = null;
			// Besides dropping properties and navigation items, this section restarts the
			// application through AppController with a false argument.
			AppController.getInstance().reintializeApplication(false);
		}
		else if (sectionName.equals("StyleConfig"))
		{
			styles.clear();
			styleIdsByName.clear();
		}
		else if (sectionName.equals("ScreenConfig"))
		{
			// Clearing screens also resets the startup and search markers, because
			// findStartupScreen and findSearchScreen put their chosen screens into this same map.
			screens.clear();
			startupScreenInitialized = false;
			startupScreenID = -1;
			startupViewID = -1;
			searchScreenInitialized = false;
			searchScreenID = -1;
			searchViewID = -1;
		}
		else if (sectionName.equals("MenuConfig"))
		{
			mSystemMenuCollection = null;
			// Cached screens hold their own menus, so each one is reset as well as the system menu
			// map.
			for (Screen screen: screens.values())
			{
				screen.resetMenus();
			}
		}
		else if (sectionName.equals("ViewConfig") || sectionName.equals("ControlConfig"))
		{
			// Screens are reset before the shared view map is cleared, so no cached screen keeps
			// views from the old configuration.
			for (Screen screen: screens.values())
			{
				screen.resetViews();
			}
			views.clear();
		}
		else if (sectionName.equals("EntityConfig"))
		{
			entities.clear();
			for (Screen screen: screens.values())
			{
				screen.resetEntities();
			}
		}
		else if (sectionName.equals("AboutImageConfig") ||
				sectionName.equals("BannerConfig") ||
				sectionName.equals("IconConfig") ||
				sectionName.equals("WordmarkConfig") || 
				sectionName.equals("GraphicalNavBackgroundConfig") ||
				sectionName.equals("GraphicalNavSelectionConfig") ||
				sectionName.equals("TitleBackgroundImageConfig") ||
				sectionName.equals("RollOverIconConfig") ||
				sectionName.equals("TitleIconConfig"))
		{
			// Only decoded section images are dropped; bitmaps cached by resource ID in
			// imageResourceCache remain.
			convertedImageCache.clear();
		}
		else if (sectionName.equals("BinaryResourceConfig"))
		{
			// A change to the binary resources affects both caches, because section images are
			// read through BinaryResourceConfig too.
			convertedImageCache.clear();
			imageResourceCache.clear();
		}
		else if (sectionName.equals("GraphicalNavConfig"))
		{
			gnbItems = null;
		}
	}

	/**
	 * Deletes the database file only if it exists, then clears the system cache and releases the
	 * singleton, so the next getInstance call starts a new instance.
	 */
	public synchronized void removeConfigAndClearCache()
	{
		if (DBConfig.configExists())
		{
			Context ctx = AppController.getAppContext();
			// The helper for this database name is released before its file is deleted.
			SQLiteHelper.releaseInstance("PyxisConfig.db");
			ctx.deleteFile("PyxisConfig.db");
		}
		AppController.getInstance().clearSystemCache(Enums.EClearDataPolicy.CACHE);
		releaseInstance();
	}

	public boolean isVersionMismatched() {
		return versionMismatch;
	}

	public static synchronized void releaseInstance()
	{
		_instance = null;
	}
	
	/**
	 * True from the first getInstance call until releaseInstance or removeConfigAndClearCache
	 * nulls the instance.
	 */
	public static boolean isValid() 
	{
		return _instance != null;
	}

	public static final boolean configExists()
	{
		String dbName = "PyxisConfig.db";
		return SQLiteHelper.exists(dbName);
	}

	/**
	 * A screen is cached even when it reports itself invalid, so later calls with the same ID
	 * throw again from the cached object until the ScreenConfig section is cleared.
	 */
	public Screen getScreenConfig(int screenID) throws BadConfigException
	{
		Integer id = screenID;
		Screen o = screens.get(id);
		if (o == null) 
		{
			o = new Screen(screenID);
			screens.put(id, o);
		}
		
		if (!o.isValid()) 
		{
			throw new BadConfigException(o.getError());
		}
		return o;
	}

	
	
	public ViewConfig getViewConfig(int viewID) throws BadConfigException
	{
		Integer id = viewID;
		ViewConfig o = views.get(id);
		if (o == null) 
		{
			o = new ViewConfig(viewID);
			views.put(id, o);
		}
		
		if (!o.isValid()) 
		{
			throw new BadConfigException(o.getError());
		}
		return o;
	}
	
	
	/**
	 * The cache key joins the section name and orientation, e.g. "IconConfig" with
	 * ORIENTATION_LANDSCAPE (2) gives "IconConfig2". Only a found, non-empty BLOB is decoded and
	 * cached; a miss returns null and queries the database again on the next call.
	 */
	public Bitmap getConvertedImageConfig(String configSection, int orientation)
	{
		Bitmap b = null;
		String key = configSection + orientation;
		SoftReference<Bitmap> storedValue = convertedImageCache.get(key);
		// The soft reference may have been cleared by the garbage collector, in which case b stays
		// null and the image is decoded again.
		if (storedValue!= null) b = storedValue.get();
		
		if (b == null)
		{
			byte[] imageData = getImageConfig(configSection, orientation);
			
			if (imageData != null && imageData.length > 0)
			{
				b = Utilities.decodeImage(imageData, false);
				convertedImageCache.put(key, new SoftReference<Bitmap>(b));
			}
		}
		return b;
	}
	
	/**
	 * Returns the ScreenID of the first row with that name, or 0 when the table is missing, no row
	 * matches or the database cannot be opened. Single quotes are doubled for SQL, so "Client's
	 * Home" becomes 'Client''s Home'.
	 */
	public int getScreenIDByName(String screenName)
	{
		
		Cursor cursor = null;
		int screenID = 0;
		try
		{
			SQLiteHelper sqliteHelper = SQLiteHelper.getInstance("PyxisConfig.db");
			if (!sqliteHelper.containsTable("ScreenConfig")) return 0;
			
			String query = "SELECT ScreenID FROM ScreenConfig WHERE ScreenName='"+String.valueOf(screenName).replace("'", "''")+"'";
			cursor = sqliteHelper.executeRawQuery(query, null);
			if (cursor != null && cursor.moveToNext()) 
			{
				screenID = cursor.getInt(0);
			}
			
		}
		catch (DatabaseNotFoundException e)
		{
			PyxisLog.w("Pyxis", "Error getting image from config", e);
		}
		catch (InvalidDatabaseException e)
		{
			PyxisLog.w("Pyxis", "Error getting image from config", e);
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
		
		return screenID;
	}
	
	/**
	 * Same lookup as getScreenIDByName against ViewConfig; 0 means missing table, no match or
	 * database error.
	 */
	public int getViewIDByName(String viewName)
	{
		Cursor cursor = null;
		int viewID = 0;
		try
		{
			SQLiteHelper sqliteHelper = SQLiteHelper.getInstance("PyxisConfig.db");
			if (!sqliteHelper.containsTable("ViewConfig")) return 0;
			
			String query = "SELECT ViewID FROM ViewConfig WHERE ViewName='"+String.valueOf(viewName).replace("'", "''")+"'";
			cursor = sqliteHelper.executeRawQuery(query, null);
			if (cursor != null && cursor.moveToNext()) 
			{
				viewID = cursor.getInt(0);
			}
			
		}
		catch (DatabaseNotFoundException e)
		{
			PyxisLog.w("Pyxis", "Error getting image from config", e);
		}
		catch (InvalidDatabaseException e)
		{
			PyxisLog.w("Pyxis", "Error getting image from config", e);
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
		
		return viewID;
	}
	
	/**
	 * Loaded once per instance; the collection stays assigned even if populate fails, so later
	 * calls return it without trying again.
	 */
	public ConfigCollection <GlobalScript> getGlobalScripts()
	{
		if (globalScripts == null)
		{
			globalScripts = new ArrayConfigCollection<GlobalScript> (null, null, GlobalScript.class);
			try {
				globalScripts.populate();
			} catch (BadConfigException e) {
				PyxisLog.e("PyxisScripting","Error loading global scripts from config into memory.", e);
				e.printStackTrace();
			}
		}
		
		return globalScripts;
	}
	
	
	/**
	 * Builds a new EventScript on every call and stores it under the ID; it throws when the script
	 * reports itself invalid.
	 */
	public EventScript getEventScript(int id) throws BadConfigException
	{
		Integer evtScriptID = id;
		EventScript o = eventScripts.get(evtScriptID);
		o = new EventScript(evtScriptID);
		eventScripts.put(evtScriptID, o);
		
		if (!o.isValid()) throw new BadConfigException(o.getError());
		
		return o;
	}
	
	
	
	
	/**
	 * Joins the named section table to BinaryResourceConfig on ResourceID and returns the first
	 * BLOB, or null when the table is missing, nothing matches or the database cannot be opened.
	 * In packaged mode, rows for the user's platform are combined with default rows (IsDefault =
	 * 1) whose ResourceID has no row for that platform.
	 */
	private byte[] getImageConfig(String configSection, int orientation)
	{
		byte[] b = null;
		
		Cursor cursor = null;
		try
		{
			SQLiteHelper sqliteHelper = SQLiteHelper.getInstance("PyxisConfig.db");
			if (!sqliteHelper.containsTable(configSection)) return null;
			String query;
			if (DBConfig.getInstance().isPackagedConfig())
			{
				query = String.format("Select RC.ResourceData FROM BinaryResourceConfig RC " +
						  "INNER JOIN %1$s CS ON CS.ResourceID = RC.ResourceID WHERE PlatformID = '%2$s' " +
						  "UNION " +
						  "SELECT RC2.ResourceData FROM BinaryResourceConfig RC2 " +
						  "INNER JOIN %1$s CS2 ON CS2.ResourceID = RC2.ResourceID WHERE IsDefault = 1 AND RC2.ResourceID " +
						  "NOT IN (SELECT ResourceID from BinaryResourceConfig WHERE PlatformID = '%2$s')",
						  configSection, User.Current().getPlatformID());
			}
			else
			{
				query = "SELECT ResourceData FROM BinaryResourceConfig RC " +
						  "INNER JOIN  "+ configSection + " CS ON CS.ResourceID = RC.ResourceID";
			}
			cursor = sqliteHelper.executeRawQuery(query, null);
			if (cursor != null && cursor.moveToNext()) 
			{
				//handle image contained in binary resource config.  In true background BLOBS, there will not
				//be two of them.  If there are two of them then we want to use the one from the BinaryResource
				//table, which will be the second BLOB.
				if (orientation == Configuration.ORIENTATION_LANDSCAPE && 
					cursor.getCount() > 1) cursor.moveToNext();
				// For a landscape request with two or more rows this reads the second row; a
				// single row serves both orientations.
				b = cursor.getBlob(0);
			}
			
		}
		catch (DatabaseNotFoundException e)
		{
			PyxisLog.w("Pyxis", "Error getting image from config", e);
		}
		catch (InvalidDatabaseException e)
		{
			PyxisLog.w("Pyxis", "Error getting image from config", e);
		}
		finally
		{
			if (cursor != null) cursor.close();
		}
		
		return b;
	}

	/**
	 * Looks up by resource ID; a missing or garbage-collected bitmap triggers a fresh read and
	 * decode. An empty or missing resource returns null and leaves the cache unchanged.
	 */
	public Bitmap getCachedImageResource(int resourceID) 
	{
		SoftReference<Bitmap> cacheReference = imageResourceCache.get(resourceID);
		
		if (cacheReference == null || cacheReference.get() == null)
		{
			byte[] image = getResourceByID(resourceID);
			
			if (image == null || image.length == 0)
			{
				return null;
			}
			
			Bitmap b = Utilities.decodeImage(image);
			cacheReference = new SoftReference<Bitmap>(b);
			imageResourceCache.put(resourceID, cacheReference);
		}
		
		return cacheReference.get();
	}

	/**
	 * Resource ID 0 returns null without any query. In packaged mode the platform row wins and the
	 * default row is used only when no row exists for the platform. Any exception is logged and
	 * turns into a null result.
	 */
	public byte[] getResourceByID(int resourceID)
	{
		byte[] binaryResource = null;
		
		if (resourceID != 0)
		{
			Cursor resourceCursor = null;
			String whereClause = "ResourceID=" + resourceID;
			
			try 
			{
				SQLiteHelper sqliteHelper = SQLiteHelper.getInstance("PyxisConfig.db");
				if (DBConfig.getInstance().isPackagedConfig())
				{
					String query = String.format("Select RC.ResourceData From %1$s RC " +
										 "where ResourceID = %2$s and PlatformID = '%3$s' " +
										 "UNION " +
										 "Select RC2.ResourceData FROM %1$s RC2 " +
										 "WHERE RC2.IsDefault = 1 AND RC2.ResourceID = %2$s AND " +
										 "RC2.ResourceID NOT IN (Select ResourceID from BinaryResourceConfig where PlatformID = '%3$s')", 
										 "BinaryResourceConfig", String.valueOf(resourceID), User.Current().getPlatformID());
					resourceCursor = sqliteHelper.executeRawQuery(query, null);	
				}
				else
				{	
					String[] columns = new String[] {"ResourceData"};
					resourceCursor = sqliteHelper.executeQuery("BinaryResourceConfig", columns, whereClause, null, null, null, null, null);	
				}
				 
				if (resourceCursor != null && resourceCursor.moveToNext()) 
				{
					binaryResource = resourceCursor.getBlob(0);
				}
			} catch (Exception e) 
			{
				PyxisLog.w("Pyxis", "Error retrieving resource for id=" + resourceID);
			} finally
			{
				if (resourceCursor != null) resourceCursor.close();
			}
		}
		return binaryResource;
	}
	
	/**
	 * True when at least one ViewConfig row has a non-zero EnableGps; any error counts as false.
	 */
	public boolean isViewGPSEnabled()
	{
		boolean viewGPSEnabled = false;
		Cursor resourceCursor = null;
		String whereClause = "EnableGps <> 0";
		
		try 
		{
			SQLiteHelper sqliteHelper = SQLiteHelper.getInstance("PyxisConfig.db");
			resourceCursor = sqliteHelper.executeQuery("ViewConfig", null, whereClause, null, null, null, null, null);
			viewGPSEnabled = resourceCursor.moveToFirst();	
		} catch (Exception e) 
		{
			PyxisLog.w("Pyxis", "Error finding view GPS status.");
		} finally
		{
			if (resourceCursor != null) resourceCursor.close();
		}

		return viewGPSEnabled;
	}
	
	public Entity getEntity(int id) throws BadConfigException
	{
		Integer entID = id;
		Entity o = entities.get(entID);
		if (o == null) 
		{
			o = new Entity(id);
			entities.put(entID, o);
		}
		
		if (!o.isValid()) 
		{
			throw new BadConfigException(o.getError());
		}
		return o;
	}
	
	/**
	 * Returns null when no cross entity links the pair; otherwise it goes through getEntity and
	 * may throw BadConfigException like it.
	 */
	public Entity getCrossEntity(int parentEntityID, int childEntityID) throws BadConfigException
	{
		Entity crossEntity = null;
		
		//look up the cross-map entity linking the two entities, in either direction
		int entityID = getCrossEntityID(parentEntityID, childEntityID);
		if (entityID > 0) crossEntity = getEntity(entityID);
		
		return crossEntity;
	}
	
	/**
	 * Matches the pair in either direction, so (5, 7) also finds a row with ParentEntityID 7 and
	 * ChildEntityID 5. It returns the first match's EntityID, or 0 on a missing table, no match or
	 * database error.
	 */
	private int getCrossEntityID(int parentEntityID, int childEntityID)
	{
		Cursor resultCursor = null;
		int crossEntityID = 0;
		
		try 
		{
			SQLiteHelper sqliteHelper = SQLiteHelper.getInstance("PyxisConfig.db");
			if (!sqliteHelper.containsTable("EntityConfig")) return 0;
			
			String query = String.format("SELECT EntityID FROM EntityConfig " +
										 "WHERE (ParentEntityID=%s AND ChildEntityID=%s) " +
										 "OR (ParentEntityID=%s AND ChildEntityID=%s)", 
										 parentEntityID, childEntityID, childEntityID, parentEntityID);
			
			resultCursor = sqliteHelper.executeRawQuery(query, null);
			if (resultCursor != null && resultCursor.moveToNext()) 
			{
				crossEntityID = resultCursor.getInt(0);
			}
		}
		catch (DatabaseNotFoundException e)
		{
			PyxisLog.w("Pyxis", "Error getting cross-entity id from config", e);
		}
		catch (InvalidDatabaseException e)
		{
			PyxisLog.w("Pyxis", "Error getting cross-entity id from config", e);
		}
		finally
		{
			if (resultCursor != null) resultCursor.close();
		}
		
		return crossEntityID;
	}

	/**
	 * The whole collection is loaded on the first call; a property ID absent from it yields null.
	 */
	public AppProperty getAppProperty(int propertyID)
	{
		//first thing to do is retrieve the AppPropertyConfig from cache.
		if (mAppPropertyCollection == null)
		{
			loadAppProperties();
		}
		
		//See if the property exists in the PropertyCollection.
		return mAppPropertyCollection.getItem(propertyID);
	}
	
	/**
	 * The four typed getters below share this pattern, so a property missing from the database
	 * still yields a value from a new AppProperty built with only its ID.
	 */
	public boolean getAppPropertyBoolean(int propertyID)
	{
		AppProperty appProperty = getAppProperty(propertyID);
		
		//If the property doesn't exist in the db, then we need to create one in memory and
		//use it's default value.
		if (appProperty == null)
		{
			appProperty = new AppProperty(propertyID);
			return appProperty.getPropertyValueBoolean();
		}
		else
		{
			return appProperty.getPropertyValueBoolean();
		}
	}
	
	public long getAppPropertyLong(int propertyID)
	{
		AppProperty appProperty = getAppProperty(propertyID);
		
		//If the property doesn't exist in the db, then we need to create one in memory and
		//use it's default value.
		if (appProperty == null)
		{
			appProperty = new AppProperty(propertyID);
			return appProperty.getPropertyValueLong();
		}
		else
		{
			return appProperty.getPropertyValueLong();
		}
	}
	
	public String getAppPropertyString(int propertyID)
	{
		AppProperty appProperty = getAppProperty(propertyID);
		
		//If the property doesn't exist in the db, then we need to create one in memory and
		//use it's default value.
		if (appProperty == null)
		{
			appProperty = new AppProperty(propertyID);
			return appProperty.getPropertyValueString();
		}
		else
		{
			return appProperty.getPropertyValueString();
		}
	}
	
	public int getAppPropertyInt(int propertyID)
	{
		AppProperty appProperty = getAppProperty(propertyID);
		
		//If the property doesn't exist in the db, then we need to create one in memory and
		//use it's default value.
		if (appProperty == null)
		{
			appProperty = new AppProperty(propertyID);
			return appProperty.getPropertyValueInt();
		}
		else
		{
			return appProperty.getPropertyValueInt();
		}
	}
	
	/**
	 * In packaged mode the override query keeps a property's row for the user's platform, and
	 * takes the row with PlatformID ' ' only for properties that have no platform row. For
	 * example, a property with rows for the platform and for ' ' yields only the platform row. A
	 * populate failure sets versionMismatch but leaves the collection assigned, so it is not
	 * reloaded.
	 */
	private void loadAppProperties()
	{
		mAppPropertyCollection = new HashConfigCollection<AppProperty>(null, null, AppProperty.class);
		try {
			if(DBConfig.getInstance().isPackagedConfig())
			{
				String query = String.format("SELECT * FROM AppPropertyConfig WHERE PlatformID = '%1$s' " +
						"UNION " +
						"SELECT * FROM AppPropertyConfig WHERE PlatformID = ' ' AND PropertyID " +
						"NOT IN (Select PropertyID FROM AppPropertyConfig WHERE PlatformID = '%1$s')", User.Current().getPlatformID());
				mAppPropertyCollection.overridenQuery = query;
			}
			mAppPropertyCollection.populate();
		} catch (BadConfigException e) {
			versionMismatch = true;
		}
	}
	
	/**
	 * The name-to-ID mapping is recorded when the style is first loaded, before its validity is
	 * checked.
	 */
	public StyleConfig getStyleConfig(int styleID) throws BadConfigException
	{
		Integer id = styleID;
		StyleConfig o = styles.get(id);
		if (o == null) 
		{
			o = new StyleConfig(id);
			styles.put(id, o);
			styleIdsByName.put(o.getStyleName(), id);
		}
		
		if (!o.isValid()) 
		{
			throw new BadConfigException(o.getError());
		}
		return o;
	}
	
	/**
	 * Without a cached ID, this queries StyleConfig for StyleName equal to the name and caches the
	 * first exact match under its own ID. It throws when nothing matches, and also after setting
	 * versionMismatch when populate fails.
	 */
	public StyleConfig getStyleConfig(String styleName) throws BadConfigException
	{
		Integer id = styleIdsByName.get(styleName);
		
		//If the id mapping isn't in our lookup, then we need to load the style from disk.
		if (id == null)
		{
			try {
				ArrayConfigCollection<StyleConfig> styleItems = new ArrayConfigCollection<StyleConfig>(null, null, StyleConfig.class);
				ConfigSelection selection = new ConfigSelection("AND", "StyleName", "=", styleName);			
				styleItems.configSelections = new ArrayList<ConfigSelection>();
				styleItems.configSelections.add(selection);
				styleItems.populate();
				
				//Only save the style to the in-memory cache if it exists.
				if (styleItems != null)
				{
					for (int ii=0;ii<styleItems.size();ii++)
					{
						StyleConfig current = styleItems.getItemAt(ii);
						
						if (current != null && current.getStyleName().equals(styleName))
						{
							if (styles != null)
							{
								styles.put(current.getID(), current);
							}
							
							return current;
						}
					}
				}
			} catch (BadConfigException e) {
				versionMismatch = true;
			}
			
			throw new BadConfigException("No style exists with a name of: " + styleName);
		}
		else
		{
			//Leverage the ID-based load.
			return getStyleConfig(id);
		}
	}
	
	/**
	 * Loads menu rows whose ScreenID is 0, ordered by ScreenID then MenuItemOrder. Because put
	 * replaces by command, the last row for a command is the one kept. Items that did load before
	 * a populate failure are still mapped.
	 */
	public HashMap<Enums.EMenuCommand, MenuConfig> getSystemMenuConfig() {
  		
		if (mSystemMenuCollection == null)
		{
	  		String orderBy = "ScreenID,MenuItemOrder";
	        int filterValue = 0;
	        String filterColumn = "ScreenID";
	        
			ArrayConfigCollection<MenuConfig> sysMenuConfig = new ArrayConfigCollection<MenuConfig>(filterValue, filterColumn, MenuConfig.class, orderBy);
			try {
				sysMenuConfig.populate();
			} catch (BadConfigException e) {
				versionMismatch = true;
			}
			
			mSystemMenuCollection = new HashMap<Enums.EMenuCommand, MenuConfig>();
			Iterator<MenuConfig> sysMIter = sysMenuConfig.iterator();
			while(sysMIter.hasNext())
			{
				MenuConfig configItem = sysMIter.next();
				
				if (configItem != null)
				{
					Enums.EMenuCommand menuCommand =  configItem.getCommandID();
					mSystemMenuCollection.put(menuCommand, configItem);
				}
			}
		}

		return mSystemMenuCollection;
	}
	
	/**
	 * Returns null when the configured style ID is below 10; otherwise it loads the style by ID,
	 * which can throw.
	 */
	public StyleConfig getSpecialFieldStyleConfig() throws BadConfigException
	{
		StyleConfig ret = null;
		int styleConfigID = getAppPropertyInt(AppProperty.SPECIAL_FIELD_FONT_STYLE);
		
		if(styleConfigID >= 10)
		{
			ret = getStyleConfig(styleConfigID);
		}
		
		return ret;
	}

	/**
	 * Maps each section name to "timestamp,rowCount", e.g. a row with a DateTime of T and a
	 * RowCount of 12 gives "T,12". A null DateTime becomes a fixed placeholder timestamp with a
	 * count of 0. An empty table returns null, while database errors return whatever was collected
	 * so far, which can be empty.
	 */
	public Hashtable<String, String> getTimeStampsFromDB ()
	{
		Hashtable<String, String> configTimestamps = new Hashtable<String, String>();
		Cursor timestamps = null;
		
		try 
		{
			SQLiteHelper sqlhelper = SQLiteHelper.getInstance("PyxisConfig.db");
			String[] columnNames = new String[]{"Section", "DateTime", "RowCount"};
			
			timestamps = sqlhelper.executeQuery("DateTime", columnNames, null, null, null, null, null, null);
			if (timestamps != null && timestamps.getCount()!=0)
			{
				while (timestamps.moveToNext())
				{
					String configSecName = timestamps.getString(0);
					String configTimestampStr = timestamps.getString(1);
					
					if(configTimestampStr != null)
					{
						int rowCount = timestamps.getInt(2);
						configTimestampStr += ("," + rowCount);
					}
					else
					{
						configTimestampStr = "01/01/0001 12:00:00 AM,0";
					}
					
					configTimestamps.put(configSecName, configTimestampStr);
				}
			}
			else
			{
				return null;
			}
		}
		catch (DatabaseNotFoundException e) 
		{	
		}
		catch (InvalidDatabaseException e) 
		{
		}
		catch (SQLiteException e1) 
		{
		}
		finally
		{
			if (timestamps != null) timestamps.close();
		}
		
		return configTimestamps;
	}

	/**
	 * Drops in one call the per-section caches that reInitializeCache clears one at a time,
	 * together with both image caches, without restarting the application.
	 */
	public void clearMemoryObjects() 
    {
		mAppPropertyCollection = null;
		gnbItems = null;
		styles.clear();
		styleIdsByName.clear();
		screens.clear();
		startupScreenInitialized = false;
		searchScreenInitialized = false;
		startupScreenID = -1;
		startupViewID = -1;
		searchScreenID = -1;
		searchViewID = -1;
		mSystemMenuCollection = null;
		views.clear();
		entities.clear();
		convertedImageCache.clear();
		convertedImageCache.clear();
		imageResourceCache.clear();
	}

	/**
	 * Loaded once until cleared. In packaged mode items are inner-joined to ScreenConfig on
	 * ScreenID and, when the user has a non-empty group, limited to screens with that UserGroupID.
	 * A populate failure sets versionMismatch and keeps the collection.
	 */
	public ArrayConfigCollection<GNBConfig> getGNBConfig()
	{
		if (gnbItems == null)
		{
			try
			{
				gnbItems = new ArrayConfigCollection<GNBConfig> (null, null, GNBConfig.class);
				if(DBConfig.getInstance().isPackagedConfig()) 
				{
					ConfigJoins join = new ConfigJoins("INNER JOIN", "ScreenConfig", "ScreenID");
					gnbItems.configJoins = new ArrayList<ConfigJoins>();
					gnbItems.configJoins.add(join);
									
					//If UserGroupID is not null, load only records having the same UserGroupID in the ScreenConfig table
					if(User.Current().getUserGroupID() != null && User.Current().getUserGroupID().length() > 0)
					{
						ConfigSelection selection = new ConfigSelection("AND", "UserGroupID", "=", User.Current().getUserGroupID());
						gnbItems.configSelections = new ArrayList<ConfigSelection>();
						gnbItems.configSelections.add(selection);
					}
				}
				gnbItems.populate();
			}
			catch (BadConfigException e)
			{
				versionMismatch = true;
			}
		}

		return gnbItems;
	}

	/**
	 * Refreshes the packaged flag first, because it decides whether the query filters by user
	 * group. It takes the first startup screen (IsStartUpScreen = 1) that has at least one view,
	 * caches it, and records its first view ID. The flag is set even when nothing qualifies, so no
	 * retry happens until ScreenConfig is reset.
	 */
	public void findStartupScreen()
	{
		if (!startupScreenInitialized)
		{

	        int filterValue = 1;
	        String filterColumn = "IsStartUpScreen";        

	        // Initialize default screen
			ArrayConfigCollection<Screen> startupScreens = new ArrayConfigCollection <Screen>(filterValue, filterColumn, Screen.class);
	
			try {
				getInstance().determineIfPackageConfig();
				if(getInstance().isPackagedConfig()) 
				{
					ConfigSelection selection = new ConfigSelection("AND", "UserGroupID", "=", User.Current().getUserGroupID());
					startupScreens.configSelections = new ArrayList<ConfigSelection>();
					startupScreens.configSelections.add(selection);
				}
				startupScreens.populate();
			} catch (BadConfigException e) {
				versionMismatch = true;
			}
			
			for (int i=0;i<startupScreens.size();i++)
			{
				Screen screen = startupScreens.getItemAt(i);
	
				if (screen != null)
				{
					int id = screen.getID();				
					if(getInstance().isPackagedConfig()) 
					{
						String ugID = User.Current().getUserGroupID();
						if (ugID != null && ugID.length() > 0)
						{
							// A second check in memory: with a non-empty user group, a screen
							// whose group differs or is null is skipped.
							if((screen.getUserGroupID() == null || screen.getUserGroupID().compareTo(ugID) != 0)) continue;
						}
					}	
					ArrayConfigCollection<ViewConfig> views = screen.getViews();
					if (views == null || views.size() == 0) continue;	

					int viewID = views.getItemAt(0).getID();
					screens.put(id, screen);
					
					startupScreenID = id;
					startupViewID = viewID; 
					break;
				}
			}
			
			startupScreenInitialized = true;
			
			// An ID below 1 means no screen qualified: either the -1 from a reset or the initial 0
			// of a new instance.
			if (startupScreenID < 1) 
			{
				PyxisLog.e("Pyxis", "There is no startup screen configured! This is the beginning of bad things.");
			}
		}
	}
	
	public int getStartupScreenID()
	{
		if (!startupScreenInitialized) findStartupScreen();
		return startupScreenID;
	}
	
	public int getStartupViewID()
	{
		if (!startupScreenInitialized) findStartupScreen();
		return startupViewID;
		
	}
	

	/**
	 * IDs below 10, including the "not found" values, give null instead of a lookup.
	 */
	public Screen getStartupScreen()  throws BadConfigException  
	{
		Screen startupScreen = null;
		
		int startupScreenID = getStartupScreenID();
		if (startupScreenID >= 10) 
			startupScreen = getScreenConfig(startupScreenID);	
		
		return startupScreen;
	}
	
	
	/**
	 * Takes the first GLOBAL_SEARCH_RESULT screen that has at least one view. Unlike the startup
	 * search it does not filter by user group. Like it, the initialized flag is set even when
	 * nothing is found.
	 */
	public void findSearchScreen()
	{
		if (!searchScreenInitialized)
		{
			// Initialize default screen
			ArrayConfigCollection<Screen> searchScreens = new ArrayConfigCollection <Screen>(Enums.EScreenType.GLOBAL_SEARCH_RESULT.getID(), "ScreenType", Screen.class);
	
			try {
				searchScreens.populate();
			} catch (BadConfigException e) {
				versionMismatch = true;
			}
			
			for (int i=0;i<searchScreens.size();i++)
			{
				Screen screen = searchScreens.getItemAt(i);
	
				if (screen != null)
				{
					int id = screen.getID();			
					ArrayConfigCollection<ViewConfig> views = screen.getViews();
					if (views == null || views.size() == 0) continue;
	
					int viewID = views.getItemAt(0).getID();
					screens.put(id, screen);
					
					searchScreenID = id;
					searchViewID = viewID; 
					break;
				}
			}
			
			searchScreenInitialized = true;
			
	
			if (searchScreenID < 1) 
			{
				PyxisLog.w("Pyxis", "There is no Global Search Results screen configured.");
			}
		}
	}
	
	public int getSearchScreenID()
	{
		if (!searchScreenInitialized) findSearchScreen();
		return searchScreenID;
	}
	
	public int getSearchViewID()
	{
		if (!searchScreenInitialized) findSearchScreen();
		return searchViewID;
	}
	

	/**
	 * Returns null unless the search screen ID is 10 or more.
	 */
	public Screen getSearchScreen() throws BadConfigException 
	{
		Screen result = null;
		
		int searchScreenID = getSearchScreenID();
		if (searchScreenID >= 10) 
			result = getScreenConfig(searchScreenID);	
		
		return result;
	}
	
	
	/**
	 * Caches the first ViewID configured for each screen. A query with no rows returns 0 without
	 * caching it, so the next call queries again, while a caught database error caches 0.
	 */
	public int getScreenDefaultViewID(int screenID)
	{
		int viewID = 0;
		if (screenViewDefaultIds.containsKey(screenID))
		{
			viewID = screenViewDefaultIds.get(screenID);
		}
		else
		{
			Cursor view = null;
			try
			{
				//Grab the first view configured for the screen.
				SQLiteHelper sqlhelper = SQLiteHelper.getInstance("PyxisConfig.db");

		    	String[] columns = new String[]{"ViewID"};
				String selection = "ScreenID=?";
				String[] selectionArgs = new String[]{String.valueOf(screenID)};
				// SQLite's "offset,count" form: skip 0 rows and return 1, i.e. the first matching
				// view.
				String limit = "0,1";
				
				view = sqlhelper.executeQuery("ViewConfig", columns, selection, selectionArgs, null, null, null, limit);
				if (view == null || view.getCount() == 0) return viewID;
				
				view.moveToFirst();	
				viewID = view.getInt(0);
				
			}
			catch (DatabaseNotFoundException e) 
			{
			}
			catch (InvalidDatabaseException e) 
			{
			}
			catch (SQLiteException e1) 
			{
			}
			finally
			{
				if (view != null) view.close();
			}
			
			screenViewDefaultIds.put(screenID, viewID);
		}
		
		return viewID;
	}
	
	
	public boolean isPackagedConfig() 
	{
		return packagedConfig;
	}
	
	/**
	 * A missing database file, a failure to open it, or any exception from selecting UserGroupID
	 * out of ScreenConfig all set the flag to false. Only a successful query sets it to true.
	 */
	public void determineIfPackageConfig()
	{
		if(!configExists())
		{
			packagedConfig = false;
			return;
		}
		
		SQLiteHelper sqlhelper;
		Cursor cursor = null;
		try {
			sqlhelper = SQLiteHelper.getInstance("PyxisConfig.db");
		} catch (DatabaseNotFoundException e) {
			packagedConfig = false;
			return;
		} catch (InvalidDatabaseException e) {
			packagedConfig = false;
			return;
		}
		try
		{
			
			String query = String.format("SELECT UserGroupID FROM ScreenConfig");
			cursor = sqlhelper.executeRawQuery(query,null, true);
		}
		catch(Exception e)
		{
			packagedConfig = false;
			return;
		}
		finally	
		{
			if (cursor != null) cursor.close();
		}

		packagedConfig = true;
		return;
	}

	/**
	 * Queries on every call without caching and returns the first UPLOAD_STATUS screen, or null
	 * when none loads; a populate failure also sets versionMismatch.
	 */
	public Screen getUploadStatusScreen() 
	{
		
	    //Initialize default screen
	    ArrayConfigCollection <Screen> uploadStatusScreens = new ArrayConfigCollection <Screen> (Enums.EScreenType.UPLOAD_STATUS.getID(), "ScreenType", Screen.class);
	    try {
	    	uploadStatusScreens.populate();
		} catch (BadConfigException e) {
			versionMismatch = true;
		}
		
		if(uploadStatusScreens.size() < 1)
			return null;
		else
			return uploadStatusScreens.getItemAt(0);
	}

}
