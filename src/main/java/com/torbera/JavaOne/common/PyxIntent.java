package com.torbera.JavaOne.common;

import android.content.Intent;
import android.os.Parcel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A saved copy of the Intent that opened a screen, kept by recent items and queued uploads so the
 * screen can be reopened. Serializable: the Intent, with its extras, is written as its parcel
 * bytes. The screen and view IDs are the "ScreenID" and "ViewID" int extras ScreenFlowManager puts.
 */
public class PyxIntent implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final String SCREEN_ID_EXTRA = "ScreenID";
	private static final String VIEW_ID_EXTRA = "ViewID";

	private transient Intent intent;

	/**
	 * Keeps a copy, so later changes to the caller's Intent do not reach it.
	 */
	public PyxIntent(Intent intent)
	{
		this.intent = intent != null ? new Intent(intent) : new Intent();
	}

	/**
	 * A new copy of the saved Intent, ready to start.
	 */
	public Intent getAndroidIntent()
	{
		return new Intent(intent);
	}

	/** @return the extra as text whatever its type (the IDs are ints), or null when absent */
	public String getStringExtra(String name)
	{
		Object raw = intent.getExtras() != null ? intent.getExtras().get(name) : null;
		return raw != null ? raw.toString() : null;
	}

	/** @return the ScreenID extra, or -1 when it is absent or not a number */
	public int getScreenID()
	{
		return intExtra(SCREEN_ID_EXTRA);
	}

	/** @return the ViewID extra, or -1 when it is absent or not a number */
	public int getViewID()
	{
		return intExtra(VIEW_ID_EXTRA);
	}

	/**
	 * Points the saved Intent at another screen and view, as when a config renumbers them.
	 */
	public void updateScreenAndViewID(int screenID, int viewID)
	{
		intent.putExtra(SCREEN_ID_EXTRA, screenID);
		intent.putExtra(VIEW_ID_EXTRA, viewID);
	}

	private int intExtra(String name)
	{
		Object raw = intent.getExtras() != null ? intent.getExtras().get(name) : null;
		if (raw instanceof Number) {
			return ((Number) raw).intValue();
		}
		if (raw != null) {
			try {
				return Integer.parseInt(raw.toString().trim());
			} catch (NumberFormatException e) {
				// not a number
			}
		}
		return -1;
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		Parcel parcel = Parcel.obtain();
		try {
			intent.writeToParcel(parcel, 0);
			byte[] bytes = parcel.marshall();
			out.writeInt(bytes.length);
			out.write(bytes);
		} finally {
			parcel.recycle();
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(bytes, 0, bytes.length);
			parcel.setDataPosition(0);
			intent = Intent.CREATOR.createFromParcel(parcel);
			// extras such as ContextValues are classes of this app
			intent.setExtrasClassLoader(PyxIntent.class.getClassLoader());
		} finally {
			parcel.recycle();
		}
	}
}
