package com.dortaren.glove;

import java.util.HashMap;

/**
 * Root of the tutorial JSON: events by group name and message text by key.
 */
public final class TutorialData {
	public HashMap<String, TutorialEvent> events; // note: public for libgdx JSON
													// stuff only
	public HashMap<String, String> messages; // todo: Organize by language
}
