/*
 * Abstract base for script config rows, each holding a script ID and a bytecode blob; subclasses
 * say whether they are global or event scripts and supply a name. The constructor loads the row at
 * once through the inherited populate, which must find exactly two columns.
 */
package com.torbera.JavaOne.configobjects;

import android.database.Cursor;

import com.torbera.JavaOne.util.PyxisLog;
import com.torbera.JavaOne.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public abstract class Script extends ConfigBase {

	private static final long serialVersionUID = 6549452913499682482L;

	public static enum ScriptType {
		Global, Event
	};

	public abstract ScriptType getScriptType();

	private static final String eventScriptIntIDName = "EventScriptIntID";
	private static final String byteCodeName = "Bytecode";

	protected byte[] bytecode;
	protected int scriptID;

	public Script(int primarykeyValue) {
		super(primarykeyValue);
		// This runs inside the Script constructor, so a subclass's field initializers and
		// constructor body have not yet run when loading happens.
		populate();
	}

	/**
	 * @return the scriptID
	 */
	public int getScriptID() {
		return scriptID;
	}

	/**
	 * @param scriptID
	 *            the scriptID to set
	 */
	public void setScriptID(int scriptID) {
		this.scriptID = scriptID;
	}

	/**
	 * @return the bytecode
	 */
	public byte[] getBytecode() {
		return bytecode;
	}

	/**
	 * @param bytecode
	 *            the bytecode to set
	 */
	public void setBytecode(byte[] bytecode) {
		this.bytecode = bytecode;
	}

	public InputStream getByteCodeStream() {
		// Each call wraps the same array in a fresh stream, so readers do not share a position.
		return new ByteArrayInputStream(getBytecode());
	}

	@Override
	public void populate(Cursor configCursor) throws BadConfigException {
		if (configCursor.getColumnCount() != 2) {
			PyxisLog.e("Pyxis", "Bad config trying to populate "
					+ getConfigSection());
			throw new BadConfigException(getConfigSection()
					+ " without 2 columns");
		}

		setScriptID(Utilities.getColumnIntValue(configCursor,
				eventScriptIntIDName));
		setBytecode(Utilities.getColumnBinaryValue(configCursor, byteCodeName));
	}

	public abstract String getScriptName();
}
