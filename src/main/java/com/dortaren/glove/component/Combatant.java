/*
 * Artemis component carrying an entity's combat stats: faction and sub-faction, health, per-kind
 * damage and resistance, timing, scoring values and death effects. SubFaction maps the four hero
 * sub-factions to and from player indices 0 to 3. getDamageColor derives a tint from the health
 * ratio and writes it into a single reused Color.
 */
package com.dortaren.glove.component;

import com.artemis.Component;
import com.artemis.Entity;
import com.badlogic.gdx.graphics.Color;
import com.dortaren.glove.combat.AbstractDeathEffect;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class Combatant extends Component {
	private Color damageColor = new Color(1.0f, 1.0f, 1.0f, 1.0f);
	
	public enum Faction {
		HEROES,
		MONSTERS,
		ITEM,
		SCENERY
	}
	
	public enum SubFaction {
		HERO1,
		HERO2,
		HERO3,
		HERO4,
		PROJECTILE,
		SPYDER,
		SKELLINGTON,
		WARRIOR,
		SPAWNER;

		/**
		 * Returns 0 to 3 for HERO1 to HERO4 and -1 for every other sub-faction, including
		 * PROJECTILE.
		 */
		public static int playerIndexFromSubFaction(SubFaction subFaction) {
			int playerIndex;
			switch(subFaction) {
				case HERO1:
					playerIndex = 0;
					break;
				case HERO2:
					playerIndex = 1;
					break;
				case HERO3:
					playerIndex = 2;
					break;
				case HERO4:
					playerIndex = 3;
					break;
				default:
					playerIndex = -1;
			}
			return playerIndex;
		}

		public static SubFaction heroFromIndex(int i) {
			assert i >= 0 && i < 4;

			SubFaction f;
			switch(i) {
				// An out-of-range index falls through default to HERO1 when assertions are
				// disabled; with assertions enabled the assert above throws first.
				default:
				case 0:
					f = HERO1;
					break;
				case 1:
					f = HERO2;
					break;
				case 2:
					f = HERO3;
					break;
				case 3:
					f = HERO4;
					break;
			}
			return f;
		}
	}
	
	public enum DeathAction {
		NONE,
		FADE,
		EXPLODE
	}
	
	public int maxHealth;
	public int health;
	public Faction faction;
	public SubFaction subFaction;
	public int meleeDamage;
	public int rangeDamage;
	public int magicDamage;
	public int meleeResistance;
	public int rangeResistance;
	public int magicResistance;
	public long nextAttack;
	public long fireRate;
	public long meleeSpeed;
	public float shotSpeed;
	public String soundCategory;
	public String scoreCategory = null;
	public long deathCounter = 1000;
	public int scoreShoot = 0;
	public int scoreHit = 0;
	public int scoreMagic = 0;
	public int scoreKill = 0;
	public long stunTime = 0;
	public long stunImmunity = 0;
	public boolean showsDamage = true; // turn color based on health
	public Color shotColor = null;

	public boolean isInvisible = false;

	// extra gfx behaviors for this entity on death
	public Class<? extends AbstractDeathEffect> deathAction = null;
	public ArrayList<Class<? extends AbstractDeathEffect>> extraDeathActions = null;
	public String deathCategory = "death";

	public Set<Entity> canMelee = new HashSet<Entity>();
	
	// convenience function for systems
	public boolean isProjectile() {
		return (this.subFaction == SubFaction.PROJECTILE ? true : false);
	}

    public Color getDamageColor() {
        // When showsDamage is false, the last computed color (or the initial white) is returned
        // unchanged.
        if(showsDamage) {
            float ratio = (float)health/(float)maxHealth;
            float intensity = 0.5f + 0.5f * ratio;

            // Above intensity 0.68 (health over 36% of max) the tint is grey at that intensity: 50
            // of 100 gives ratio 0.5, intensity 0.75, so r=g=b=0.75. Below it, green and blue fall
            // to ratio squared while red stays near 0.75: 20 of 100 gives g=b=0.04, r=0.76.
            float g = (intensity > 0.68f ? intensity : ratio * ratio);
            float b = g;
            float r = 0.75f + 0.25f * g;
            if(intensity > 0.68f) r = intensity;

            // The same Color instance is changed and returned on every call, so any holder sees
            // later updates.
            damageColor.set(r, g, b, 1.0f);
        }
        return damageColor;
    }
}
