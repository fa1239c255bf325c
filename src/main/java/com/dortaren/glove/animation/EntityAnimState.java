/*
 * Animation states, each mapped to a tag string; several states share one tag, so NONE, IDLE and
 * DEAD all give "idle".
 */
package com.dortaren.glove.animation;

public enum EntityAnimState {
	NONE("idle"),
	IDLE("idle"),
	WALKING("walk"),
	STUNNED("stunned"),
	DEAD("idle"),
	CLOSING("opening"),
	OPENING("opening"),
	OPEN("open"),
	ACTIVATED("activated"),
	MELEE("melee");

	private String tag;
	EntityAnimState(String tag) {
		this.tag = tag;
	}
	public String getTag() {
		return tag;
	}
}
