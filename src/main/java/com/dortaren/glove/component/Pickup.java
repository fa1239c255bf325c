/*
 * Artemis component for a collectable item: its category, availability, quantity, score and health
 * values, and a score category.
 */
package com.dortaren.glove.component;

import com.artemis.Component;

public class Pickup extends Component {
	public enum Category {
		KEY,
		POTION,
		FOOD,
		POISON,
		TREASURE,
		SHIELD,
		ARMOR,
		MAGICRESIST,
		SPEED,
		MAGICPOWER,
		RANGEDPOWER,
		MELEEPOWER,
		FIRERATE,
		SHOTSPEED,
		INVISIBLE,
		STORAGE;
	}
	
	public Category category;
	public boolean available = true;
	public int quantity = 1;
	public int score = 0;
	public int health = 0;
	public String scoreCategory = "pickup"; // used to determine scoring
}
