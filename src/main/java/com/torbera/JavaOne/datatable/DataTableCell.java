/*
 * Holds one table cell: its text value, a tag string, and the position of an image in the owning
 * table's image list, where -1 means the cell has no image. Equality and hashing use all three
 * fields, and toString shows the image index in place of the value whenever there is one.
 */
package com.torbera.JavaOne.datatable;

public class DataTableCell {

    /**
     * DataTable.getCellImageIndex reads this; 0 is a valid image position, so only negative values
     * mean no image.
     */
    private int imageIndex = -1;
    private String ddfTag;
    private String value;

    public DataTableCell() {
    }

    public DataTableCell(String ddfTag, String value, int imageIndex) {
        super();
        this.ddfTag = ddfTag;
        this.value = value;
        this.imageIndex = imageIndex;
    }

    public DataTableCell deepCopy() {
        return new DataTableCell(ddfTag, value, imageIndex);
    }

    public String getDdfTag() {
        return ddfTag;
    }

    public void setDDFTag(String ddfTag) {
        this.ddfTag = ddfTag;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getImageIndex() {
        return imageIndex;
    }

    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    @Override
    public String toString() {
        // An image index of 0 prints as "imageIndex(0)"; with no image the value is returned,
        // which may be null.
        return imageIndex > -1 ? "imageIndex(" + imageIndex + ")" : value;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((ddfTag == null) ? 0 : ddfTag.hashCode());
        result = prime * result + imageIndex;
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if (this == obj) {
            result = true;
        } else if (obj == null) {
            result = false;
        } else if (!(obj instanceof DataTableCell)) {
            result = false;
        } else {
            // The tag is checked first, then the image index, then the value; all three must match
            // for the cells to be equal.
            final DataTableCell other = (DataTableCell) obj;
            if (ddfTag == null) {
                if (other.ddfTag != null) {
                    return false;
                }
            } else if (!ddfTag.equals(other.ddfTag)) {
                return false;
            }
            if (imageIndex != other.imageIndex) {
                result = false;
            } else {
                if (value == null) {
                    if (other.value != null) {
                        return false;
                    }
                } else if (!value.equals(other.value)) {
                    return false;
                }
                result = true;
            }
        }
        return result;
    }
}
