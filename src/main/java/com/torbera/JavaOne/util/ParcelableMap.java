package com.torbera.JavaOne.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A string map that a Bundle can hold, such as the find parameters an activity saves across a
 * re-creation.
 */
public class ParcelableMap implements Parcelable
{
	private final HashMap<String, String> map;

	/**
	 * Holds a copy of the map; null gives an empty map.
	 */
	public ParcelableMap(HashMap<String, String> map)
	{
		this.map = map != null ? new HashMap<String, String>(map) : new HashMap<String, String>();
	}

	public HashMap<String, String> getMap()
	{
		return map;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(map.size());
		for (Map.Entry<String, String> entry : map.entrySet()) {
			dest.writeString(entry.getKey());
			dest.writeString(entry.getValue());
		}
	}

	/** Required by the Parcelable contract to read the map back. */
	public static final Parcelable.Creator<ParcelableMap> CREATOR = new Parcelable.Creator<ParcelableMap>()
	{
		@Override
		public ParcelableMap createFromParcel(Parcel source)
		{
			int size = source.readInt();
			HashMap<String, String> read = new HashMap<String, String>(Math.max(size, 0) * 2);
			for (int i = 0; i < size; i++) {
				String key = source.readString();
				read.put(key, source.readString());
			}
			return new ParcelableMap(read);
		}

		@Override
		public ParcelableMap[] newArray(int size)
		{
			return new ParcelableMap[size];
		}
	};
}
