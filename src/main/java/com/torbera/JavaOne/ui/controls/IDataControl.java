package com.torbera.JavaOne.ui.controls;

import com.torbera.JavaOne.configobjects.StyleConfig;
import com.torbera.JavaOne.datatable.DataTable;

import java.util.HashMap;

/**
 * A control whose choices come from server data (lookups and associations). The selectable list
 * screens read the data, request parameters and display settings through it.
 */
public interface IDataControl
{
	/** Reads the primary key and name column names from a result table. */
	public void determineColumnNames(DataTable result);

	public DataTable getDataTable();

	public String getHintText();

	/** @return the name of the primary key column */
	public String getIDColumnName();

	public String getLastSearchValue();

	/** @return the name of the entity name column */
	public String getNameColumnName();

	/** @return the parameters to send with a data request for this control */
	public HashMap<String, String> getRequestParams() throws Exception;

	public StyleConfig getStyleConfig();

	public String getTitle();

	public boolean isAutoSuggest();

	public boolean isEditable();

	public boolean isMultiselect();

	public void setLastSearchValue(String value);
}
