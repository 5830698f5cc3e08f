/*
 * Stand-in for the app's data server (stubs/server): the mpData XML replies, written exactly as
 * data/XMLResponseHandler reads them.
 */
package server;

import java.util.ArrayList;
import java.util.List;

/**
 * One mpData reply: a status, then optionally a head of columns and a body of rows. The text has
 * no whitespace between tags (the client reads any text after a status code as a new code) and
 * every column is defined before the first row.
 */
final class MpData
{
	/**
	 * A column of the head: name (ln), label (dn), width (w; "0" hides it), click-to command
	 * (ct, an Enums.EMenuCommand code; 0 is none) and data type (dt: "String", or "Byte[]" for a
	 * picture, whose cells hold it in base64 and carry its index among the reply's pictures, pyxid).
	 */
	static final class Column
	{
		final String name;
		final String label;
		final String width;
		final int clickTo;
		final String dataType;

		Column(String name, String label, String width, int clickTo, String dataType)
		{
			this.name = name;
			this.label = label;
			this.width = width;
			this.clickTo = clickTo;
			this.dataType = dataType;
		}
	}

	/** The data types of a column (DataTableColumn's TYPE_STRING and TYPE_BYTE_ARRAY). */
	static final String TYPE_STRING = "String";
	static final String TYPE_PICTURE = "Byte[]";

	private final List<Column> columns = new ArrayList<Column>();
	private final List<String[]> rows = new ArrayList<String[]>();
	private String url;

	/** Sets the url attribute of the root (the screen and view the reply belongs to). */
	MpData url(String value)
	{
		url = value;
		return this;
	}

	MpData column(String name, String label, String width)
	{
		return column(name, label, width, 0, TYPE_STRING);
	}

	MpData column(String name, String label, String width, int clickTo, String dataType)
	{
		columns.add(new Column(name, label, width, clickTo, dataType));
		return this;
	}

	/** Adds a row; its cells follow the order of the columns (null is an empty cell). */
	MpData row(String... cells)
	{
		rows.add(cells);
		return this;
	}

	/** The success reply: status 0, the head, and the body with its row count. */
	String toXml()
	{
		StringBuilder sb = new StringBuilder("<mpData");
		if (url != null)
		{
			sb.append(" url=\"").append(escape(url)).append('"');
		}
		sb.append("><s><c>0</c></s>");
		if (!columns.isEmpty())
		{
			sb.append("<h>");
			for (Column c : columns)
			{
				sb.append("<c ln=\"").append(escape(c.name)).append("\" dn=\"").append(escape(c.label))
					.append("\" w=\"").append(escape(c.width)).append("\" dt=\"").append(c.dataType).append('"');
				if (c.clickTo != 0)
				{
					sb.append(" ct=\"").append(c.clickTo).append('"');
				}
				sb.append("/>");
			}
			// No "mc": the client reads it as both "more rows" and "has aggregates".
			sb.append("</h><b rc=\"").append(rows.size()).append("\">");
			int pictures = 0;
			for (String[] row : rows)
			{
				sb.append("<r>");
				for (int i = 0; i < row.length && i < columns.size(); i++)
				{
					if (row[i] == null || row[i].length() == 0)
					{
						sb.append("<c").append(i).append("/>");
					}
					else
					{
						sb.append("<c").append(i);
						if (TYPE_PICTURE.equals(columns.get(i).dataType))
						{
							sb.append(" pyxid=\"").append(pictures++).append('"');
						}
						sb.append('>').append(escape(row[i])).append("</c").append(i).append('>');
					}
				}
				sb.append("</r>");
			}
			sb.append("</b>");
		}
		return sb.append("</mpData>").toString();
	}

	/** A reply of one row and one column, whose text the client shows (e.g. after a save). */
	static String message(String name, String text)
	{
		return new MpData().column(name, name, "R").row(text).toXml();
	}

	/** An error reply: a non-zero code and its message. */
	static String error(int code, String text)
	{
		return "<mpData><s><c>" + code + "</c><d>" + escape(text) + "</d></s></mpData>";
	}

	/** The plain success reply with no table. */
	static String ok()
	{
		return "<mpData><s><c>0</c></s></mpData>";
	}

	static String escape(String text)
	{
		if (text == null)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			switch (ch)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}
