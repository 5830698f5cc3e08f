/*
 * Lets the user pick one value for a LookupControl from a searchable list and writes the pick back
 * to that control. onCreateSetSelections seeds the current and original selection maps from the
 * control's value. Any selection change calls save at once, which pushes the chosen value into the
 * control, adding it to the result table if it is missing, and finishes the activity. Configured
 * and command menus are replaced with empty sets, so the only possible menu item is Save.
 */
package com.torbera.JavaOne.ui.activity;

import com.torbera.JavaOne.common.NameValuePair;
import com.torbera.JavaOne.configobjects.ArrayConfigCollection;
import com.torbera.JavaOne.configobjects.ConfigCollection;
import com.torbera.JavaOne.configobjects.MenuConfig;
import com.torbera.JavaOne.constant.Enums;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.IDataTableRow;
import com.torbera.JavaOne.ui.controls.LookupControl;
import com.torbera.JavaOne.ui.menus.BaseMenuItem;
import com.torbera.JavaOne.ui.menus.SystemMenuItem;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;

public class LookupSearchActivity extends SelectableListActivity 
{
   
   private LookupControl mLookupControl;
   
   protected final SystemMenuItem saveSystemMenu = new SystemMenuItem(Enums.EMenuCommand.COMMAND_SAVE, "") 
   {
      @Override
      public void run()
      {
         LookupSearchActivity.this.save();
      }
   };
   
   @Override
   protected void onCreateSetSelections() 
   {
      // mDataControl is cast, so this screen must be opened for a LookupControl.
      mLookupControl = (LookupControl)mDataControl;
      
      mCurrentSelections = new HashMap<String, String>();
      
      String currentValue = mLookupControl.getValue();
      // A null or empty value leaves both maps empty; otherwise the map holds value -> display
      // name, for example 17 -> the control's display text.
      if (currentValue != null && currentValue.length() > 0)
      {
         String valueDisplayName = mLookupControl.getDisplayValue();
         mCurrentSelections.put(currentValue, valueDisplayName);
      }
      
      // A separate copy, so later changes to mCurrentSelections leave the original set as it was.
      mOriginalSelections = new HashMap<String, String>(mCurrentSelections);
   }
   
   @Override
   public synchronized void dispose()
   {
      isDisposed = true;
      mLookupControl = null;
      super.dispose();
   }
   
   @Override
   public ConfigCollection<MenuConfig> filterConfiguredMenus(ConfigCollection<MenuConfig> menus)
   {
      String orderBy = "ScreenID,MenuItemOrder";
      // Ignores the menus passed in and returns a new collection keyed on this screenID, ordered
      // by ScreenID then MenuItemOrder.
      ArrayConfigCollection<MenuConfig> assocMenus = new ArrayConfigCollection<MenuConfig>(Integer.valueOf(screenID), "ScreenID", MenuConfig.class, orderBy);
      assocMenus.CreateNewCollection(0);
      return assocMenus;
   }
   
   @Override
   public EnumMap<Enums.EMenuCommand, BaseMenuItem> getValidMenuItems()
   {
      // Always empty, so no configured command items are offered.
      EnumMap<Enums.EMenuCommand, BaseMenuItem> menuitems = new EnumMap<Enums.EMenuCommand, BaseMenuItem>(Enums.EMenuCommand.class);
      return menuitems;
   }
   
   @Override
   public ArrayList<BaseMenuItem> getSystemMenuItems()
   {
      ArrayList<BaseMenuItem> systemMenus = new ArrayList<BaseMenuItem>();

      // Save is listed only while isDirty returns true.
      if (isDirty())
         systemMenus.add(saveSystemMenu);
      
      return systemMenus;
   }
   
   @Override
   public void save()
   {
      String currentValue = null;
      // updateCurrentSelection returns the chosen pair or null. With null, currentValue stays null
      // and the row search below is skipped.
      NameValuePair item = mView.updateCurrentSelection(mCurrentSelections);
      if (item != null)
         currentValue = item.getValue();
      
      DataTable currentResult = getRootBaseView().getCurrentContentView().getTable();
      if (currentResult != null)
      {
         if (currentValue != null && currentValue.length() > 0)
         {
            int rowCount = currentResult.getRowCount();
            String valueColumnName = getIDColumnName();
            boolean foundCurrentValue = false;
            
            // Linear scan of the ID column that stops at the first row whose value equals the
            // choice.
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++)
            {
               String itemValue = currentResult.getColumnValue(valueColumnName, rowIndex);
               if (currentValue.equals(itemValue))
               {
                  foundCurrentValue = true;
                  break;
               }
            }
            // A choice missing from the loaded rows is appended as a new row with its value and
            // name. For example, value 17 with only rows 3 and 5 loaded adds a third row for 17,
            // so the table handed to the control contains it.
            if (foundCurrentValue == false)
            {
               String nameColumnName = getNameColumnName();
               
               int valueColumnIndex = currentResult.getColumnIndex(valueColumnName);
               int nameColumnIndex = currentResult.getColumnIndex(nameColumnName);
               
               IDataTableRow newRow = currentResult.newRow();
               currentResult.getCell(valueColumnIndex, newRow.getIndex()).setValue(item.getValue());
               currentResult.getCell(nameColumnIndex, newRow.getIndex()).setValue(item.getName());
            }
         }

         // The table is handed to the control even when nothing was chosen.
         mLookupControl.setDataTable(currentResult); 
      }
   
      // Sets the value, null when nothing was chosen, together with its change event, then closes
      // the search screen.
      mLookupControl.setValueInternalWithEvent(currentValue, true); 
      finish();
   }
   
   /**
    * Because every selection change saves and finishes, one pick ends the search.
    */
   @Override
   public void selectionChanged()
   {
      // save whenever the selection changes
      save(); 
   }
   
   @Override
   public boolean isSearchBar() {
      return true;
   }
}
