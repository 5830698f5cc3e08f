package com.torbera.JavaOne.configobjects;

import android.database.Cursor;

import com.torbera.JavaOne.configobjects.annotations.ConfigSection;
import com.torbera.JavaOne.exceptions.DatabaseNotFoundException;
import com.torbera.JavaOne.exceptions.InvalidDatabaseException;
import com.torbera.JavaOne.sqlite.SQLiteHelper;
import com.torbera.JavaOne.util.PyxisLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Description:<BR><BR>
 * This is the base class for any list of pyxis config objects
 * <BR>
 */
public abstract class ConfigCollection<T extends ConfigBase> implements Iterable<T>
{
	/**
	 * Variables
	 */
	private Integer primaryID;
	private String primaryKey;
	Class<T> memberType;
	/**
	 * When non-empty, this is run as-is in place of the built query, ignoring the primary key,
	 * selections and orderBy.
	 */
	public String overridenQuery = null;
	protected SQLiteHelper sqliteHelper = null;
	protected String orderBy = null;
	public ArrayList<ConfigSelection> configSelections;
	public ArrayList<ConfigJoins> configJoins;
	/**
	 * Set as a side effect of getWhereClause, so the clause must be built before these arguments
	 * are passed.
	 */
	private String[] selectionArgs;

	/**
	 * Methods
	 */
	public ConfigCollection(Integer primaryID, String primaryKey, Class<T> configType)
	{
		init(primaryID, primaryKey, configType, null);
	}

	public ConfigCollection(Integer primaryID, String primaryKey, Class<T> configType, String orderBy)
	{
		init(primaryID, primaryKey, configType, orderBy);
	}

	private void init(Integer primaryID, String primaryKey, Class<T> configType, String orderBy)
	{
		/**
		 * Only need to get the reference to the db instance once
		 */
		try
		{
			sqliteHelper = SQLiteHelper.getInstance("PyxisConfig.db");
		}
		catch (DatabaseNotFoundException e)
		{
			PyxisLog.w("Pyxis", "Pyxis config database not found.");
		}
		catch (InvalidDatabaseException e)
		{
			PyxisLog.w("Pyxis", "Invalid sqlite database.");
		}

		this.primaryID = primaryID;
		this.primaryKey = primaryKey;

		this.memberType = configType;
		this.orderBy = orderBy;
	}

	/**
	 * Returns all the config data for the given config section
	 * 
	 * @param configSection
	 *            The config section name.
	 * @return Cursor The cursor pointing to all columns for this config section.
	 *         <BR>
	 *         <BR>
	 *         NOTE: It is up to the caller to close the cursor.
	 */
	private Cursor getConfigData(String configSection)
	{
		Cursor configCursor = null;

		try
		{
			if(overridenQuery != null && overridenQuery.length() > 0)
			{
				configCursor = sqliteHelper.executeRawQuery(overridenQuery, null);
			}
			else if (configJoins != null && configJoins.size() > 0) 
			{
			    // The join path applies no orderBy.
			    String sqlQuery = "SELECT * FROM " + configSection + " ";
                sqlQuery += getJoinClause(configSection);
                sqlQuery += " WHERE " + getWhereClause();
			    configCursor = sqliteHelper.executeRawQuery(sqlQuery, selectionArgs);
			}
			else
			{
    			// Java evaluates arguments left to right, so getWhereClause() fills selectionArgs
    			// before selectionArgs is read.
    			configCursor = sqliteHelper.executeQuery(configSection, null, getWhereClause(), selectionArgs, null,
    					null, orderBy, null);
    			
			}
		}
		catch (Exception e)
		{
			PyxisLog.w("Pyxis", "Config query failed for " + configSection + ": " + e.getMessage());
			if (configCursor != null)
				configCursor.close();
		}

		return configCursor;
	}
	
	private String getJoinClause(String configSection)
	{
		String joinClause = "";
		if (configJoins != null && configJoins.size() > 0) 
		{
			for (int ii = 0; ii < configJoins.size(); ii++)
			{
			   ConfigJoins currentJoin = configJoins.get(ii);
			   if (currentJoin.isValid() == true)
			   {
                   // The join column must have the same name in both tables, e.g. " INNER JOIN Foo
                   // ON Foo.ID = Section.ID".
                   joinClause += " " + currentJoin.getJoinType() + " " + currentJoin.getTableToJoin() + " ON " +currentJoin.getTableToJoin() + "." + currentJoin.getColumnToJoin() + " = " + configSection + "." + currentJoin.getColumnToJoin();
			   }
			}
		}
		
		return joinClause;
	}

	private String getWhereClause()
	{
		String whereClause = "";
		if (primaryKey != null && primaryKey.length() > 0 && primaryID != null)
		{
			whereClause = primaryKey + "=" + primaryID;
		}
		
		if(configSelections != null)
		{
			ArrayList<String>tempSelectionArgs = new ArrayList<String>();
			for(int ii = 0; ii < configSelections.size(); ii++)
			{
				ConfigSelection currentSelection = configSelections.get(ii);
				if(currentSelection.isValid() == true)
				{
					// Only later terms get a leading AND/OR. Key ParentID=7 plus selection (AND,
					// Type, =, "x") gives "ParentID=7 AND Type = ?" with args ["x"].
					if(whereClause != null && whereClause.length() > 0)
					{
						whereClause += " " + currentSelection.getConditional();
					}
					whereClause += " " + currentSelection.getColumn() + " " + currentSelection.getOperator() + " ?";
					tempSelectionArgs.add(currentSelection.getValue());
				}
			}
			
			if(tempSelectionArgs.size() > 0)
			{
				selectionArgs = tempSelectionArgs.toArray(new String[tempSelectionArgs.size()]);
			}
		}

		// trim drops the leading space left when there is no primary key term.
		return whereClause.trim();
	}
	
	/**
	 * Creates a new collection of the derived type.
	 */
	public abstract void CreateNewCollection(int size);

	/**
	 * Adds a new item to the collection.
	 */
	public abstract void put(T item);

	/**
	 * Gets the item at a given index in the collection.
	 */
	public abstract T getItem(int index);

	/**
	 * Gets the size of the collection.
	 */
	public abstract int size();

	/**
	 * The base iterator class
	 */
	public abstract class ConfigIterator implements Iterator<T>
	{
		/**
		 * Variables
		 */
		protected int nextIndex = 0;

		/**
		 * Determines whether there is another item in the collection
		 */
		abstract public boolean hasNext();

		/**
		 * Returns the next item in the collection
		 */
		abstract public T next();

		/**
		 * Removes an item from the collection
		 */
		abstract public void remove();
	}

	/**
	 * Constructs a new ConfigIterator
	 */
	@Override
	public abstract ConfigIterator iterator();

	/**
	 * Builds one T per row via its int constructor and populate(Cursor). BadConfigException
	 * propagates; other errors are printed and stop the loop, keeping items already added. A null
	 * cursor returns before CreateNewCollection.
	 */
	public void populate() throws BadConfigException
	{
		ConfigSection annotation = memberType.getAnnotation(ConfigSection.class);
		Cursor configCursor = null;

		try
		{
			configCursor = getConfigData(annotation.name());
			if (configCursor == null)
				return;

			// Create a new collection
			CreateNewCollection(configCursor.getCount());

			while (configCursor.moveToNext())
			{
				int configIDIdx = configCursor.getColumnIndex(annotation.primaryKey());
				int iConfigID = configCursor.getInt(configIDIdx);
				Integer configID = new Integer(iConfigID);
				Object o[] =
					{ configID };
				Class[] constrParams =
					{ int.class };
				Constructor<T> configBaseCtr;
				configBaseCtr = memberType.getConstructor(constrParams);
				// T's constructor may query on its own, as Entity's does, before this row's data
				// is applied.
				T configObj = configBaseCtr.newInstance(o);
				configObj.populate(configCursor);
				put(configObj);
			}

		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
		catch (BadConfigException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (configCursor != null)
				configCursor.close();
		}
	}
}
