package com.torbera.JavaOne.data;

import com.torbera.JavaOne.common.ErrorMessage;
import com.torbera.JavaOne.datatable.DataTable;
import com.torbera.JavaOne.datatable.DataTableCell;
import com.torbera.JavaOne.datatable.DataTableColumn;
import com.torbera.JavaOne.datatable.IDataTableRow;
import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Basic mpData XML parsing implemented on the Android SDK SAX XML parser. 
 */

public class XMLResponseHandler extends DefaultHandler {

	// Section state - one XMLResponseHandler can be in a few possible
	// sections from its local perspective
	// +header
	// +body
	// +status
	// +error
	private enum section { STATUS, HEAD, BODY, ERROR };

	// XML Element names (as single constants chars)
	private static final char colchar = 'c';
	/**
	 * Elements are told apart by their first letter only. For example, any element starting with
	 * 'r' is treated as a row.
	 */
	private static final char headchar = 'h';
	private static final char bodychar = 'b';
	private static final char rowchar = 'r';
	private static final char mpdatchar = 'm';
	private static final char errorchar = 'e';
	private static final char statuschar = 's';

	// XML attribute names
	private static final String responseMaxCountAttributeName = "mc";
	private static final String responseRowCountAttributeName = "rc";
	private static final String responseUrlAttributeName = "url";
	private static final String responseDigestName = "md";
	private static final String conditionalNavScreenIdName = "cnsid";
	private static final String conditionalNavViewIdName = "cnvid";
	private static final String columnDisplayNameAttributeName = "dn";
	private static final String columnLongNameAttributeName = "ln";
	private static final String columnWidthAttributeName = "w";
	private static final String columnAggregateValueAttributeName = "av";
	private static final String ddfTagAttributeName = "df";
	private static final String columnDataTypeAttributeName = "dt";
	private static final String imageReferenceAttributeName = "pyxid";
	private static final String columnClickToTypeAttributeName = "ct";

	// the current section from child document visited
	private section currentSection;

	// true when an error is received in the status section of the XML response
	private boolean isError = true;
	/**
	 * Values that are empty or not integers leave these unchanged.
	 */
	private int conditionalNavScreenId = -1; // -1 when the server sends no target
	private int conditionalNavViewId = -1;

	// the current parse state variables
	private DataTable parsedData;
	private String currentElement;
	private DataTableCell currentCell;
	private IDataTableRow currentRow;

	// the errorCode, if any, reported by the server
	private String errorCode;

	private final StringBuilder errorMessage = new StringBuilder();

	private final StringBuilder extendedErrorMessage = new StringBuilder();

	// the response URL, if any, reported by the server
	private String responseURL;


	// the parsed data, available once parsing is complete, otherwise null
	public DataTable getParsedData() {
		return parsedData;
	}

	@Override
	public void startDocument() throws SAXException {
		PyxisLog.d("Pyxis", "Starting XML document parse...");
		// Only the table and the message buffers are reset. isError, errorCode, the navigation
		// IDs, responseURL and the current section carry over if the handler is reused.
		parsedData = new DataTable();
		extendedErrorMessage.delete(0, extendedErrorMessage.length());
		errorMessage.delete(0, errorMessage.length());
	}

	@Override
	public void endDocument() throws SAXException {
		PyxisLog.d("Pyxis", "Finished parsing XML.");
		// The table is completed only after a status code of "0" was read. isError starts true, so
		// a document with no status counts as an error.
		if (!isError) {
			parsedData.onCompleted();
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		// remember the current element for the character handler
		currentElement = localName;

		//firewall
		if (localName.length() == 0) {
			return;
		}
		char firstChar = localName.charAt(0);
		if (firstChar == colchar) {
			if (currentSection == section.HEAD) {
				// Columns are defined only in the head section. A 'c' element in the status or
				// error section is read as text in characters().
				DataTableColumn column = parsedData.newColumn();
				column.setName( atts.getValue(columnLongNameAttributeName) );
				column.setLabel( atts.getValue(columnDisplayNameAttributeName) );
				column.setRawWidth( atts.getValue(columnWidthAttributeName) );
				column.setAggregateValue( atts.getValue(columnAggregateValueAttributeName) );
				column.setDataType( atts.getValue(columnDataTypeAttributeName) );
				column.setClickTo( Utilities.IntValue(atts.getValue(columnClickToTypeAttributeName)) );
			} else if (currentSection == section.BODY) {
				// The cell index comes from the element name, so "c2" is cell 2 of the row.
				// Assumes a row element is open.
				int index = Utilities.IntValue(localName.substring(1));
				currentCell = currentRow.cellAtIndex(index);
				currentCell.setDDFTag(atts.getValue(ddfTagAttributeName));
				String imageIndex = atts.getValue(imageReferenceAttributeName);
				if (imageIndex != null && imageIndex.length() > 0) {
					currentCell.setImageIndex(Utilities.IntValue(imageIndex));
				}
			}
		} else if (firstChar == rowchar) {
			if (currentSection == section.BODY) {
				currentRow = parsedData.newRow();
				currentRow.setDDFTag( atts.getValue(ddfTagAttributeName) );
			}
		} else if (firstChar == headchar) {
			currentSection = section.HEAD;
		} else if (firstChar == bodychar) {
			currentSection = section.BODY;
			// "mc" is read as a boolean flag and "rc" as the row count.
			parsedData.setMaxCount(Utilities.BooleanValue(atts.getValue(responseMaxCountAttributeName)));
			parsedData.setRowCount(Utilities.IntValue(atts.getValue(responseRowCountAttributeName)));
			//TODO: deside if this is correct
			parsedData.setHasAggregates(Utilities.BooleanValue(atts.getValue(responseMaxCountAttributeName)));
		} else if (firstChar == mpdatchar) {
			// ..  process m element, grab the response URL, if its
			// available
			setResponseURL(atts.getValue(responseUrlAttributeName));
			
			//Also grab the conditional navigation screen ids (if any exist)
			setTargetScreenId(atts.getValue(conditionalNavScreenIdName));
			setTargetViewId(atts.getValue(conditionalNavViewIdName));
			
			// grab the response digest
			String digest = atts.getValue(responseDigestName);
			// The digest is null when the attribute is absent.
			parsedData.setResponseDigest(digest);
		} else if (firstChar == statuschar) {
			currentSection = section.STATUS;
		} else if (firstChar == errorchar) {
			currentSection = section.ERROR;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		// Clearing the cell on every end tag keeps text between elements, such as whitespace, out
		// of the last cell.
		currentCell = null;
		if (localName.length() == 0) {
			return;
		}
		char firstChar = localName.charAt(0);
		// A row is marked sticky when its PyxFreezeRow cell is non-empty. This is checked at the
		// row's end tag, so the cell text is complete.
		if (firstChar == rowchar) {
			if( this.currentRow != null )
			{
				// Identify if this row is a sticky row
				DataTableCell possibleFreezeRow = currentRow.cellAtColumn("PyxFreezeRow");
				if( possibleFreezeRow != null )
				{
					String value = possibleFreezeRow.getValue();
					if( value != null && value.length() > 0 )
					{	
						currentRow.getTable().addStickyRowIndex(currentRow.getIndex());
					}				
				}
			}

			currentRow = null;

		}
	}
	@Override
	public void characters(char[] ch, int start, int length) {

		// The status and error sections are read the same way. currentElement names the last opened
		// element: 'c' holds the code, 'd' the message and 'e' the extended message.
		if (currentSection == section.STATUS || currentSection == section.ERROR) {
			// currently we are in the status section, this section denotes a
			// result of success (0, as a single char)
			// or non-zero with a description of the error from the server
			// side
			if (currentElement != null && currentElement.equals("c")) {
				// Only a single '0' means success. Any other code is stored and clears the message
				// collected so far; the extended message is not cleared.
				if (length == 1 && ch[start] == '0') {
					isError = false;
				} else {
					isError = true;
					this.errorCode = new String(ch, start, length);
					errorMessage.delete(0, errorMessage.length());
				}
			}
			// Message text is appended because the parser can deliver one element's text in
			// several calls.
			if (currentElement != null && currentElement.equals("d") && isError) {
				errorMessage.append(ch, start, length);
			} else if (currentElement != null && currentElement.equals("e") && isError) {
				extendedErrorMessage.append(ch, start, length);
			}
		} else if (currentSection == section.BODY && currentCell != null) {
			// if currentCell is not null, we are describing actual data
			// in
			// a cell node, store this into the cell->value property
			int imageIndex = currentCell.getImageIndex();
			// For an image cell, the text is added to the image at that index, or starts a new
			// image if none exists yet.
			if (imageIndex != -1) {
				if (parsedData.hasImageAtIndex(imageIndex)) {
					parsedData.appendImageAtIndex(imageIndex, ch, start, length);
				} else {
					parsedData.addImage(ch, start, length);
				}
			} else {			
				// Text is joined to the cell's existing value for the same reason: it can arrive
				// in pieces.
				String data = new String(ch, start, length);
				if (currentCell.getValue() != null) {
					currentCell.setValue(currentCell.getValue() + data);
				} else {
					currentCell.setValue(data);
				}
			}
		}
	}
	
	public void setTargetScreenId(String screenId) {
		if (screenId != null && !screenId.equals("")) {
			try {
				// The previous value, -1 at first, is kept and the bad value is logged.
				conditionalNavScreenId = Integer.parseInt(screenId);
			} catch (NumberFormatException e) {
				PyxisLog.e("Pyxis", "Bad server response, target screen ID was not an integer.");
			}
		}
	}
	
	public void setTargetViewId(String viewId) {
		if (viewId != null && !viewId.equals("")) {
			try {
				conditionalNavViewId = Integer.parseInt(viewId);
			} catch (NumberFormatException e) {
				PyxisLog.e("Pyxis", "Bad server response, target view ID was not an integer.");
			}
		}
	}

	/**
	 * Returns null after a success code. Otherwise the code is "12" → 12, and a missing or
	 * non-numeric code such as "E12" → -1. With no status at all, this still returns an error with
	 * code -1 and empty messages.
	 */
	public ErrorMessage getError() {
		ErrorMessage error = null;
		if (isError) {
			int err = -1;
			if (errorCode != null && errorCode.length() >= 1) {
				try {
					err = Integer.parseInt(errorCode);
				} catch (NumberFormatException e) {
					// a non-numeric code keeps -1
				}
			}
			error = new ErrorMessage(err, errorMessage.toString(), extendedErrorMessage.toString());
		}
		return error;
	}

	public void setResponseURL(String responseURL) {
		this.responseURL = responseURL;
	}
	public String getResponseURL() {
		return responseURL;
	}
	public int getConditionalNavScreenId() {
		return conditionalNavScreenId;
	}
	public int getConditionalNavViewId() {
		return conditionalNavViewId;
	}
}
