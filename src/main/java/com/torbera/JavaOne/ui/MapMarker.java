/*
 * Map overlay item that also holds the data-table row it represents, handing location, title and
 * snippet unchanged to the overlay base class.
 */
package com.torbera.JavaOne.ui;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.torbera.JavaOne.datatable.IDataTableRow;

public class MapMarker extends OverlayItem {

    protected IDataTableRow dataRow;

    public MapMarker(IDataTableRow dataRow, GeoPoint loc, String title,
            String snippet) {
        super(loc, title, snippet);
        this.dataRow = dataRow;
    }

    public IDataTableRow getDataRow() {
        return this.dataRow;
    }
}
