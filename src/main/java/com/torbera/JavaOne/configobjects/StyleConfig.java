/*
 * Holds one display style (font, colors, border and padding) loaded from a config cursor by
 * populate. The int constructor loads the style at once through the inherited populate; the no-arg
 * constructor leaves every field at its default and is used by clone. getConfigData overrides how
 * the row is fetched: for packaged config it queries directly and prefers a row for the current
 * user's platform over the default row. Static helpers give the annotated section name and a WHERE
 * clause for finding a style by name.
 */
package com.torbera.JavaOne.configobjects;

import android.database.Cursor;

import com.torbera.JavaOne.common.User;
import com.torbera.JavaOne.config.DBConfig;
import com.torbera.JavaOne.configobjects.annotations.ConfigSection;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

@ConfigSection(name="StyleConfig", primaryKey="StyleID")
public class StyleConfig extends ConfigBase 
{

	/**
	 * Reads the name from the ConfigSection annotation on this class, here "StyleConfig", so the
	 * string lives in one place.
	 */
	public static String getConfigSectionName()
	{
		ConfigSection section = StyleConfig.class.getAnnotation(ConfigSection.class);
		return section.name();
	}

	/**
	 * For a name such as O'Neil this returns StyleName = 'O''Neil'. A null name yields StyleName =
	 * 'null' through string concatenation.
	 */
	public static String getStyleNameWhereClause(String name)
	{
		// single quotes are doubled so the name stays inside the SQL string literal
		return "StyleName = '"+(name == null ? null : name.replace("'", "''"))+"'";
	}

	private static final long serialVersionUID = 3759869734870733196L;

	//fields
	private static final String fontPointName = "FontPoint";
	private static final String fontBoldName = "FontBold";
	private static final String fontItalicName = "FontItalic";
	private static final String fontUnderlineName = "FontUnderline";
	private static final String fontColorName = "FontColor";
	private static final String fontFamilyName = "FontFamily";
	private static final String backgroundColorName = "BackgroundColor";
	private static final String backgroundColor2Name = "BackgroundColor2";
	private static final String borderStyleName = "BorderStyle";
	private static final String borderColorName = "BorderColor";	
	private static final String paddingName = "Padding";
	public static final String styleNameName = "StyleName";
	public static final String styleIDName = "StyleID";

	private int fontPoint;
	private boolean fontBold;
	private boolean fontItalic;
	private boolean fontUnderline;
	private int fontColor;
	private String fontFamily;
	private int backgroundColor;
	private int backgroundColor2;
	private int borderStyle;
	private int borderColor;
	private String styleName;

	/**
	 * Padding is stored per side; setPadding fills all four sides from one comma-separated column.
	 */
	private int paddingLeft;
	private int paddingTop;
	private int paddingRight;
	private int paddingBottom;


	/**
	 * Loads the style right away through the inherited populate, so construction performs the
	 * database read.
	 */
	public StyleConfig(int styleID) 
	{
		super(styleID);
		populate();
	}

	/**
	 * Passes ID 0 and skips populate, so the object starts with zero, false and null fields.
	 */
	public StyleConfig()
	{
		super(0);
	}

	/**
	 * @param fontPoint the fontPoint to set
	 */
	public void setFontPoint(int fontPoint) {
		this.fontPoint = fontPoint;
	}

	/**
	 * @return the fontPoint
	 */
	public int getFontPoint() {
		return fontPoint;
	}

	/**
	 * @param fontBold the fontBold to set
	 */
	public void setFontBold(boolean fontBold) {
		this.fontBold = fontBold;
	}

	/**
	 * @return the fontBold
	 */
	public boolean isFontBold() {
		return fontBold;
	}

	/**
	 * @param fontItalic the fontItalic to set
	 */
	public void setFontItalic(boolean fontItalic) {
		this.fontItalic = fontItalic;
	}

	/**
	 * @return the fontItalic
	 */
	public boolean isFontItalic() {
		return fontItalic;
	}

	/**
	 * @param fontUnderline the fontUnderline to set
	 */
	public void setFontUnderline(boolean fontUnderline) {
		this.fontUnderline = fontUnderline;
	}

	/**
	 * @return the fontUnderline
	 */
	public boolean isFontUnderline() {
		return fontUnderline;
	}

	/**
	 * @param fontColor the fontColor to set
	 */
	public void setFontColor(int fontColor) {
		this.fontColor = fontColor;
	}

	/**
	 * @return the fontColor
	 */
	public int getFontColor() {
		return fontColor;
	}

	/**
	 * @param fontFamily the fontFamily to set
	 */
	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	/**
	 * @return the fontFamily
	 */
	public String getFontFamily() {
		return fontFamily;
	}

	/**
	 * @param backgroundColor the backgroundColor to set
	 */
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	/**
	 * @return the backgroundColor
	 */
	public int getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * @param backgroundColor2 the backgroundColor2 to set
	 */
	public void setBackgroundColor2(int backgroundColor2) {
		this.backgroundColor2 = backgroundColor2;
	}

	/**
	 * @return the backgroundColor2
	 */
	public int getBackgroundColor2() {
		return backgroundColor2;
	}

	/**
	 * @param borderStyle the borderStyle to set
	 */
	public void setBorderStyle(int borderStyle) {
		this.borderStyle = borderStyle;
	}

	/**
	 * @return the borderStyle
	 */
	public int getBorderStyle() {
		return borderStyle;
	}

	/**
	 * @param borderColor the borderColor to set
	 */
	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}

	/**
	 * @return the borderColor
	 */
	public int getBorderColor() {
		return borderColor;
	}

	public boolean hasBorder()
	{
		// False when borderColor is 0 or 0x00FF00FF, true for any other value.
		return ((borderColor != 0)&&(borderColor != 0x00FF00FF));
	}

	/**
	 * @return the styleName
	 */
	public String getStyleName() {
		return styleName;
	}

	/**
	 * @param name the styleName to set
	 */
	public void setStyleName(String name) {
		this.styleName=name;
	}

	/**
	 * @param padding the padding to set in string format of "left,top,right,bottom"
	 */
	public void setPadding(String padding) {
		// "4,2,8,2" sets left 4, top 2, right 8, bottom 2. A value with fewer than four comma
		// parts throws ArrayIndexOutOfBoundsException, and parts past the fourth are ignored.
		if((padding!=null)&&(padding.length()>0))
		{
			String [] paddings = padding.split(",");
			paddingLeft = Utilities.IntValue(paddings[0]);
			paddingTop = Utilities.IntValue(paddings[1]);
			paddingRight = Utilities.IntValue(paddings[2]);
			paddingBottom = Utilities.IntValue(paddings[3]);
		}
		else
		{
			// A null or empty value resets all four sides to 0.
			paddingBottom = 0;
			paddingRight = 0;
			paddingTop = 0;
			paddingLeft = 0;			
		}
	}

	public void setPaddingLeft(int padding)
	{
		paddingLeft = padding;
	}

	public void setPaddingTop(int padding)
	{
		paddingTop = padding;
	}

	public void setPaddingRight(int padding)
	{
		paddingRight = padding;
	}

	public void setPaddingBottom(int padding)
	{
		paddingBottom = padding;
	}

	public int getPaddingLeft()
	{
		return paddingLeft;
	}

	public int getPaddingTop()
	{
		return paddingTop;
	}

	public int getPaddingRight()
	{
		return paddingRight;
	}

	public int getPaddingBottom()
	{
		return paddingBottom;
	}
	
	@Override
	public void populate(Cursor configCursor) throws BadConfigException 
	{
		// Rows with fewer than 12 columns are logged and rejected before any field changes.
		if(configCursor.getColumnCount()<12)
		{
			PyxisLog.e("Pyxis", "Bad config trying to populate style config");
			throw new BadConfigException("Style with fewer than 12 columns");
		}
		
        // Each column is read using the name constants above. The three font flags arrive as text
        // and go through ConfigBase's getBoolean.
        setFontPoint(Utilities.getColumnIntValue(configCursor, fontPointName));
        setFontBold(getBoolean(Utilities.getColumnStringValue(configCursor, fontBoldName)));
        setFontItalic(getBoolean(Utilities.getColumnStringValue(configCursor, fontItalicName)));
        setFontUnderline(getBoolean(Utilities.getColumnStringValue(configCursor, fontUnderlineName)));
        setFontColor(Utilities.getColumnIntValue(configCursor, fontColorName));
        setFontFamily(Utilities.getColumnStringValue(configCursor, fontFamilyName));
        setBackgroundColor(Utilities.getColumnIntValue(configCursor, backgroundColorName));
        setBackgroundColor2(Utilities.getColumnIntValue(configCursor, backgroundColor2Name));
        setBorderStyle(Utilities.getColumnIntValue(configCursor, borderStyleName));
        setBorderColor(Utilities.getColumnIntValue(configCursor, borderColorName));
        // Padding comes from a single text column and is split into four sides by setPadding.
        setPadding(Utilities.getColumnStringValue(configCursor, paddingName));
        setStyleName(Utilities.getColumnStringValue(configCursor, styleNameName));
	}
	
	@Override
	public StyleConfig clone()
	{
		// Built with the no-arg constructor, so the copy has ID 0 and triggers no database read.
		// Every style field, including the four padding sides and the name, is copied; the name
		// and family strings are shared, since Strings are immutable.
		StyleConfig newStyleConfig = new StyleConfig();
		newStyleConfig.setBackgroundColor(backgroundColor);
		newStyleConfig.setBackgroundColor2(backgroundColor2);
		newStyleConfig.setBorderColor(borderColor);
		newStyleConfig.setBorderStyle(borderStyle);
		newStyleConfig.setFontBold(fontBold);
		newStyleConfig.setFontColor(fontColor);
		newStyleConfig.setFontFamily(fontFamily);
		newStyleConfig.setFontItalic(fontItalic);
		newStyleConfig.setFontPoint(fontPoint);
		newStyleConfig.setFontUnderline(fontUnderline);
		newStyleConfig.setPaddingBottom(paddingBottom);
		newStyleConfig.setPaddingLeft(paddingLeft);
		newStyleConfig.setPaddingRight(paddingRight);
		newStyleConfig.setPaddingTop(paddingTop);
		newStyleConfig.setStyleName(styleName);
		return newStyleConfig;
	}

	@Override
	public Cursor getConfigData(String configSection)
	{
		Cursor sectionCursor;
		// Non-packaged config uses the inherited fetch unchanged.
		if(DBConfig.getInstance().isPackagedConfig() == false)
		{
			sectionCursor = super.getConfigData(configSection);
		}
		else
		{
			boolean needToClose = false;
			sectionCursor = null;
			try
			{
				// platform-specific style first, falling back to the default style
				String query = String.format("Select * " +
						"FROM %1$s " +
						"WHERE StyleID = %2$s and PlatformID = '%3$s' UNION " +
						"SELECT * " +
						"FROM %1$s " +
						"WHERE StyleID = %2$s and IsDefault = 1 AND StyleID not in (Select StyleID FROM %1$s WHERE StyleID = %2$s and PlatformID = '%3$s')",
						configSection,Integer.toString(id),User.Current().getPlatformID());
				// Take StyleID 7 and platform P: the first SELECT returns the rows for P, and the
				// second returns IsDefault rows only when no row for P exists. The result
				// therefore holds platform rows or default rows, never both.
				sectionCursor = sqliteHelper.executeRawQuery(query, null);
			}
			catch(Exception e)
			{
				// Any exception, including one raised while building the query, is logged as a
				// warning and leaves sectionCursor null.
				PyxisLog.w("Pyxis", "Error retrieving configuration for section:"+configSection);
				if(needToClose)
				{
					sectionCursor.close();
				}			
			}
		}
		// Returns the inherited result, the union query's cursor, or null after a failure.
		return sectionCursor;
	}

}
