/*
 * Artemis component holding a spawner's frequency, mob name, per-cycle spawn range, strength and
 * next spawn time.
 */
package com.dortaren.glove.component;

import com.artemis.Component;

public class Spawner extends Component {
	public long frequency;
	public String mobName;
	public int minSpawnPerCycle;
	public int maxSpawnPerCycle;
	public int strength;
	
	public long nextSpawnTime;
}
