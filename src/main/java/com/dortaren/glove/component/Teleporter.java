/*
 * Artemis component for a teleporter: range, group, activation flag, and glow and flash sprites.
 */
package com.dortaren.glove.component;

import com.artemis.Component;

public class Teleporter extends Component {
	public int range = 10;
	public String group = "default";
	public boolean isActivated = false;
	public Sprite glow;
	public Sprite flash;
}
