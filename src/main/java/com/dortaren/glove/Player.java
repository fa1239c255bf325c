/*
 * Keeps a hero's lasting stats, weapons, pickups and score between levels. reset reloads base
 * stats from the Parameters singleton, and the constructor calls it. createCombatant copies the
 * stats into a new Combatant for play. updateFromCombatant copies health and combat stats back, so
 * changes made during play persist only if it is called. addScore tallies points per category in
 * levelScores, and aggregateLevelScores folds them into worldScores.
 */
package com.dortaren.glove;

import com.dortaren.glove.combat.DeathEffectFadeOut;
import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.component.Pickup;

import java.util.ArrayList;
import java.util.EnumSet;

public class Player {
    /**
     * A named tally, where count is the number of addScore awards and score is the sum of their
     * points. As an inner class, it needs an enclosing Player.
     */
    public class ScoreStat {
        public String scoreCategory;
        public int count;
        public int score;

        public ScoreStat(String category) {
            scoreCategory = category;
            count = 0;
            score = 0;
        }
    }

    /**
     * addScore and aggregateLevelScores each add a category only when no entry with that name
     * exists, so names stay unique within each list.
     */
    ArrayList<ScoreStat> levelScores;
    ArrayList<ScoreStat> worldScores;

    /**
     * The running total since the last resetScore or aggregateLevelScores. After resetScore(false)
     * it can differ from the sum of levelScores.
     */
    private int score = 0;

    public int health = 0;
    public int maxHealth = 1000;

    public Combatant.Faction faction = Combatant.Faction.HEROES;
    public Combatant.SubFaction subFaction;
    public int meleeDamage = 20;
    public long meleeSpeed = 250;
    public int rangeDamage = 10;
    public long fireRate = 333;
    public float shotSpeed = 12;
    /**
     * createCombatant ignores this value; only updateFromCombatant writes it.
     */
    public long nextAttack;
    public int meleeResistance = 0;
    public int rangeResistance = 0;
    public int magicResistance = 0;
    public int magicPower = 200;
    public int itemCapacity = Constants.BASE_INVENTORY_CAPACITY;
    public int potions = 0;
    public Weapon.Type selectedWeapon = Weapon.Type.PLASMA;
    public EnumSet<Weapon.Type> availableWeapons = EnumSet.of(Weapon.Type.PLASMA);
    public String name = "";

    /**
     * An EnumSet holds each category at most once, so adding a pickup twice has no extra effect.
     */
    EnumSet<Pickup.Category> pickups = EnumSet.noneOf(Pickup.Category.class);

    public long rejoinTime = 0;
    public boolean isActive = false;
    public int plasmaEnergy = Constants.PLASMA_MAX_ENERGY;

    public Player() {
        reset();
    }

    /**
     * Fields not touched here (faction, subFaction, name, isActive, nextAttack) keep their values
     * across a reset.
     */
    public void reset() {
        levelScores = new ArrayList<ScoreStat>();
        worldScores = new ArrayList<ScoreStat>();
        score = 0;
        maxHealth = Parameters.instance().HEALTH;
        meleeDamage = Parameters.instance().MELEE_DAMAGE;
        meleeSpeed = Parameters.instance().MELEE_SPEED;
        meleeResistance = Parameters.instance().MELEE_RESIST;
        rangeDamage = Parameters.instance().RANGED_DAMAGE;
        fireRate = Parameters.instance().FIRE_RATE;
        shotSpeed = Parameters.instance().SHOT_SPEED;
        rangeResistance = Parameters.instance().RANGED_RESIST;
        magicPower = Parameters.instance().MAGIC_DAMAGE;
        magicResistance = Parameters.instance().MAGIC_RESIST;
        itemCapacity = Constants.BASE_INVENTORY_CAPACITY;
        potions = 0;

        // This must follow the maxHealth assignment so the player starts at full health from
        // Parameters.
        health = maxHealth;
        plasmaEnergy = Constants.PLASMA_MAX_ENERGY;

        pickups.clear();

        selectedWeapon = Weapon.Type.PLASMA;
        // A new set is assigned rather than cleared, so a reference taken earlier keeps the old
        // contents.
        availableWeapons = EnumSet.of(Weapon.Type.PLASMA);

        rejoinTime = 0;
    }

    /**
     * The per-hit score values and death settings are fixed here rather than stored on Player.
     */
    public Combatant createCombatant() {
        Combatant c = new Combatant();
        c.health = health;
        c.maxHealth = maxHealth;
        c.showsDamage = false;
        c.faction = faction;
        c.subFaction = subFaction;
        c.meleeDamage = meleeDamage;
        c.meleeSpeed = meleeSpeed;
        c.rangeDamage = rangeDamage;
        c.fireRate = fireRate;
        c.shotSpeed = shotSpeed;
        // Starting from the current level time lets the hero attack as soon as the combatant
        // exists.
        c.nextAttack = GameTime.getLevelTime();
        c.magicDamage = magicPower;
        c.meleeResistance = meleeResistance;
        c.rangeResistance = rangeResistance;
        c.magicResistance = magicResistance;
        c.scoreShoot = 5;
        c.scoreHit = 10;
        c.scoreMagic = 5;
        c.scoreKill = 50;
        c.stunTime = 0;
        c.deathCounter = 1000;
        c.soundCategory = "hero";
        c.deathAction = DeathEffectFadeOut.class;
        c.deathCategory = "hero";
        return c;
    }

    /**
     * Faction, scores and death settings are not copied back.
     */
    public void updateFromCombatant(Combatant c) {
        health = c.health;
        maxHealth = c.maxHealth;
        meleeDamage = c.meleeDamage;
        meleeSpeed = c.meleeSpeed;
        rangeDamage = c.rangeDamage;
        fireRate = c.fireRate;
        shotSpeed = c.shotSpeed;
        nextAttack = c.nextAttack;
        magicPower = c.magicDamage;
        meleeResistance = c.meleeResistance;
        rangeResistance = c.rangeResistance;
        magicResistance = c.magicResistance;
    }

    public void addPickup(Pickup.Category pickup) {
        pickups.add(pickup);
    }

    public boolean hasPickup(Pickup.Category pickup) {
        return pickups.contains(pickup);
    }

    public void removePickup(Pickup.Category pickup) {
        pickups.remove(pickup);
    }

    /**
     * Returns the live set, so changes made by the caller alter this player's pickups.
     */
    public EnumSet<Pickup.Category> getPickups() {
        return pickups;
    }

    public boolean hasWeapon(Weapon.Type weapon) {
        return availableWeapons.contains(weapon);
    }

    /**
     * Only a newly gained weapon is auto-selected; re-adding a weapon already owned leaves the
     * selection unchanged.
     */
    public void addWeapon(Weapon.Type weapon) {
        if (!availableWeapons.contains(weapon)) {
            availableWeapons.add(weapon);
            selectedWeapon =  weapon;
        }
    }

    public void removeWeapon(Weapon.Type weapon) {
        availableWeapons.remove(weapon);
        if (selectedWeapon == weapon) {
            selectedWeapon = Weapon.Type.PLASMA;
        }
    }

    /**
     * selectedWeapon is public and may name a weapon not owned, so the getter falls back to
     * PLASMA.
     */
    public Weapon.Type getSelectedWeapon() {
        Weapon.Type weapon = selectedWeapon;
        if (!availableWeapons.contains(weapon)) {
            weapon = Weapon.Type.PLASMA;
        }

        return weapon;
    }

    /**
     * Requests for weapons not owned are ignored silently.
     */
    public void selectWeapon(Weapon.Type weapon) {
        if (availableWeapons.contains(weapon)) {
            selectedWeapon = weapon;
        }
    }

    /**
     * Get total score
     */
    public int getScore() {
        return score;
    }

    /**
     * Reset the score (possibly also level and world stats)
     */
    public void resetScore(boolean resetStats) {
        // Entries are zeroed but kept, so the category names remain in both lists.
        if (resetStats) {
            for (ScoreStat st : levelScores) {
                st.count = 0;
                st.score = 0;
            }
            for (ScoreStat st : worldScores) {
                st.count = 0;
                st.score = 0;
            }
        }
        score = 0;
    }

    /**
     * Add the points to the world score and reset the level score.
     */
    public void aggregateLevelScores() {
        // Example: level "kill" (count 2, score 100) merged into world "kill" (3, 150) gives world
        // (5, 250), and the level entry becomes (0, 0).
        for (ScoreStat st : levelScores) {
            ScoreStat stat = null;
            for (ScoreStat wst : worldScores) {
                if (wst.scoreCategory.equals(st.scoreCategory)) {
                    stat = wst;
                }
            }
            if (stat == null) {
                stat = new ScoreStat(st.scoreCategory);
                worldScores.add(stat);
            }
            stat.count += st.count;
            stat.score += st.score;

            // Reset the level score category so that it doesn't get aggregated again
            st.count = 0;
            st.score = 0;
        }
        score = 0;
    }

    /**
     * Add points to this players score
     * @param scoreCategory Reason for scoring
     * @param points Number of points to add
     */
    public void addScore(String scoreCategory, int points) {
        // Null categories and non-positive points are dropped, so count only counts positive
        // awards.
        if (scoreCategory == null || points <= 0) {
            return;
        }

        // Find the category matching the provided name
        ScoreStat stat = null;
        // A linear search, with the first name match used.
        for (ScoreStat st : levelScores) {
            if (st.scoreCategory.equals(scoreCategory)) {
                stat = st;
                break;
            }
        }

        // Create a category for this score
        if (stat == null) {
            stat = new ScoreStat(scoreCategory);
            levelScores.add(stat);
        }

        // Add to the category score
        stat.count++;
        // Example: addScore("shot", 5) called twice gives count 2 and score 10, adds 10 to the
        // total, and adds 10 to GameStats levelScore.
        stat.score += points;

        // Add to the total player score
        score += points;

        // Add to the total level score stat
        GameStats.getInstance().levelScore += points;

    }
}
