/*
 * Stores preferences as strings in OUYA game data under keys prefixed "prefs.". Ints and booleans
 * are written with String.valueOf and parsed back when read. Each getter returns the caller's
 * default when the stored value is missing or empty, and getInt also does so when the text is not
 * a valid integer.
 */
package com.dortaren.MetalGlove;

import com.dortaren.glove.IPreferences;

import tv.ouya.console.api.OuyaFacade;

public class OuyaPreferences implements IPreferences {

	@Override
	public String getValue(String key, String defaultVal) {
		String val = OuyaFacade.getInstance().getGameData("prefs." + key);
		if(val == null || val.isEmpty()) {
			val = defaultVal;
		}
		return val;
	}

	@Override
	public int getInt(String key, int defaultVal) {
		int val = defaultVal;
		final String valString = OuyaFacade.getInstance().getGameData("prefs." + key);
		if(valString != null && !valString.isEmpty()) {
			try {
				val = Integer.parseInt(valString);
			}
			catch(NumberFormatException e) {
				val = defaultVal;
			}
		}
		return val;
	}

	@Override
	public boolean getBoolean(String key, boolean defaultVal) {
		boolean val = defaultVal;
		final String valString = OuyaFacade.getInstance().getGameData("prefs." + key);
		if(valString != null && !valString.isEmpty()) {
			try {
				// Any non-empty text other than "true" (ignoring case) parses as false rather than
				// falling back to the default.
				val = Boolean.parseBoolean(valString);
			}
			catch(NumberFormatException e) {
				val = defaultVal;
			}
		}
		return val;
	}

	@Override
	public void setValue(String key, String val) {
		OuyaFacade.getInstance().putGameData("prefs." + key, val);
	}

	@Override
	public void setInt(String key, int val) {
		OuyaFacade.getInstance().putGameData("prefs." + key, String.valueOf(val));
	}

	@Override
	public void setBoolean(String key, boolean val) {
		OuyaFacade.getInstance().putGameData("prefs." + key, String.valueOf(val));
	}

}
