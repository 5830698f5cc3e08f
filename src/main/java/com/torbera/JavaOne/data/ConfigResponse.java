package com.torbera.JavaOne.data;

import android.content.Context;
import android.database.Cursor;

import com.torbera.JavaOne.cache.DSResponseCacheManager;
import com.torbera.JavaOne.common.ErrorMessage;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.exceptions.DatabaseNotFoundException;
import com.torbera.JavaOne.exceptions.InvalidDatabaseException;
import com.torbera.JavaOne.sqlite.SQLiteHelper;
import com.torbera.JavaOne.ui.activity.R;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Config response container
 */
public class ConfigResponse extends DataServerResponse{
	private static final long serialVersionUID = 1L;
	/**
	 * False merges the download into the existing PyxisConfig.db; true overwrites the file.
	 */
	boolean m_newConfig;
	
	/**
	 * Name under which TempPyxisConfig.db is attached to the main database while sections are
	 * copied.
	 */
	static final String TEMPDB_ALIAS = "tempPyxisdb";
	
	public ConfigResponse()
	{
		this(false);
	}
	
	public ConfigResponse(boolean newConfig)
	{
		//when set, the received config replaces the existing one instead of being merged
		m_newConfig = newConfig;
	}

	/** @see com.torbera.JavaOne.data.DataServerResponse#setResponse(java.io.InputStream, int, boolean)	 */
	@Override
	public void setResponse(InputStream respStream, int length, boolean isCompressed)
	{
		PyxisLog.d("Pyxis", "Received response from server. Start config persistence.");
		BufferedInputStream strmToread = null;
		FileOutputStream fOut = null;
		// An empty body writes nothing and sets no error; only rawResponse is cleared.
		if (length == 0) {
			try {
				if (fOut != null) {
					fOut.close();
					respStream.close();
				}
				rawResponse = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return;
		}
		try {
			if (isCompressed) {
				respStream = new GZIPInputStream(respStream);
			}

			//open a stream to read the input from
			strmToread = new BufferedInputStream(respStream);

			//now try to validate use if it works, we know it as a sqlite file
			SQLiteHelper.validateSqliteFile(strmToread);
			
			//first check if we already have a config file, so we can just merge things..
			Context ctx = AppController.getAppContext();
			String fullpath = getDatabaseFullName();

			//Using the unique android package name, creates an Android sandboxed directory to store this file
	        File file = new File(fullpath);
			
			//this is an existing config, we have to do this right (but not if its a new config download)
			if (file.exists() && !m_newConfig)
			{
				String tempFullPath = getTempDatabaseFullName();
				File tempfile = new File(tempFullPath);
				if (tempfile.exists()) {
					ctx.deleteFile("TempPyxisConfig.db");
				}
				fOut = ctx.openFileOutput("TempPyxisConfig.db", Context.MODE_PRIVATE);
				Utilities.readDataFromStream(strmToread, length, fOut);
				try {
					upgradeConfigSections();
					updateTimestamps();
				} finally {
					// Both helpers are released before the temp file is deleted, also when a
					// section fails, so no open handle points at the removed file.
					SQLiteHelper.releaseInstance("TempPyxisConfig.db");
					SQLiteHelper.releaseInstance("PyxisConfig.db");
					ctx.deleteFile("TempPyxisConfig.db");
				}
				AppController.getInstance().clearCacheAfterConfigRefresh();
				//reset the flag which determines whether we're in package configuration
				DBConfig.getInstance().determineIfPackageConfig();
				PyxisLog.d("Pyxis", "Completed config refresh.");
			} 
			else 
			{
				//there is no existing config, 
				//(OR we have specified a full refresh thru passing our local flag = true)
				//should be safe to close our instance just in case things didn't get closed correctly
				SQLiteHelper.releaseInstance("PyxisConfig.db");
				if (file.exists()) {
					// now that we have a valid Pyxis config file, we delete current one with same name
					ctx.deleteFile("PyxisConfig.db");
				}

				//otherwise, save this config as current
				//open file for writing db to internal phone storage
				fOut = ctx.openFileOutput("PyxisConfig.db", Context.MODE_PRIVATE);			
				//write to disk; a download that breaks off leaves no config behind
				try {
					Utilities.readDataFromStream(strmToread, length, fOut);
				} catch (InvalidDatabaseException e) {
					ctx.deleteFile("PyxisConfig.db");
					throw e;
				}
				//close db since we've created a new one 
				DBConfig.releaseInstance();
				DSResponseCacheManager.Instance().clearContentAuthScreens();
				AppController.getInstance().reintializeApplication(true);
				PyxisLog.d("Pyxis", "Completed new config persistence.");
			}

		} 
		catch (IOException e) 
		{
			PyxisLog.e("Pyxis", "Error parsing config response", e);
			setError(new ErrorMessage(e.toString()));
		}
		catch (InvalidDatabaseException e) 
		{
			// A non-SQLite body may carry a server error message. The generic "indecipherable"
			// text is used only if parsing found no error.
			parseResponse(strmToread, length);
			if (getError() == null ) {
				PyxisLog.e("Pyxis", "Error parsing config response", e);
				setError(new ErrorMessage(AppController.getString(R.string.indecipherable_response)));				
			}
		}
		catch (Exception e) 
		{
			PyxisLog.e("Pyxis", "Error parsing config response", e);
			setError(new ErrorMessage(e.toString()));
		}
		finally 
		{
			//NOTE: this will also close responseStream
			try {
				// The response stream is closed here only when an output file was opened.
				if (fOut != null) {
					fOut.close();
					respStream.close();
				}
				rawResponse = null;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}



	/**
	 * Copies every section except DateTime from the attached temp database inside one transaction.
	 * An unchanged schema means truncate and copy. A changed schema means drop, recreate from
	 * newSQL, then copy; with no newSQL the table stays dropped. A per-section failure is logged
	 * and rethrown, so the transaction is rolled back. Returns true once any non-DateTime section
	 * was upgraded.
	 */
	private boolean upgradeConfigSections()
	{
		boolean configSectionsUpgraded = false;
		SQLiteHelper dbInstance = null;
		try
		{
			SQLiteHelper tempdbInstance  = SQLiteHelper.getInstance("TempPyxisConfig.db");
			dbInstance  = SQLiteHelper.getInstance("PyxisConfig.db");
			synchronized (dbInstance )
			{
				String[] newConfigSections = tempdbInstance.getTables();
		        //attach the newly downloaded config DB to old config DB
				
				String tempFileName = SQLiteHelper.getOSDatabaseLocation() + "TempPyxisConfig.db";
		        dbInstance.attachDatabase(tempFileName, TEMPDB_ALIAS);
                //begin transaction - end in finally -fail transaction if exception
                dbInstance.beginTransaction();
		        for (String confSection : newConfigSections)
		        {
		        	PyxisLog.d("Pyxis", "Upgrading section " + confSection);
		        	// don't truncate Date Time table
		        	if (confSection.equals("DateTime"))
		        	{
		        		continue;
		        	}
		        	Cursor tempData = null;
		        	try 
		        	{
		        		
	        			// discover if the schema changes.
	        			boolean tableExists = true;
	        			SQLiteHelper.SchemaCheckResult schemaCheckResult = dbInstance.hasSchemaChanged(TEMPDB_ALIAS, confSection);
	        			if (!schemaCheckResult.hasChanged) 
	        			{
	        				//the columns are unchanged, just re-import the data - truncate
	        				dbInstance.truncateTable(confSection);
	        				
	        			} 
						//the table exists and its not an identical column structure -> drop table then create
						else 
						{
							if (dbInstance.containsTable(confSection))
								dbInstance.dropTable(null, confSection);
							// no columns left to create once we dropped table
							if (schemaCheckResult.newSQL != null && schemaCheckResult.newSQL.length() > 0) 
							{
								dbInstance.executeRawSQL(schemaCheckResult.newSQL );
							} 
							else 
							{
								tableExists = false;
							}
						}
						if (tableExists) 
						{
							dbInstance.copyAllTableRecords(confSection,
									confSection, TEMPDB_ALIAS);
						}
						
						
		        		// now clear out any items that are listed in the Appicon
		        		// cache
		        		DBConfig.getInstance().reInitializeCache(
		        				confSection);
		        	} 
	        		catch (Exception e) 
		        	{
		        		PyxisLog.e("Pyxis", "Error upgrading config section " + confSection);
		        		throw new RuntimeException(e);
					}
					finally
		        	{
		        		if (tempData != null)
		        		{
		        			tempData.close();
		        		}
		        	}
					configSectionsUpgraded = true;
		        }
                dbInstance.setTransactionSuccessful();
			}
		}
		catch (DatabaseNotFoundException ex)
		{
			PyxisLog.w("Pyxis", "Pyxis config database not found.");
		}
		catch (InvalidDatabaseException ex)
		{
			PyxisLog.w("Pyxis", "Invalid sqlite database.");
		}
		finally 
		{
			// The transaction is ended before detaching, because SQLite refuses to detach a
			// database while a transaction is open.
			if (dbInstance != null && dbInstance.inTransaction()) {
				dbInstance.endTransaction();
				dbInstance.detachDatabase(TEMPDB_ALIAS);
			}
			PyxisLog.setLogLevel();
		}
		
		if (configSectionsUpgraded) {
			AppController.getInstance().clearCacheAfterConfigRefresh();
		}
		return configSectionsUpgraded;
	}

	/**
	 * Upserts the temp DateTime rows into the live database, creating the table if needed, then
	 * removes rows whose section no longer exists.
	 */
	private void updateTimestamps()
	{
		//copy the timestamps from new db to existing db.
		Cursor tempData = null;
		try 
		{
			SQLiteHelper dbInstance = null;;
			SQLiteHelper tempdbInstance = null;
			try 
			{
				tempdbInstance  = SQLiteHelper.getInstance("TempPyxisConfig.db");
				dbInstance  = SQLiteHelper.getInstance("PyxisConfig.db");
			}
			catch (DatabaseNotFoundException ex)
			{
				PyxisLog.w("Pyxis", "Pyxis config database not found.");
			}
			catch (InvalidDatabaseException ex)
			{
				PyxisLog.w("Pyxis", "Invalid sqlite database.");
			}
			if (tempdbInstance .containsTable("DateTime")) 
			{
				if(!dbInstance .containsTable("DateTime"))
				{
					dbInstance .createTable("DateTime");
				}
				tempData = tempdbInstance .executeQuery(
						"DateTime", 
						null, 
						null, 
						null, 
						null, 
						null, 
						null, 
						null);
				dbInstance .upsertTable("DateTime", tempData);
				//delete timestamp records for sections that have been removed
				deleteTimeRecords(dbInstance);
			}
		} 
		finally 
		{
			if (tempData != null)
			{
				tempData.close();
			}
		}

	}

	/**
	 * Deletes DateTime rows whose Section is not a table in the given database. With tables A and
	 * O'B the query is DELETE FROM DateTime WHERE Section NOT IN ('A','O''B'). With no tables
	 * nothing is deleted.
	 */
	private void deleteTimeRecords(SQLiteHelper instance) {

		//delete time stamp records for sections deleted in the new config
		String tableNameStr = "";
		String[] sectionNames = instance.getTables();
		if(sectionNames.length == 0){return;}
		
		tableNameStr += "'";
		for(int i=0; i < sectionNames.length; i++)
		{
			if(i > 0 && i < sectionNames.length){tableNameStr += "','";}
			//escape quotes so a section name can't break out of the SQL literal
			tableNameStr += sectionNames[i].replace("'", "''");
		}
		tableNameStr += "'";
		String query = "DELETE FROM DateTime";
		if(sectionNames.length > 0)
		{
			query += " WHERE Section NOT IN (" + tableNameStr + ")";
		}
		instance.executeRawQuery(query, null);
	}

	private String getDatabaseFullName()
	{
		return SQLiteHelper.getOSDatabaseLocation() + "PyxisConfig.db";
	}

	private String getTempDatabaseFullName()
	{
		return SQLiteHelper.getOSDatabaseLocation() + "TempPyxisConfig.db";
	}
}
