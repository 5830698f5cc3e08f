package com.torbera.JavaOne.datatable;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.torbera.JavaOne.configobjects.Control;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.configobjects.ViewConfig;
import com.torbera.JavaOne.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The values a screen hands to the next one: named values taken from a data row (with their
 * labels, images and click-tos), plus the values carried along with them. Intents carry it as the
 * Parcelable "com.torbera.JavaOne.contextValues".
 */
public class ContextValues implements IContextValues, Parcelable
{
	private final ArrayList<String> names = new ArrayList<String>();
	private final ArrayList<String> values = new ArrayList<String>();
	private final ArrayList<String> labels = new ArrayList<String>();
	/** Each value's image as Base64 text, or null. */
	private final ArrayList<String> images = new ArrayList<String>();
	private final ArrayList<Integer> clickTos = new ArrayList<Integer>();
	/** Position of the source row in the list it came from. */
	private int rowIndex;
	private String inResponseTo;

	public static final Parcelable.Creator<ContextValues> CREATOR = new Parcelable.Creator<ContextValues>()
	{
		@Override
		public ContextValues createFromParcel(Parcel in)
		{
			return new ContextValues(in);
		}

		@Override
		public ContextValues[] newArray(int size)
		{
			return new ContextValues[size];
		}
	};

	/**
	 * The context a data row gives the next screen.
	 * @param row the source row
	 * @param listContextValues values carried along (e.g. the view's default values); a row value
	 *            of the same name wins
	 * @param keyName the current screen's primary key column
	 * @param keyValue the current record's key, added under keyName when the row has no value there
	 * @param requiredFields the columns the target screen needs; only those of the row are kept.
	 *            Null keeps every column.
	 */
	public ContextValues(DataTableRow row, HashMap<String, String> listContextValues, String keyName, String keyValue,
			ArrayList<String> requiredFields)
	{
		this(row, row.getIndex(), listContextValues, keyName, keyValue, requiredFields);
	}

	/**
	 * The context of an upload reopened from the upload status screen: the original context with
	 * the uploaded values over it. Uploaded values are keyed by control ID (set under the control's
	 * name) or by column name.
	 */
	public ContextValues(ContextValues original, HashMap<String, String> uploadValues, ViewConfig view)
	{
		if (original != null)
		{
			copy(original, null);
			rowIndex = original.rowIndex;
			inResponseTo = original.inResponseTo;
		}
		if (uploadValues == null)
		{
			return;
		}
		for (Map.Entry<String, String> entry : uploadValues.entrySet())
		{
			String key = entry.getKey();
			Control control = null;
			if (view != null && Utilities.isInt(key))
			{
				control = view.getControls().getItem(Utilities.IntValue(key));
			}
			if (control != null && control.getControlName() != null)
			{
				setValue(control.getControlName(), entry.getValue());
			}
			else if (names.contains(key))
			{
				setValue(key, entry.getValue());
			}
		}
	}

	private ContextValues(IContextValues source, int sourceRowIndex, HashMap<String, String> listContextValues,
			String keyName, String keyValue, ArrayList<String> requiredFields)
	{
		copy(source, requiredFields);
		rowIndex = sourceRowIndex;
		inResponseTo = source.getInResponseTo();
		if (listContextValues != null)
		{
			for (Map.Entry<String, String> entry : listContextValues.entrySet())
			{
				if (getValue(entry.getKey()) == null)
				{
					setValue(entry.getKey(), entry.getValue());
				}
			}
		}
		if (keyName != null && keyName.length() > 0 && keyValue != null)
		{
			String current = getValue(keyName);
			if (current == null || current.length() == 0)
			{
				setValue(keyName, keyValue);
			}
		}
	}

	private ContextValues(Parcel in)
	{
		in.readStringList(names);
		in.readStringList(values);
		in.readStringList(labels);
		in.readStringList(images);
		for (int clickTo : in.createIntArray())
		{
			clickTos.add(clickTo);
		}
		rowIndex = in.readInt();
		inResponseTo = in.readString();
	}

	/**
	 * Copies the values of source, only the required ones when requiredFields is not null.
	 */
	private void copy(IContextValues source, ArrayList<String> requiredFields)
	{
		int[] sourceClickTos = source.getClickTos();
		for (int i = 0; i < source.getValueCount(); i++)
		{
			String name = source.getColumnName(i);
			if (requiredFields != null && !requiredFields.contains(name))
			{
				continue;
			}
			names.add(name);
			values.add(source.getValue(i));
			labels.add(source.getLabel(i));
			images.add(source.getImageData(i));
			clickTos.add(sourceClickTos != null && i < sourceClickTos.length ? sourceClickTos[i] : 0);
		}
	}

	/**
	 * Sets the position of the source row, for rows shown at another position than their table's.
	 */
	void setRowIndex(int index)
	{
		rowIndex = index;
	}

	public int getRowIndex()
	{
		return rowIndex;
	}

	public String[] getAllColumnNames()
	{
		return names.toArray(new String[names.size()]);
	}

	@Override
	public String getValue(String columnName)
	{
		return getValue(getIndex(columnName));
	}

	@Override
	public String getValue(int index)
	{
		return index >= 0 && index < values.size() ? values.get(index) : null;
	}

	@Override
	public String getColumnName(int index)
	{
		return index >= 0 && index < names.size() ? names.get(index) : null;
	}

	@Override
	public String getLabel(int index)
	{
		return index >= 0 && index < labels.size() ? labels.get(index) : null;
	}

	@Override
	public int getValueCount()
	{
		return names.size();
	}

	@Override
	public int getSize()
	{
		return names.size();
	}

	@Override
	public int getIndex(String columnName)
	{
		return names.indexOf(columnName);
	}

	@Override
	public int[] getClickTos()
	{
		int[] result = new int[clickTos.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = clickTos.get(i);
		}
		return result;
	}

	@Override
	public Bitmap getImage(int index)
	{
		String data = getImageData(index);
		return data == null ? null : Utilities.decodeImageFromBase64(data);
	}

	@Override
	public String getImageData(int index)
	{
		return index >= 0 && index < images.size() ? images.get(index) : null;
	}

	@Override
	public String getInResponseTo()
	{
		return inResponseTo;
	}

	/**
	 * Sets a value, adding it when the name is new.
	 */
	@Override
	public void setValue(String name, String value)
	{
		int index = getIndex(name);
		if (index >= 0)
		{
			values.set(index, value);
		}
		else
		{
			names.add(name);
			values.add(value);
			labels.add(name);
			images.add(null);
			clickTos.add(0);
		}
	}

	/**
	 * These values passed on to a target screen, as DataTableRow.getContextValuesObject does for a
	 * row; null without a target screen.
	 */
	@Override
	public ContextValues getContextValuesObject(HashMap<String, String> listContextValues, String keyName, String keyValue,
			Screen targetScreenConfig)
	{
		if (targetScreenConfig == null)
		{
			return null;
		}
		ArrayList<String> requiredFields = targetScreenConfig.getAllCompositeRequiredFields();
		if (requiredFields != null && requiredFields.size() == 0)
		{
			requiredFields = null;
		}
		return new ContextValues(this, rowIndex, listContextValues, keyName, keyValue, requiredFields);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeStringList(names);
		dest.writeStringList(values);
		dest.writeStringList(labels);
		dest.writeStringList(images);
		dest.writeIntArray(getClickTos());
		dest.writeInt(rowIndex);
		dest.writeString(inResponseTo);
	}

	/**
	 * Equal when they hold the same names and values, so one record gives one identity.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof ContextValues))
		{
			return false;
		}
		ContextValues other = (ContextValues) o;
		return names.equals(other.names) && values.equals(other.values);
	}

	@Override
	public int hashCode()
	{
		return 31 * names.hashCode() + values.hashCode();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("ContextValues{");
		for (int i = 0; i < names.size(); i++)
		{
			sb.append(i > 0 ? ", " : "").append(names.get(i)).append('=').append(values.get(i));
		}
		return sb.append('}').toString();
	}
}
