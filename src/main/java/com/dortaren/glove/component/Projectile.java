/*
 * Artemis component for a projectile: owner faction and sub-faction, range and explosion settings,
 * launch position, damage type and scaling, and stun count.
 */
package com.dortaren.glove.component;

import com.artemis.Component;
import com.badlogic.gdx.math.Vector2;
import com.dortaren.glove.combat.DamageType;

public class Projectile extends Component {
	public Combatant.Faction ownerFaction;
	public Combatant.SubFaction ownerSubFaction;
	
	public boolean killedByWall = true;
	/**
	 * Stored squared: 369 is a range of about 19.2 units.
	 */
	public float rangeSquared = 369.0f;
	public float explosionRange = 0.0f;
	public boolean knockback = false;
	
	public Vector2 launchPos = new Vector2(0.0f, 0.0f);
	public String explodeSound = null;
	
	public boolean multiTarget = false;
	public DamageType damageType = DamageType.Ranged;
	
	public int damageScale = 1;
	public int stunCount = 0;

    public int maxSingleTargetDamage = 0;
}
