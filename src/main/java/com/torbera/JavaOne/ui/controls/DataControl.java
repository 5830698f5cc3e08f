/*
 * Base for controls that load a DataTable in the background through a subclass's requestData.
 * loadData packs this control and the pending force-refresh flag into a request and runs it on an
 * AsyncTask. The task restores the flag, calls requestData and then clears the flag. setDataTable
 * stores a table and picks the primary-key and name column names from the launch screen's config.
 */
package com.torbera.JavaOne.ui.controls;

import android.os.AsyncTask;

import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.data.IDataSyncCommunicable;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.ui.activity.BaseActivity;
import com.torbera.JavaOne.ui.views.RelativeDataView;

public abstract class DataControl extends FormControlContainer implements
        IDataControl, IDataSyncCommunicable {

    protected DataTable mDataTable;
    protected String mEntityNameColumnName;
    protected String mEntityPKColumnName;
    /**
     * Force-refresh flag for the next load; refreshData sets it and the load task clears it after
     * requestData returns.
     */
    protected boolean mNextRequestForceRefresh;
    
    public DataControl(BaseActivity activity, Control controlConfig,
            RelativeDataView parentDataView) {
        super(activity, controlConfig, parentDataView);
    }
    
    /**
     * Sets the default column names used until determineColumnNames runs; the data table starts
     * empty and the next request does not force a refresh.
     */
    protected void initalizeMemberVariables(){
        mDataTable = null;
        mEntityNameColumnName = "EntityName";
        mEntityPKColumnName = "EntityID";
        mNextRequestForceRefresh = false;
    }
    
    /*
     * Class methods and helpers
     */

    @Override
    public synchronized void dispose() {
        isDisposed = true;
        mDataTable = null;
        mEntityNameColumnName = null;
        mEntityPKColumnName = null;
        super.dispose();
    }

    /**
     * Each call starts a new background task; the flag is captured into the request at this
     * moment.
     */
    public void loadData() {
        DataControlRequest request = new DataControlRequest(this);
        request.forceRefresh = mNextRequestForceRefresh;
        new LoadDataTask().execute(request);
    }

    public void determineColumnNames(DataTable result) {
        // The launch screen config decides which column holds the primary key (index 0) and which
        // holds the name (index 1); that config must exist for the control's launch screen ID.
        Screen screenConfig = DBConfig.getInstance().getScreenConfig(controlConfig.getLaunchScreenID());
        String[] columnNames = screenConfig.determineEntityColumnNames(result);
        mEntityPKColumnName = columnNames[0];
        mEntityNameColumnName = columnNames[1];
    }

    public void refreshData(boolean forceRefresh) {
        // The current table is dropped first, so getDataTable returns null until new data is set.
        this.mDataTable = null;
        this.mNextRequestForceRefresh = forceRefresh;
        loadData();
    }

    /*
     * Accessors
     */

    public DataTable getDataTable() {
        return mDataTable;
    }

    public void setDataTable(DataTable newResult) {
        mDataTable = newResult;
        // Column names are derived from each new table, so setting a table also resets
        // getIDColumnName and getNameColumnName.
        this.determineColumnNames(mDataTable);
    }

    public String getNameColumnName() {
        return mEntityNameColumnName;
    }

    public String getIDColumnName() {
        return mEntityPKColumnName;
    }
    
    public int getLaunchScreenID() {
        return controlConfig.getLaunchScreenID();
    }
    
    public int getLaunchViewID() {
        return controlConfig.getLaunchViewID();
    }

    /*
     * Abstract Methods
     * 
     * requestData and isMultiselect require implementation in a derived class.
     */

    protected abstract void requestData(DataControl control);

    public void onDataSyncBegin() { }
    
    public void onDataSyncEnded() { }
    
    public abstract boolean isMultiselect();

    /*
     * Private classes
     */

    private static final class DataControlRequest {
        DataControl control;
        boolean forceRefresh;

        public DataControlRequest(DataControl control) {
            this.control = control;
        }
    }

    private class LoadDataTask extends AsyncTask<DataControlRequest, Integer, Integer> {

        @Override
        protected Integer doInBackground(DataControlRequest... params) {
            DataControlRequest request = params[0];
            mNextRequestForceRefresh = request.forceRefresh;
            // requestData runs on the background thread with the flag taken from the request, so
            // subclasses can read mNextRequestForceRefresh there.
            requestData(request.control);
            mNextRequestForceRefresh = false;
            return 0;
        }
    }
    
}
