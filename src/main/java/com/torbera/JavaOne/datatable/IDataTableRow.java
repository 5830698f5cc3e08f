/*
 * Row contract on top of IContextValues: cell access by index or column name, the owning table,
 * the row's index and view position, sibling rows and a tag setter.
 */
package com.torbera.JavaOne.datatable;

public interface IDataTableRow extends IContextValues {

    void setHostingViewPosition(int index);

    String valueAtIndex(int columnNumber);

    DataTableCell cellAtIndex(int index);

    String valueAtColumn(String columnName);

    DataTableCell cellAtColumn(String name);

    int getHostingViewPosition();

    DataTable getTable();

    int getIndex();

    int getColumnCount();

    IDataTableRow[] getTableRows();

    @Override
    public int getSize();

    public void setDDFTag(String DDFTag);

    IDataTableRow getLastRow();
}
