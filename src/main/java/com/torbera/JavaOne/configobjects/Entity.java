package com.torbera.JavaOne.configobjects;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.annotations.ConfigSection;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

/**
 * Description:<BR>
 * <BR>
 * <code>Entity</code>: Represents the metadata of a table in the database.
 * <BR>
 * <BR>
 * Assumptions:<BR>
 * <BR>
 * <code>Entity</code>: Note: Only reading data from EntityConfig
 * <BR>
 * <BR>
 * Functional Limitations:<BR>
 * <BR>
 * <code>Entity</code>: PrimaryColumn can not be more than one column and can
 * not be a composite primary key of more than one column.
 * <BR>
 */
@ConfigSection(name = "EntityConfig", primaryKey = "EntityID")
public class Entity extends ConfigBase
{
	/**
	 * Variables
	 */
	private static final long serialVersionUID = 7089783952310460888L;
	private int clientImageID;
	private String displayName;
	private String pluralEntityName;
	private String primaryColumn;
	private String nameColumn;
	private boolean isCalendar;
	private boolean batchDownload;
	private String tableName;
	private int parentEntityID;
	private int childEntityID;
	@Override
	public void populate(Cursor configCursor) throws BadConfigException
	{
		// Fewer than 8 columns counts as a bad config version, which populate() reports as
		// invalid. Columns are read by name, so their order does not matter.
		if (configCursor.getColumnCount() < 8)
		{
			PyxisLog.e("Pyxis", "Bad config trying to populate the entity config");
			throw new BadConfigException("Entity with fewer than 8 columns");
		}

		setDisplayName(Utilities.getColumnStringValue(configCursor, displayNameName));
		// Flags are stored as text and converted by getBoolean, where only "0" is false.
		setBatchDownload(getBoolean(Utilities.getColumnStringValue(configCursor, batchDownloadName)));
		setPrimaryColumn(Utilities.getColumnStringValue(configCursor, primaryColumnName));
		setNameColumn(Utilities.getColumnStringValue(configCursor, nameColumnName));
		setIsCalendar(getBoolean(Utilities.getColumnStringValue(configCursor, isCalendarName)));
		setClientImageID(Utilities.getColumnIntValue(configCursor, clientImageIDName));
		setPluralEntityName(Utilities.getColumnStringValue(configCursor, pluralEntityNameName));
		setTableName(Utilities.getColumnStringValue(configCursor, tableNameName));
		setParentEntityID(Utilities.getColumnIntValue(configCursor, parentEntityIDName));
		setChildEntityID(Utilities.getColumnIntValue(configCursor, childEntityIDName));
	}

	private static final String entityIDName = "EntityID";
	private static final String displayNameName = "DisplayName";
	private static final String pluralEntityNameName = "PluralEntityName";
	private static final String primaryColumnName = "PrimaryColumn";
	private static final String nameColumnName = "NameColumn";
	private static final String isCalendarName = "IsCalendar";
	private static final String batchDownloadName = "BatchDownload";
	private static final String tableNameName = "TableName";
	private static final String parentEntityIDName = "ParentEntityID";
	private static final String childEntityIDName = "ChildEntityID";
	private static final String clientImageIDName = "ClientImageID";
	/**
	 * Methods
	 */
	/**
	 * Constructor
	 */
	public Entity(int entityID)
	{
		super(entityID);
		// Loads from the database at once, so callers check isValid() after construction. When
		// built by ConfigCollection, populate(Cursor) then refills the object from the
		// collection's row.
		populate();
	}

	/**
	 * Returns the value of displayName
	 */
	public String getDisplayName()
	{
		return displayName;
	}

	/**
	 * Sets the value of displayName
	 */
	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getPluralEntityName()
	{
		return pluralEntityName;
	}

	public void setPluralEntityName(String pluralEntityName)
	{
		this.pluralEntityName = pluralEntityName;
	}

	/**
	 * Returns the value of primaryColumn
	 */
	public String getPrimaryColumn()
	{
		return primaryColumn;
	}

	/**
	 * Sets the value of primaryColumn
	 */
	public void setPrimaryColumn(String primaryColumn)
	{
		this.primaryColumn = primaryColumn;
	}

	/**
	 * Returns the value of nameColumn
	 */
	public String getNameColumn()
	{
		return nameColumn;
	}

	/**
	 * Sets the value of nameColumn
	 */
	public void setNameColumn(String name)
	{
		nameColumn = name;
	}

	/**
	 * Returns the value of isCalendar
	 */
	public boolean IsCalendar()
	{
		return isCalendar;
	}

	/**
	 * Sets the value of isCalendar
	 */
	public void setIsCalendar(boolean isCalendar)
	{
		this.isCalendar = isCalendar;
	}

	/**
	 * Returns the value of batchDownload
	 */
	public boolean isBatchDownload()
	{
		return batchDownload;
	}

	/**
	 * Sets the value of batchDownload
	 */
	public void setBatchDownload(boolean batchDownload)
	{
		this.batchDownload = batchDownload;
	}

	/**
	 * Returns the client image resource for this entity
	 */
	public byte[] getClientImage()
	{
		// clientImageID is a key into DBConfig's resources, looked up on every call.
		return DBConfig.getInstance().getResourceByID(clientImageID);
	}
	
	/**
	 * Returns the cached bitmap image for this entity
	 */
	public Bitmap getClientImageBitmap()
	{
		return DBConfig.getInstance().getCachedImageResource(clientImageID);
	}

	public void setClientImageID(int clientImageID)
	{
		this.clientImageID = clientImageID;
	}

	/**
	 * Returns the table name where this entity is stored in the database
	 */
	public String getTableName()
	{
		return tableName;
	}

	/**
	 * Set the table name where this entity is stored in the database
	 */
	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

	/**
	 * Set the related parent entity
	 */
	public void setParentEntityID(int parentEntityID)
	{
		this.parentEntityID = parentEntityID;
	}

	/**
	 * Get the related parent entity
	 */
	public int getParentEntityID()
	{
		return this.parentEntityID;
	}

	/**
	 * Set the related child entity
	 */
	public void setChildEntityID(int childEntityID)
	{
		this.childEntityID = childEntityID;
	}

	/**
	 * Get the related child entity
	 */
	public int getChildEntityID()
	{
		return this.childEntityID;
	}

	@Override
	public String toString()
	{
		// Gives e.g. "Entity #5 (Orders)"; the display name is null before population.
		return String.format("Entity #%d (%s)", getID(), getDisplayName());
	}
}
