/*
 * Artemis component for a player-controlled hero: control mode, indicator entity, teleport
 * targets, hand and timing state, plus accessors. All accessors except subFaction forward to the
 * Player that setPlayerIndex fetches from the Players singleton. setPlayerIndex must therefore run
 * before them, or they dereference a null player. Inventory, weapons, potions, plasma energy and
 * score live on that Player, not in this component.
 */
package com.dortaren.glove.component;

import com.artemis.Component;
import com.artemis.Entity;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.dortaren.glove.Player;
import com.dortaren.glove.Players;
import com.dortaren.glove.Weapon;

import java.util.EnumSet;

public class Hero extends Component {
	public enum ControlMode {
		RIGHT_KEYBOARD,
		LEFT_KEYBOARD,
		MOUSE,
		TOUCH,
		CONTROLLER1,
		CONTROLLER2,
		CONTROLLER3,
		CONTROLLER4;
	}
	
	public ControlMode controlMode = ControlMode.RIGHT_KEYBOARD;

	public Player player = null;
	public Entity indicator;
	public Physics indicatorPhysics;
	public Sprite indicatorSprite;
	public Vector2 teleportDestination = null;
	public Vector2 teleportDirection = null;
	
	public int playerIndex;
	public Color color;
	public boolean exiting = false;
	
	public long plasmaChargingTime = 0;
	public boolean leftHanded = false;
	public long timeSinceLastHandChange = 0;

	public long speedTimeRemaining = 0;

	/**
	 * Sets both the Player reference and the index. Assigning playerIndex directly leaves player
	 * stale, while subFaction reads only the index.
	 */
	public	void setPlayerIndex(int playerIndex) {
			player = Players.getInstance().getPlayer(playerIndex);
			this.playerIndex = playerIndex;
	}

	public int itemCapacity() {
    	return this.player.itemCapacity;
	}

	public void setItemCapacity(int itemCapacity) {
		this.player.itemCapacity = itemCapacity;
	}

	public int potions() {
		return this.player.potions;
	}

	public void setPotions(int potions) {
		this.player.potions = potions;
	}

	public String name() {
		return this.player.name;
	}

	/**
	 * Derived from playerIndex alone: index 2 gives HERO3. An index outside 0 to 3 trips the
	 * assert or maps to HERO1.
	 */
	public Combatant.SubFaction subFaction() {
		return Combatant.SubFaction.heroFromIndex(this.playerIndex);
	}

	public boolean hasPickup(Pickup.Category pickup) {
		return this.player.hasPickup(pickup);
	}

	/**
	 * Adds or removes the category on the shared Player rather than storing a flag here.
	 */
	public void setHasPickup(Pickup.Category pickup, boolean hasPickup) {
		if(hasPickup) {
			this.player.addPickup(pickup);
		}
		else {
			this.player.removePickup(pickup);
		}
	}

	public EnumSet<Pickup.Category> getPickups() {
		return this.player.getPickups();
	}

	public boolean hasWeapon(Weapon.Type weapon) {
		return this.player.hasWeapon(weapon);
	}

	public void addWeapon(Weapon.Type weapon) {
		this.player.addWeapon(weapon);
	}

	public void removeWeapon(Weapon.Type weapon) {
		this.player.removeWeapon(weapon);
	}

	public Weapon.Type getSelectedWeapon() {
		return this.player.getSelectedWeapon();
	}

	public void selectWeapon(Weapon.Type weapon) {
		this.player.selectWeapon(weapon);
	}

	public int plasmaEnergy() {
		return this.player.plasmaEnergy;
	}

	public void setPlasmaEnergy(int plasmaEnergy) {
		this.player.plasmaEnergy = plasmaEnergy;
	}

	public int getScore() {
    	return this.player.getScore();
	}
}
