package com.torbera.JavaOne.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.torbera.JavaOne.common.Device;
import com.torbera.JavaOne.common.User;
import com.torbera.JavaOne.config.BaseConfig;
import com.torbera.JavaOne.configobjects.Screen;
import com.torbera.JavaOne.controller.AppController;
import com.torbera.JavaOne.data.DataServer;
import com.torbera.JavaOne.datatable.ContextValues;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.DataTableCell;
import com.torbera.JavaOne.datatable.DataTableColumn;
import com.torbera.JavaOne.datatable.DataTableRow;
import com.torbera.JavaOne.datatable.IContextValues;
import com.torbera.JavaOne.exceptions.InvalidDatabaseException;
import com.torbera.JavaOne.sqlite.QueryAndBinds;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared helpers: value parsing, cursor column readers, Base64 and image decoding, stream
 * reading, view measuring, URL and QR scan parsing, and macro replacement.
 * <p>
 * Macros are names between '#' characters, such as "#OrderID#". A name is looked up in the values
 * at hand (context values, upload values, ...), then among these global names (any case):
 * UserID, UserGroupID, PlatformID, DeviceID, AppID, Latitude, Longitude, and the dates Now, Today
 * (local midnight) and LastSyncTime, which take an offset in days ("#Today+7#", "#Now-1#"). In
 * menu and button titles, "#FieldValue#" is the value the item is bound to. Dates are UTC ticks
 * where a value is stored or bound (SQL, upload defaults, date bounds) and display text elsewhere.
 * A name that resolves to nothing is left in the text as it is, except in SQL, where every
 * "#Name#" becomes a bound parameter ("" when unknown).
 */
public class Utilities
{
	private static final String LOG_TAG = "Pyxis";

	private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+");
	/** A macro name with an optional day offset: "Today+7". */
	private static final Pattern NAME_AND_OFFSET = Pattern.compile("(.*?)([+-]\\d+)?");
	private static final Pattern SQL_MACRO_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*([+-]\\d+)?");
	private static final Pattern STANDARD_NUMBER_FORMAT = Pattern.compile("([CcNnFfDdPpEeXxGg])(\\d{0,2})");

	private static final String FIELD_VALUE_MACRO = "FieldValue";
	private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

	/** Date formats timeFromString tries, in order. */
	private static final String[] DATE_PATTERNS = {
		"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
		"yyyy-MM-dd", "M/d/yyyy h:mm:ss a", "M/d/yyyy h:mm a", "M/d/yyyy H:mm:ss", "M/d/yyyy H:mm",
		"M/d/yyyy", "MMM d, yyyy h:mm a", "MMM d, yyyy"
	};

	private Utilities()
	{
	}

	// ---------------------------------------------------------------- values

	/** "1", "true", "yes", "y" and "t" (any case, trimmed) are true; anything else is false. */
	public static boolean BooleanValue(String value)
	{
		if (value == null) {
			return false;
		}
		String v = value.trim().toLowerCase(Locale.US);
		return v.equals("1") || v.equals("true") || v.equals("yes") || v.equals("y") || v.equals("t");
	}

	/** The text of a boolean as the app stores it: "1" or "0". */
	public static String getBooleanString(boolean value)
	{
		return value ? "1" : "0";
	}

	/** The trimmed text as an int; 0 when null or not an int. */
	public static int IntValue(String value)
	{
		if (value == null) {
			return 0;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The trimmed text as a long; 0 when null or not a long. */
	public static long longValue(String value)
	{
		if (value == null) {
			return 0;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The trimmed text as a float; 0 when null or not a number. */
	public static float floatValue(String value)
	{
		if (value == null) {
			return 0;
		}
		try {
			return Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** True for an optionally signed whole number that fits in a long (ticks do not fit an int). */
	public static boolean isInt(String value)
	{
		if (value == null || !INTEGER.matcher(value).matches()) {
			return false;
		}
		try {
			Long.parseLong(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Null-safe String equality. */
	public static boolean equals(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	/** Index of name in names, ignoring case as SQLite column names do; -1 when absent. */
	public static int indexOf(String name, String[] names)
	{
		if (name == null || names == null) {
			return -1;
		}
		for (int i = 0; i < names.length; i++) {
			if (name.equalsIgnoreCase(names[i])) {
				return i;
			}
		}
		return -1;
	}

	/** The array as "[a, b]", for logs. */
	public static String prettyPrint(String[] values)
	{
		return Arrays.toString(values);
	}

	/** Only the digits of the text, such as a phone number without its punctuation. */
	public static String getDigitsFromString(String text)
	{
		if (text == null) {
			return "";
		}
		StringBuilder digits = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= '0' && c <= '9') {
				digits.append(c);
			}
		}
		return digits.toString();
	}

	/**
	 * A new map with the entries of first, then those of second (second wins on equal keys).
	 * Either may be null.
	 */
	public static Map<String, String> mergeMaps(HashMap<String, String> first, HashMap<String, String> second)
	{
		HashMap<String, String> merged = new HashMap<String, String>();
		if (first != null) {
			merged.putAll(first);
		}
		if (second != null) {
			merged.putAll(second);
		}
		return merged;
	}

	/**
	 * Formats a number with a .NET numeric format: a standard one ("C", "N2", "F1", "D5", "P0",
	 * "E3", "X", "G"), "{0:...}" around one, or a custom pattern ("#,##0.00").
	 *
	 * @throws NumberFormatException when value is not a number
	 */
	public static String applyMpFormat(String value, String mpFormat)
	{
		if (value == null || mpFormat == null || mpFormat.length() == 0) {
			return value;
		}
		BigDecimal number = new BigDecimal(value.trim());
		String format = mpFormat.trim();
		if (format.startsWith("{") && format.endsWith("}")) {
			int colon = format.indexOf(':');
			format = colon > 0 ? format.substring(colon + 1, format.length() - 1) : "G";
		}
		Locale locale = Locale.getDefault();
		Matcher standard = STANDARD_NUMBER_FORMAT.matcher(format);
		if (standard.matches()) {
			char kind = Character.toUpperCase(standard.group(1).charAt(0));
			String digits = standard.group(2);
			int precision = digits.length() > 0 ? Integer.parseInt(digits) : -1;
			NumberFormat nf;
			switch (kind) {
				case 'C':
					nf = NumberFormat.getCurrencyInstance(locale);
					setFractionDigits(nf, precision < 0 ? 2 : precision);
					return nf.format(number);
				case 'N':
					nf = NumberFormat.getNumberInstance(locale);
					setFractionDigits(nf, precision < 0 ? 2 : precision);
					return nf.format(number);
				case 'F':
					nf = NumberFormat.getNumberInstance(locale);
					nf.setGroupingUsed(false);
					setFractionDigits(nf, precision < 0 ? 2 : precision);
					return nf.format(number);
				case 'P':
					nf = NumberFormat.getPercentInstance(locale);
					setFractionDigits(nf, precision < 0 ? 2 : precision);
					return nf.format(number);
				case 'D':
					String whole = number.toBigIntegerExact().abs().toString();
					while (whole.length() < precision) {
						whole = "0" + whole;
					}
					return (number.signum() < 0 ? "-" : "") + whole;
				case 'E':
					StringBuilder pattern = new StringBuilder("0.");
					for (int i = 0; i < (precision < 0 ? 6 : precision); i++) {
						pattern.append('0');
					}
					pattern.append("E000");
					String sci = new DecimalFormat(pattern.toString()).format(number);
					if (sci.indexOf("E-") < 0) {
						sci = sci.replace("E", "E+");
					}
					return standard.group(1).equals("e") ? sci.replace('E', 'e') : sci;
				case 'X':
					String hex = number.toBigIntegerExact().toString(16);
					hex = standard.group(1).equals("X") ? hex.toUpperCase(Locale.US) : hex;
					while (hex.length() < precision) {
						hex = "0" + hex;
					}
					return hex;
				default:
					return number.stripTrailingZeros().toPlainString();
			}
		}
		return new DecimalFormat(format).format(number);
	}

	private static void setFractionDigits(NumberFormat nf, int digits)
	{
		nf.setMinimumFractionDigits(digits);
		nf.setMaximumFractionDigits(digits);
	}

	/**
	 * Parses a date or date-time text (ISO "yyyy-MM-dd[ HH:mm:ss]" or US "M/d/yyyy [h:mm a]"
	 * forms) in the device's time zone.
	 *
	 * @return epoch milliseconds; the current time when the text is no date
	 */
	public static long timeFromString(String text)
	{
		if (text != null) {
			String t = text.trim();
			for (String pattern : DATE_PATTERNS) {
				SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
				format.setLenient(false);
				try {
					java.text.ParsePosition pos = new java.text.ParsePosition(0);
					java.util.Date date = format.parse(t, pos);
					if (date != null && pos.getIndex() == t.length()) {
						return date.getTime();
					}
				} catch (RuntimeException e) {
					// try the next pattern
				}
			}
		}
		PyxisLog.w(LOG_TAG, "Not a date: " + text);
		return System.currentTimeMillis();
	}

	/** An id naming a timed task for the performance log. */
	public static String createLoggingInfoId(String task, int screenID, int viewID, int hostID, String detail)
	{
		return String.format(Locale.US, "%s[screen %d, view %d, host %d] %s", task, screenID, viewID, hostID,
				detail != null ? detail : "");
	}

	/** True when sdkVersion is the running one, or (orLater) older than the running one. */
	public static boolean isOSVersionCompatible(int sdkVersion, boolean orLater)
	{
		return orLater ? Build.VERSION.SDK_INT >= sdkVersion : Build.VERSION.SDK_INT == sdkVersion;
	}

	// ---------------------------------------------------------------- cursors

	/** The column's text; null when the column is missing or NULL. */
	public static String getColumnStringValue(Cursor cursor, String column)
	{
		int index = cursor.getColumnIndex(column);
		return (index < 0 || cursor.isNull(index)) ? null : cursor.getString(index);
	}

	/** The column's int; 0 when the column is missing or NULL. */
	public static int getColumnIntValue(Cursor cursor, String column)
	{
		int index = cursor.getColumnIndex(column);
		return (index < 0 || cursor.isNull(index)) ? 0 : cursor.getInt(index);
	}

	/** The column's bytes; null when the column is missing or NULL. */
	public static byte[] getColumnBinaryValue(Cursor cursor, String column)
	{
		int index = cursor.getColumnIndex(column);
		return (index < 0 || cursor.isNull(index)) ? null : cursor.getBlob(index);
	}

	// ---------------------------------------------------------------- Base64, images, streams

	public static String toBase64String(byte[] data)
	{
		return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/** @return the bytes, or null for null or text that is not Base64 */
	public static byte[] fromBase64String(String text)
	{
		if (text == null) {
			return null;
		}
		try {
			return Base64.decode(text, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			PyxisLog.w(LOG_TAG, "Bad Base64 data: " + e.getMessage());
			return null;
		}
	}

	/** decodeImage(data, true). */
	public static Bitmap decodeImage(byte[] data)
	{
		return decodeImage(data, true);
	}

	/**
	 * @param scaleToScreen true to treat the image as drawn for a medium-density (160 dpi)
	 *            screen and scale it to this one, as Android does for mdpi drawables
	 * @return the bitmap, or null when data is empty or no image
	 */
	public static Bitmap decodeImage(byte[] data, boolean scaleToScreen)
	{
		if (data == null || data.length == 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (scaleToScreen) {
			options.inDensity = DisplayMetrics.DENSITY_MEDIUM;
			options.inTargetDensity = displayMetrics().densityDpi;
			options.inScaled = true;
		} else {
			options.inScaled = false;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bitmap == null) {
			PyxisLog.w(LOG_TAG, "Image data could not be decoded (" + data.length + " bytes)");
		}
		return bitmap;
	}

	public static Bitmap decodeImageFromBase64(String base64)
	{
		return decodeImage(fromBase64String(base64));
	}

	/**
	 * Reads the stream to its end. length (the Content-Length, possibly of compressed data, or
	 * -1) only sizes the buffer.
	 *
	 * @return the bytes, or null when reading fails
	 */
	public static byte[] readDataFromStream(BufferedInputStream in, int length)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? Math.min(length, 1 << 20) : 8192);
		try {
			copy(in, out);
			return out.toByteArray();
		} catch (IOException e) {
			PyxisLog.w(LOG_TAG, "Error reading a response stream", e);
			return null;
		}
	}

	/**
	 * Copies the stream to its end into out (a configuration database file). out is flushed, not
	 * closed.
	 *
	 * @throws InvalidDatabaseException when nothing arrives or the stream breaks off, so the file
	 *             is no usable database
	 */
	public static void readDataFromStream(BufferedInputStream in, int length, FileOutputStream out) throws InvalidDatabaseException
	{
		long copied;
		try {
			copied = copy(in, out);
			out.flush();
		} catch (IOException e) {
			throw new InvalidDatabaseException("Database download broke off: " + e);
		}
		if (copied == 0) {
			throw new InvalidDatabaseException("Database download is empty");
		}
	}

	private static long copy(BufferedInputStream in, java.io.OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		long total = 0;
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
			total += read;
		}
		return total;
	}

	// ---------------------------------------------------------------- screen and views

	private static DisplayMetrics displayMetrics()
	{
		Context context = AppController.getAppContext();
		Resources resources = context != null ? context.getResources() : Resources.getSystem();
		return resources.getDisplayMetrics();
	}

	/** Density-independent pixels to screen pixels, rounded. */
	public static int getScaledPixels(float dips)
	{
		return (int) (dips * displayMetrics().density + 0.5f);
	}

	/** Screen pixels to density-independent pixels, rounded. */
	public static int getUnscaledPixels(int pixels)
	{
		return (int) (pixels / displayMetrics().density + 0.5f);
	}

	/**
	 * The height the view takes in its layout, with its vertical margins: 0 when it is null or
	 * GONE; measured when it has not been laid out yet.
	 */
	public static int getRelativeLayoutHeight(View view)
	{
		if (view == null || view.getVisibility() == View.GONE) {
			return 0;
		}
		int height = view.getHeight();
		if (height == 0) {
			int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			view.measure(unspecified, unspecified);
			height = view.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
			height += margins.topMargin + margins.bottomMargin;
		}
		return height;
	}

	/** The view's top edge on the screen. */
	public static int getViewAbsoluteTop(View view)
	{
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return location[1];
	}

	/** The view's bottom edge on the screen. */
	public static int getViewAbsoluteBottom(View view)
	{
		return getViewAbsoluteTop(view) + view.getHeight();
	}

	/** The nearest ancestor of view that is a parentClass; null when there is none. */
	public static ViewParent getParent(Class<?> parentClass, View view)
	{
		ViewParent parent = view != null ? view.getParent() : null;
		while (parent != null && !parentClass.isInstance(parent)) {
			parent = parent.getParent();
		}
		return parent;
	}

	/** The most recently added contact, or null when there is none. */
	public static Uri getNewestContactUri()
	{
		ContentResolver resolver = AppController.getAppContext().getContentResolver();
		Cursor cursor = null;
		try {
			cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
					new String[] { ContactsContract.Contacts._ID }, null, null,
					ContactsContract.Contacts._ID + " DESC");
			if (cursor != null && cursor.moveToFirst()) {
				return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
			}
		} catch (RuntimeException e) {
			PyxisLog.w(LOG_TAG, "Contacts could not be read", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- URLs and scans

	/** True for text that is a web address: http://, https:// or www., with no spaces. */
	public static boolean isURL(String text)
	{
		if (text == null) {
			return false;
		}
		String t = text.trim().toLowerCase(Locale.US);
		if (t.length() == 0 || t.matches(".*\\s.*")) {
			return false;
		}
		return (t.startsWith("http://") && t.length() > 7) || (t.startsWith("https://") && t.length() > 8)
				|| (t.startsWith("www.") && t.length() > 4);
	}

	/**
	 * The service a URL names: the part after the server's base URI when the URL lies under it
	 * (such as "mdmcontroller.aspx"), otherwise the whole URL; without the query in both cases.
	 */
	public static String parseServiceFromURL(String url)
	{
		if (url == null) {
			return null;
		}
		String service = url.trim();
		int cut = service.indexOf('?');
		if (cut >= 0) {
			service = service.substring(0, cut);
		}
		cut = service.indexOf('#');
		if (cut >= 0) {
			service = service.substring(0, cut);
		}
		String base = BaseConfig.getBaseURI();
		if (base != null && base.length() > 0 && service.length() >= base.length()
				&& service.regionMatches(true, 0, base, 0, base.length())) {
			service = service.substring(base.length());
			while (service.startsWith("/")) {
				service = service.substring(1);
			}
		}
		return service;
	}

	/** The query parameters of a URL, decoded, in order. */
	public static ArrayList<UrlQuerySanitizer.ParameterValuePair> getAttributesFromURL(String url)
	{
		ArrayList<UrlQuerySanitizer.ParameterValuePair> pairs = new ArrayList<UrlQuerySanitizer.ParameterValuePair>();
		if (url == null || url.indexOf('?') < 0) {
			return pairs;
		}
		UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
		sanitizer.setAllowUnregisteredParamaters(true);
		sanitizer.setUnregisteredParameterValueSanitizer(UrlQuerySanitizer.getAllButNulLegal());
		sanitizer.parseUrl(url);
		pairs.addAll(sanitizer.getParameterList());
		return pairs;
	}

	/**
	 * Reads scanned key=value data into a one-row table, a column per key. Pairs are separated by
	 * line breaks; in one-line data by '&amp;', or else by ';'. A key repeated keeps its last
	 * value; parts without '=' are skipped. Text with no pair gives a table with no columns.
	 */
	public static DataTable parseQRScanResults(String contents)
	{
		DataTable table = new DataTable();
		DataTableRow row = table.newRow();
		if (contents == null) {
			return table;
		}
		String separator;
		if (contents.indexOf('\n') >= 0 || contents.indexOf('\r') >= 0) {
			separator = "[\\r\\n]+";
		} else if (contents.indexOf('&') >= 0) {
			separator = "&";
		} else {
			separator = ";";
		}
		for (String part : contents.split(separator)) {
			int eq = part.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			String key = part.substring(0, eq).trim();
			String value = part.substring(eq + 1).trim();
			if (key.length() == 0) {
				continue;
			}
			DataTableCell cell;
			if (table.hasColumn(key)) {
				cell = row.cellAtColumn(key);
			} else {
				DataTableColumn column = table.newColumn();
				column.setName(key);
				column.setLabel(key);
				column.setDataType(DataTableColumn.TYPE_STRING);
				cell = row.newCell(key);
			}
			cell.setValue(value);
		}
		return table;
	}

	/**
	 * Context values for opening screen with the first row of table; null when the table has no
	 * row.
	 */
	public static ContextValues buildContextForScreen(DataTable table, Screen screen)
	{
		if (table == null || table.getRowCount() == 0) {
			return null;
		}
		DataTableRow row = table.getRow(0);
		if (screen != null) {
			return row.getContextValuesObject(null, null, null, screen);
		}
		return new ContextValues(row, null, null, null, null);
	}

	/**
	 * Fills table from the parent context: each context value goes into the rows whose cell for
	 * that name is empty, and a name the table lacks becomes a new column.
	 */
	public static void mergeContextsIntoDataTable(DataTable table, ContextValues context)
	{
		String[] names = context.getAllColumnNames();
		if (names == null) {
			return;
		}
		for (String name : names) {
			if (name == null) {
				continue;
			}
			String value = context.getValue(name);
			if (value == null) {
				continue;
			}
			int index = table.getColumnIndex(name);
			if (index < 0) {
				DataTableColumn column = table.newColumn();
				column.setName(name);
				column.setLabel(name);
				column.setDataType(DataTableColumn.TYPE_STRING);
				index = table.getColumnIndex(name);
				if (index < 0) {
					continue;
				}
			}
			for (DataTableRow row : table.getAllRows()) {
				while (row.getSize() <= index) {
					row.newCell(row.getSize());
				}
				DataTableCell cell = row.cellAtIndex(index);
				if (cell.getValue() == null || cell.getValue().length() == 0) {
					cell.setValue(value);
				}
			}
		}
	}

	// ---------------------------------------------------------------- macros

	/** The resolver of one kind of replacement: the value of a name, or null when unknown. */
	private interface Resolver
	{
		String resolve(String name);
	}

	/**
	 * Replaces each "#Name#" that resolver knows; others stay, and their closing '#' may open the
	 * next macro.
	 */
	private static String replace(String text, Resolver resolver)
	{
		if (text == null || text.indexOf('#') < 0) {
			return text;
		}
		StringBuilder out = new StringBuilder(text.length());
		int pos = 0;
		while (pos < text.length()) {
			int open = text.indexOf('#', pos);
			int close = open < 0 ? -1 : text.indexOf('#', open + 1);
			if (close < 0) {
				out.append(text, pos, text.length());
				break;
			}
			out.append(text, pos, open);
			String name = text.substring(open + 1, close);
			String value = name.length() > 0 && name.indexOf('\n') < 0 ? resolver.resolve(name) : null;
			if (value != null) {
				out.append(value);
				pos = close + 1;
			} else {
				out.append(text, open, close);
				pos = close;
			}
		}
		return out.toString();
	}

	/**
	 * Replaces macros in a title or message: columns of values, "#FieldValue#" (fieldValue, or
	 * else the value at columnIndex), then global names (dates as display text).
	 */
	public static String replaceMacros(String text, final IContextValues values, final int columnIndex, final String fieldValue)
	{
		return replace(text, new Resolver() {
			@Override
			public String resolve(String name)
			{
				if (values != null && values.getIndex(name) >= 0) {
					return nonNull(values.getValue(name));
				}
				if (FIELD_VALUE_MACRO.equalsIgnoreCase(name)) {
					if (fieldValue != null) {
						return fieldValue;
					}
					if (values != null && columnIndex >= 0 && columnIndex < values.getValueCount()) {
						return nonNull(values.getValue(columnIndex));
					}
					return "";
				}
				return globalValue(name, true, null);
			}
		});
	}

	/**
	 * Replaces the global macros of a web control's text; in a URL the values are URL-encoded.
	 */
	public static String replaceAllMacros(String text)
	{
		final boolean isUrl = text != null && text.trim().toLowerCase(Locale.US).startsWith("http");
		return replace(text, new Resolver() {
			@Override
			public String resolve(String name)
			{
				String value = globalValue(name, true, null);
				if (value != null && isUrl) {
					try {
						value = URLEncoder.encode(value, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						throw new IllegalStateException(e);
					}
				}
				return value;
			}
		});
	}

	/**
	 * Replaces the global macros of a value to be stored, such as an upload default ("#UserID#",
	 * "#Now#" as UTC ticks).
	 */
	public static String replaceGlobalMacroValue(String value)
	{
		return replace(value, new Resolver() {
			@Override
			public String resolve(String name)
			{
				return globalValue(name, false, null);
			}
		});
	}

	/**
	 * Turns the macros of a local SQL query into bound parameters: each "#Name#" becomes '?' and
	 * its value (from values, then Latitude/Longitude of location, then the global names; "" when
	 * unknown) the next bind.
	 */
	public static QueryAndBinds replaceMacros(String query, final HashMap<String, String> values, final Location location)
	{
		final ArrayList<String> binds = new ArrayList<String>();
		String prepared = replace(query, new Resolver() {
			@Override
			public String resolve(String name)
			{
				if (!SQL_MACRO_NAME.matcher(name).matches()) {
					return null;
				}
				String value = mapValue(values, name);
				if (value == null) {
					value = globalValue(name, false, location);
				}
				if (value == null) {
					PyxisLog.w(LOG_TAG, "No value for macro #" + name + "# in a local query; binding \"\"");
					value = "";
				}
				binds.add(value);
				return "?";
			}
		});
		return new QueryAndBinds(prepared, binds);
	}

	/**
	 * Replaces the date macro that spans value[startPos, endPos) (with its '#'s) by UTC ticks.
	 * The macro is Now, Today, LastSyncTime or the name of a value in values (ticks or a date),
	 * with an optional offset in days.
	 *
	 * @throws IllegalArgumentException when the macro names no date
	 */
	public static String getDateMacroValue(String macro, String value, HashMap<String, String> values, int startPos, int endPos)
	{
		Long ticks = null;
		String known = mapValue(values, macro);
		if (known != null) {
			ticks = Long.valueOf(toTicks(known));
		} else {
			Matcher m = NAME_AND_OFFSET.matcher(macro.trim());
			if (m.matches()) {
				long offsetDays = m.group(2) != null ? Long.parseLong(m.group(2).replace("+", "")) : 0;
				String base = mapValue(values, m.group(1));
				Long baseTicks = base != null ? Long.valueOf(toTicks(base)) : null;
				if (baseTicks == null) {
					Calendar date = globalDate(m.group(1));
					if (date != null) {
						baseTicks = Long.valueOf(mpTime.getTimeInTicks(date));
					}
				}
				if (baseTicks != null) {
					ticks = Long.valueOf(baseTicks.longValue() + offsetDays * MILLIS_PER_DAY * 10000L);
				}
			}
		}
		if (ticks == null) {
			throw new IllegalArgumentException("Unknown date macro: " + macro);
		}
		return value.substring(0, startPos) + ticks + value.substring(endPos);
	}

	private static long toTicks(String dateValue)
	{
		String v = dateValue.trim();
		return isInt(v) ? Long.parseLong(v) : mpTime.convertMillisecondsToTicksGMT(timeFromString(v));
	}

	private static String nonNull(String value)
	{
		return value != null ? value : "";
	}

	/** The value of name in values: exact key first, then any case. */
	private static String mapValue(Map<String, String> values, String name)
	{
		if (values == null) {
			return null;
		}
		if (values.containsKey(name)) {
			return nonNull(values.get(name));
		}
		for (Map.Entry<String, String> entry : values.entrySet()) {
			if (name.equalsIgnoreCase(entry.getKey())) {
				return nonNull(entry.getValue());
			}
		}
		return null;
	}

	/**
	 * The value of a global macro name, or null when it is none.
	 *
	 * @param forDisplay dates as display text (else UTC ticks)
	 * @param location the location for Latitude/Longitude; the device's when null
	 */
	private static String globalValue(String name, boolean forDisplay, Location location)
	{
		String key = name.trim();
		if (key.equalsIgnoreCase("UserID")) {
			return nonNull(User.Current().getUserID());
		}
		if (key.equalsIgnoreCase("UserGroupID")) {
			return nonNull(User.Current().getUserGroupID());
		}
		if (key.equalsIgnoreCase("PlatformID")) {
			return nonNull(User.Current().getPlatformID());
		}
		if (key.equalsIgnoreCase("DeviceID")) {
			return nonNull(Device.getInstance().getDeviceId());
		}
		if (key.equalsIgnoreCase("AppID")) {
			return nonNull(BaseConfig.getAppID());
		}
		if (key.equalsIgnoreCase("Latitude") || key.equalsIgnoreCase("Longitude")) {
			Location where = location != null ? location : Device.getInstance().getLocation();
			if (where == null) {
				return "";
			}
			return String.valueOf(key.equalsIgnoreCase("Latitude") ? where.getLatitude() : where.getLongitude());
		}
		Matcher m = NAME_AND_OFFSET.matcher(key);
		if (!m.matches()) {
			return null;
		}
		Calendar date = globalDate(m.group(1));
		if (date == null) {
			return null;
		}
		boolean dayOnly = m.group(1).equalsIgnoreCase("Today");
		if (m.group(2) != null) {
			date.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(2).replace("+", "")));
		}
		if (forDisplay) {
			DateFormat format = mpTime.getDisplayDateFormat(dayOnly ? "d" : "g", date);
			return format.format(date.getTime());
		}
		return String.valueOf(mpTime.getTimeInTicks(date));
	}

	/** Now, Today (local midnight) or LastSyncTime (epoch when never synced); null for others. */
	private static Calendar globalDate(String name)
	{
		String key = name.trim();
		Calendar cal = new GregorianCalendar();
		if (key.equalsIgnoreCase("Now")) {
			return cal;
		}
		if (key.equalsIgnoreCase("Today")) {
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			return cal;
		}
		if (key.equalsIgnoreCase("LastSyncTime")) {
			Calendar synced = DataServer.getSnapshotDateTime();
			cal.setTimeInMillis(synced != null ? synced.getTimeInMillis() : 0);
			return cal;
		}
		return null;
	}
}
