/*
 * Artemis component for a floor trap: range, flags, glow sprite, group, delay and last trigger
 * time.
 */
package com.dortaren.glove.component;

import com.artemis.Component;

public class TrapFloor extends Component {
	public int range = 10;
	public boolean triggered = false;
	public boolean active = true;
	public Sprite glow;
	public String group = "default";
	public int delay = 0;
	public long lastTriggerUpdate;
}
