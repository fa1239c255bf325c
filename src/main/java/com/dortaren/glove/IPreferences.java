/*
 * Declares named string, boolean and int settings, each getter taking a default to fall back on.
 */
package com.dortaren.glove;

	public interface IPreferences
	{
		void setValue(String propName, String value);
		String getValue(String propName, String def);
		void setBoolean(String propName, boolean b);
		boolean getBoolean(String propName, boolean def);
		void setInt(String propName, int value);
		int getInt(String propName, int def);
	}
