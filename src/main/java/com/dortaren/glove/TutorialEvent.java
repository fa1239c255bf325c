package com.dortaren.glove;

import java.util.ArrayList;

/**
 * One tutorial event. messages holds keys into TutorialData.messages, not the text itself.
 */
public class TutorialEvent {
	public ArrayList<String> messages; // note: public for libgdx JSON stuff
										// only
	public boolean pause; // If the game should be 'paused' during the message

	public ArrayList<String> supercedes; // The list of helps that get
											// 'precanceled' if this gets
											// displayed

	public boolean displayed; // has been displayed during this playthrough

	public TutorialEvent() {
		displayed = false;
		pause = false;

	}
}
