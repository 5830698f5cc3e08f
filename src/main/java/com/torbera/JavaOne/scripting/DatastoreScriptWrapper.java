package com.torbera.JavaOne.scripting;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteException;

import com.torbera.JavaOne.sqlite.SQLiteHelper;
import com.torbera.JavaOne.util.PyxisLog;

import se.krka.kahlua.integration.annotations.LuaClass;
import se.krka.kahlua.integration.annotations.LuaMethod;
import se.krka.kahlua.integration.expose.ReturnValues;
import se.krka.kahlua.vm.LuaState;

/*******************************************************************
 * This class defines an object that can be accessed from Lua scripts as
 * a method call. 
 ********************************************************************/
@LuaClass
public class DatastoreScriptWrapper {
	
	/**
	 * Global names under which the two wrappers are placed in the Lua environment, so scripts
	 * reach them as datastore and propertystore.
	 */
	private static final String datastore = "datastore";
	private static final String propertystore = "propertystore";
	/**
	 * These names are formatted into every property-store statement, and CREATE TABLE IF NOT
	 * EXISTS never alters an existing table, so renaming one breaks database files that already
	 * hold the old schema.
	 */
	private static final String tableName = "NameValueTable";
	private static final String keyColumn = "PropertyName";
	private static final String valueColumn = "PropertyValue";
	private static final String createdColumn = "CreatedDtm";
	private static final String updatedColumn = "UpdatedDtm";
	
	
	/*******************************************************************
	 * Method to create a datastore and set the variable to it within
	 * the LuaState object
	 * 
	 * @param state  the lua state to set the variable into
	 *********************************************************************/		
	public static void registerSyncDatastore(LuaState state) {		
		//Create a new instance of the datastore wrapper to operate on the "PyxisData.db" file
		state.getEnvironment().rawset(datastore, new DatastoreScriptWrapper("PyxisData.db"));
	}
	
	/*******************************************************************
	 * Method to create a datastore for name/value properties and set
	 * the variable to it within the LuaState object
	 * 
	 * @param state  the lua state to set the variable into
	 *********************************************************************/		
	public static void registerPropertyDatastore(LuaState state) {		
		//Create a new instance of the datastore wrapper to operate on the "LocalPersistedDb.sqlite" file
		state.getEnvironment().rawset(propertystore, new DatastoreScriptWrapper("LocalPersistedDb.sqlite", true));
	}
	
	/*******************************************************************
	 * Method to clear out the datastore variables from the lua state
	 * 
	 * @param state  the lua state to clear the values from
	 *********************************************************************/		
	public static void deregisterDatastores(LuaState state) {
		// Null is Lua nil, so after this call both globals read as undefined in scripts.
		state.getEnvironment().rawset(datastore, null);
		state.getEnvironment().rawset(propertystore, null);
	}
	
	// Internal 
	private String sqlPath = "";
	/**
	 * Stays false for the sync datastore; only the property datastore asks for the file to be
	 * created when missing.
	 */
	private boolean createDb = false;
	
	/*******************************************************************
	 * Constructor - for creating the datastore that points at a DB file
	 * 
	 * @param dbpath    the path to the database file
	 *********************************************************************/	
	DatastoreScriptWrapper(String dbpath) { 
		// The one-argument form never creates the database file.
		this(dbpath, false);
	}	
	
	/*******************************************************************
	 * Constructor - for creating the datastore that points at a DB file
	 * 
	 * @param dbpath    the path to the database file
	 * @param createIfMissing  whether the database file should be created
	 *********************************************************************/	
	DatastoreScriptWrapper(String dbpath, boolean createIfMissing) { 
		this.sqlPath = dbpath;
		this.createDb = createIfMissing;
		// Connects at construction; a failure is only logged, so construction always completes.
		this.getNewDatabaseInstance();
	}
	
	/*******************************************************************
	 * Method to attempt to get a database instance
	 *********************************************************************/		
	private void getNewDatabaseInstance() {
		// Cleared first so a failed attempt does not leave the previous handle in place.
		this.database = null;
		try {
			database = SQLiteHelper.getInstance(sqlPath, createDb);
		} catch (Exception e) {
			String error = "Problem while getting the database file: " + sqlPath;
			PyxisLog.e("Pyxis", error, e);
		}
	}

	/*******************************************************************
	 * Doubles single quotes so the text can sit inside a quoted SQL literal
	 *********************************************************************/
	private static String escapeSql(String text) {
		// Example: it's becomes it''s. Null is passed through, and String.format then writes it as
		// the text null.
		return text == null ? null : text.replace("'", "''");
	}

	
	/*******************************************************************
	 * Method to execute an insert/update/delete/create/etc.. call 
	 * on the specified database
	 * 
	 * @param returnvals  the return values for the call
	 * @param query       the query to be executed, ex: create table...
	 *********************************************************************/	
	@LuaMethod
	public void executeQuery(ReturnValues returnvals, String query) throws Exception {
		// Reconnects once if the handle was closed; if that also fails, the script gets false and
		// a message instead of an exception.
		if (database == null || !database.isOpen()) {
			getNewDatabaseInstance();
		}
		
		//Make sure the database is open befor executing the query
		if (database != null && database.isOpen()) {
			// SQLite errors become a false-plus-message result that a script can test; any other
			// exception propagates to the Lua caller.
			try {
				
				//Execute the query
				database.executeRawSQL(query, true);
				
				//Assume the DB call was successful if we got here
				returnvals.push(true);
			} catch (SQLiteException ex) {
				//The database call was not successful and threw an exception
				returnvals.push(false, ex.getMessage());
			} catch (Exception ex2) {
				throw ex2;
			}
		} else {
			// Lua receives two values here: false and the message.
			returnvals.push(false, "Could not open SQLite database.");
		}
	}

	
	/*******************************************************************
	 * Method to execute a datastore call that hits the passed in 
	 * database, expects one scalar value back
	 * 
	 * @param returnvals  the return values for the call
	 * @param query       the query to be executed, ex: select ...
	 *********************************************************************/	
	@LuaMethod
	public void scalarQuery(ReturnValues returnvals, String query) throws Exception {
		// Same single reconnect attempt as executeQuery.
		if (database == null || !database.isOpen()) {
			getNewDatabaseInstance();
		}
		
		//Make sure the database is open befor executing the query
		if (database != null && database.isOpen()) {
			try {
				// Only the first column of the first row is read; any further rows or columns are
				// ignored.
				SQLiteCursor cursor = (SQLiteCursor)database.executeRawQuery(query, null, true);
				if (cursor != null && cursor.moveToNext())
				{
						//Determine the datatype returned from the database (it would be nice to 
						//do this based on the datatypes defined in the DB, but not trivial and 
						//this method is pretty robust)
						if (cursor.isFloat(0)) {
							// Float is tested first so REAL values keep their fraction; reading as
							// float rounds anything beyond float precision.
							float outVal = cursor.getFloat(0);
							returnvals.push(outVal);
						} else if (cursor.isLong(0)) {
							// INTEGER values come back as a long.
							long outVal = cursor.getLong(0);
							returnvals.push(outVal);
							
						} else if (cursor.isString(0)) {
							String outVal = cursor.getString(0);
							returnvals.push(outVal);
							
						} else {
							// NULL and BLOB columns end up here.
							Object[] failed = null;
							returnvals.push(failed);
						}
				} else {
					// No row at all yields nil plus a message that quotes the query; a missing key
					// in getValue lands here.
					String failed = null;
					returnvals.push(failed, "query failed: " + query);
				}
				
				cursor.close();
			} catch (SQLiteException ex) {
				String failed = null;
				returnvals.push(failed, ex.getMessage());
			} catch (Exception ex2) {
				throw ex2;
			}
		} else {
			String failed = null;
			returnvals.push(failed, "Could not open SQLite database.");
		}
	}
	
	
	/*******************************************************************
	 * Method to set a value into the propertystore
	 * 
	 * @param returnvals  the return values for the call
	 * @param key           the lookup key
	 * @param theValue     the item to be stored
	 *********************************************************************/	
	@LuaMethod
	public void setValue(ReturnValues returnvals, String key, Object theValue) throws Exception {
		if (database == null || !database.isOpen()) {
			getNewDatabaseInstance();
		}
		
		//Make sure the database is open before executing the query
		if (database != null && database.isOpen()) {
			try {
				// Every value is stored as text; a Lua number arrives as a Double, so 5 is stored
				// as 5.0.
				if (theValue == null) {
					returnvals.push(false, "Value cannot be nil.");
					return;
				}
				String value = theValue.toString();
				
				//The first thing we are going to do is make sure that the database is built with the correct table structure
				String query = String.format("CREATE TABLE IF NOT EXISTS %s (%s TEXT PRIMARY KEY, %s TEXT, %s TEXT CONSTRAINT default_create DEFAULT CURRENT_TIMESTAMP, %s TEXT CONSTRAINT default_update DEFAULT CURRENT_TIMESTAMP)", tableName, keyColumn, valueColumn, createdColumn, updatedColumn);
				// Only setValue creates the table, so getValue or clearValue on a new file run
				// against a table that does not exist yet.
				database.executeRawSQL(query);
				
				//Now we need determine if the key exists in the DB
				String lookupquery = String.format("SELECT count(*) from %s where %s='%s'", tableName, keyColumn, escapeSql(key));
				// Checking first picks UPDATE or INSERT; the key is the primary key, so a plain
				// INSERT of an existing key would fail.
				SQLiteCursor cursor = (SQLiteCursor)database.executeRawQuery(lookupquery, null, true);
				boolean keyExists = false;
				if (cursor != null && cursor.moveToNext())
				{
						//Read the number of rows that match the key
						long count = cursor.getLong(0);
						
						//If at least one row was found, the key already exists
						if (count > 0) {
							keyExists = true;
						}
						
					cursor.close();
					
					//Finally we will do the update statement or insert statement depending on whether the key already exists
					String finalQuery = "";
					if (keyExists) {
						// Refreshes UpdatedDtm and leaves CreatedDtm as it was first written.
						finalQuery = String.format("UPDATE %s set %s='%s', %s=CURRENT_TIMESTAMP where %s='%s'", tableName, valueColumn, escapeSql(value), updatedColumn, keyColumn, escapeSql(key));
					} else {
						// Both timestamps take their CURRENT_TIMESTAMP defaults.
						finalQuery = String.format("INSERT INTO %s (%s, %s) VALUES ('%s','%s')", tableName, keyColumn, valueColumn, escapeSql(key), escapeSql(value));
					}
					// executeQuery pushes the result, so the script gets one result set from this
					// path.
					executeQuery(returnvals, finalQuery);
				} else {
					//We couldnt determine is the key existed
					returnvals.push(false, "could not detect if key exists in the property store.");
					cursor.close();
				}		
			
			} catch (SQLiteException ex) {
				//The database call was not successful and threw an exception
				returnvals.push(false, ex.getMessage());
			} 
		} else {
			returnvals.push(false, "Could not open SQLite database.");
		}	
	}
	
	/*******************************************************************
	 * Method to clear a single value from the propertystore
	 * 
	 * @param returnvals  the return values for the call
	 * @param key         the lookup key
	 *********************************************************************/	
	@LuaMethod
	public void clearValue(ReturnValues returnvals, String key) throws Exception {
		// Deleting a key that is not present still reports success.
		String query = String.format("DELETE FROM %s where %s='%s'", tableName, keyColumn, escapeSql(key));
		executeQuery(returnvals, query);
	}
	
	
	/*******************************************************************
	 * Method to clear all values in the propertystore
	 * 
	 * @param returnvals  the return values for the call
	 *********************************************************************/	
	@LuaMethod
	public void clearAllValues(ReturnValues returnvals) throws Exception {
		// Empties the table but keeps it, so its schema stays in place.
		String query = String.format("DELETE FROM %s", tableName);
		executeQuery(returnvals, query);
	}
	
	
	/*******************************************************************
	 * Method to get a single value from the database
	 * 
	 * @param returnvals  the return values for the call
	 * @param key         the lookup key
	 *********************************************************************/	
	@LuaMethod
	public void getValue(ReturnValues returnvals, String key) throws Exception {
		// Values were written as quoted text, so they come back as Lua strings; an absent key
		// returns nil plus a message.
		String query = String.format("SELECT %s from %s where %s='%s'", valueColumn, tableName, keyColumn, escapeSql(key));
		scalarQuery(returnvals, query);		
		
	}
	
	
	// Internal 
	private SQLiteHelper database;
	

	
	
}
