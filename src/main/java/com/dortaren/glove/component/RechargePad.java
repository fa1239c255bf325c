/*
 * Artemis component for a recharge pad: total charge, rate, charging time, heroes being charged
 * (null at start), glow sprite and animation timeline.
 */
package com.dortaren.glove.component;

import aurelienribon.tweenengine.Timeline;

import com.artemis.Component;

import java.util.ArrayList;

public class RechargePad extends Component {
	public int totalCharge = 5;
	
	public long chargeRate = 1000;
	
	public long chargingTime = 0;
	public ArrayList<Hero> chargingHeroes = null;
	public Sprite glow;
	public Timeline activeAnimation;
}
