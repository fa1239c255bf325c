/*
 * Artemis component holding trigger flags, text lines, a display time and the current line index.
 */
package com.dortaren.glove.component;

import com.artemis.Component;

import java.util.ArrayList;

public class TextTrigger extends Component {
	public boolean triggered = false;
	public boolean repeat = false;
	public ArrayList<String> text;
	public int displayTime = 3000;
	public int currentTextIndex = 0;
}
