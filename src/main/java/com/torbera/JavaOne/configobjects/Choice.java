/*
 * Holds one choice-list entry: a stored value, display text, sort order, resource ID and the ID of
 * a child choice list. The constructor ID is the ChoiceListID shared by the entries of one list,
 * and populate fills the remaining fields from the cursor by column name.
 */
package com.torbera.JavaOne.configobjects;

import android.database.Cursor;

import com.torbera.JavaOne.configobjects.annotations.ConfigSection;
import com.torbera.JavaOne.configobjects.annotations.Field;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

/**
 * The primary key is ChoiceListID, so every Choice built for one list carries the same ID.
 */
@ConfigSection(name = "ChoiceListConfig", primaryKey = "ChoiceListID")
public class Choice extends ConfigBase {
    private String choiceValue;
    private String displayName;
    private int choiceOrder;
    private int resourceID;
    private int childChoiceListID;

    private static final long serialVersionUID = 2567510068434614038L;
    private static final String choiceValueName = "ChoiceValue";
    private static final String displayNameName = "DisplayName";
    private static final String choiceOrderName = "ChoiceOrder";
    private static final String resourceIDName = "ResourceID";
    private static final String childChoiceListIDName = "ChildChoiceListID";
    private static final String choiceListIDName = "ChoiceListID";

    public Choice(int choicelistID) {
        super(choicelistID);
    }

    public String getChoiceValue() {
        return choiceValue;
    }

    @Field(name = choiceValueName, type = "String")
    public void setChoiceValue(String choiceValue) {
        this.choiceValue = choiceValue;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Field(name = displayNameName, type = "String")
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getChoiceOrder() {
        return choiceOrder;
    }

    public void setChoiceOrder(int choiceOrder) {
        this.choiceOrder = choiceOrder;
    }

    public void setResourceID(int resourceID) {
        this.resourceID = resourceID;
    }

    public int getResourceID() {
        return resourceID;
    }

    public int getChildChoiceListID() {
        return childChoiceListID;
    }

    /**
     * The child list ID arrives as a String and is converted by the inherited getInt before it is
     * stored.
     */
    @Field(name = childChoiceListIDName, type = "String")
    public void setChildChoiceListID(String childChoiceListID) {
        this.childChoiceListID = getInt(childChoiceListID);
    }

    public void populate(Cursor configCursor) throws BadConfigException {
        // At least three columns are required; a narrower cursor is logged and rejected with
        // BadConfigException.
        if (configCursor.getColumnCount() < 3) {
            PyxisLog.e("Pyxis", "Bad config trying to populate the Choice Config");
            throw new BadConfigException("Choice with fewer than 3 columns");
        }
        // Each column is read by name, so the order of the cursor's columns does not matter.
        setChoiceValue(Utilities.getColumnStringValue(configCursor, choiceValueName));
        setDisplayName(Utilities.getColumnStringValue(configCursor, displayNameName));
        setChoiceOrder(Utilities.getColumnIntValue(configCursor, choiceOrderName));
        setResourceID(Utilities.getColumnIntValue(configCursor, resourceIDName));
        setChildChoiceListID(Utilities.getColumnStringValue(configCursor, childChoiceListIDName));
    }

}
