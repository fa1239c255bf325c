/*
 * Shared tuning values and Box2D collision filter bits. Categories are single-bit flags and masks
 * are bit sets over them. Box2D lets two fixtures collide only when each one's category bits
 * overlap the other's mask.
 */
package com.dortaren.glove;

import com.badlogic.gdx.graphics.Color;

public class Constants
{
    //Screen Pad
    public static final float ACTION_SAFE_X_PAD = 96.0f;
    public static final float ACTION_SAFE_Y_PAD = 54.0f;

    //Hero Count
    public static final int HERO_COUNT = 4;

    //Box2d Collision size
    public static final float DEFAULT_MONSTER_COLLISION_RADIUS = 0.325f;
    /**
     * Both radii are in physics world units, the same units as the other distances here.
     */
    public static final float HERO_COLLISION_RADIUS = 0.421875f;

    //Monster/Wall nudge tolerance
    public static final float MONSTER_WALL_TOLERANCE = 0.05f;
    /**
     * The square of the tolerance, 0.05 × 0.05 = 0.0025, so it can be compared with squared
     * lengths without taking a root.
     */
    public static final float MONSTER_WALL_TOLERANCE2 = MONSTER_WALL_TOLERANCE * MONSTER_WALL_TOLERANCE;

    //Player Colors
    public static final Color[] PLAYER_COLOR = {
        new Color(1.000f, 0.000f, 0.247f, 1.0f),
        new Color(1.000f, 0.976f, 0.000f, 1.0f),
        new Color(0.000f, 1.000f, 0.945f, 1.0f),
        new Color(1.000f, 1.000f, 1.000f, 1.0f) 
    };
    
    //Stun Color    
    public static final Color STUN_COLOR = new Color(0.8f, 0.0f, 0.8f, 1.0f);
    public static final Color HERO_STUN_COLOR = new Color(0.5f, 0.5f, 0.5f, 1.0f);
    
    //Max inventory sizes
    public static final int BASE_INVENTORY_CAPACITY = 3;
    /**
     * Inventory holds 3 items at base and 5 once increased.
     */
    public static final int INCREASED_INVENTORY_CAPACITY = 5;
    public static final int MAX_KEYS = 10;
    
    //Weapon Capacity
    public static final int PLASMA_MAX_SHOT_CHARGE = 5;
    public static final int PLASMA_MAX_ENERGY = 300;

    //Maximum squared distance for monster activity
    public static final float MAX_MONSTER_ACTIVITY_DISTANCE_SQUARED = 20f * 20f;
    
    //Cap the maximum monster count
    public static final int MAX_MONSTER_COUNT = 500;
    
    //Tutorial pause
    public static final int TUTORIAL_PAUSE_TIME = 3000;
    
    //Maximum range for off-screen monster spawners
    public static final float MAX_OFFSCREEN_SPAWNER_RANGE = 5.0f;

    //Box2d collision category maps
    public static final short CATEGORY_SENSOR = 0x0000;
    /**
     * Each category is a distinct power of two, so they combine with OR without overlap.
     * CATEGORY_SENSOR is zero and sets no bits at all.
     */
    public static final short CATEGORY_PLAYER = 0x0001;
    public static final short CATEGORY_MONSTER = 0x0002;
    public static final short CATEGORY_SCENERY = 0x0004;
    public static final short CATEGORY_PICKUP = 0x0008;
    public static final short CATEGORY_PLAYER_MISSILE = 0x0010;
    public static final short CATEGORY_SPAWNER = 0x0020;
    public static final short CATEGORY_SEE_THROUGH_SCENERY = 0x0040;
    /**
     * 0x0004 | 0x0040 gives 0x0044, so a test against it matches either kind of scenery.
     */
    public static final short ANY_SCENERY = CATEGORY_SCENERY | CATEGORY_SEE_THROUGH_SCENERY;
    public static final short CATEGORY_MONSTER_MISSILE = 0x0080;
    public static final short CATEGORY_BOSS_MONSTER = 0x0100;
    public static final short CATEGORY_FLYING_MONSTER = 0x0200;
    public static final short CATEGORY_MONSTER_BLOCKING_SENSOR = 0x0400;
    public static final short CATEGORY_LIGHT = 0x0800;
    public static final short CATEGORY_TINY_MONSTER = 0x1000;
    public static final short CATEGORY_TINY_FLYING_MONSTER = 0x2000;
    /**
     * ORs the five monster bits 0x0002, 0x0100, 0x0200, 0x1000 and 0x2000 into 0x3302. Any new
     * monster category must be added here as well.
     */
    public static final short CATEGORY_ANY_MONSTER = CATEGORY_MONSTER | CATEGORY_BOSS_MONSTER | CATEGORY_FLYING_MONSTER | CATEGORY_TINY_MONSTER | CATEGORY_TINY_FLYING_MONSTER;
    
    //Box2D collision/contact mask functions
    public static final short MASK_SENSOR = 0x0000;
    /**
     * A mask of zero, as in MASK_SENSOR, overlaps no category, so such a fixture collides with
     * nothing.
     */
    public static final short MASK_PLAYER = 0x3fff;
    public static final short MASK_PLAYER_MISSILE = 0x332f;
    public static final short MASK_PICKUP = 0x3393;
    public static final short MASK_MONSTER = 0x3e7f;
    public static final short MASK_MONSTER_MOVEMENT = 0x366e;
    public static final short MASK_TINY_MONSTER = 0x367f;
    public static final short MASK_TINY_FLYING_MONSTER = 0x361f;
    public static final short MASK_BOSS_MONSTER = 0x0d5d;
    public static final short MASK_BOSS_MONSTER_MOVEMENT = 0x054c;
    public static final short MASK_FLYING_MONSTER = 0x3e1f;
    public static final short MASK_FLYING_MONSTER_MOVEMENT = 0x360e;
    public static final short MASK_MONSTER_MISSILE = 0x002d;
    public static final short MASK_PLAYER_TELEPORT = 0x0064;
    public static final short MASK_PLAYER_SPAWN = 0x376f;
    /**
     * 0xffff is above the range of short, so the cast is required; the stored value is -1 with all
     * sixteen bits set.
     */
    public static final short MASK_SCENERY = (short) 0xffff;
    public static final short MASK_SPAWNER = 0x0813;
    /**
     * Equal to the player category bit alone, so this mask overlaps players and nothing else.
     */
    public static final short MASK_MONSTER_LOBBED_MISSILE = CATEGORY_PLAYER;
    public static final short MASK_SEE_THROUGH_SCENERY = 0x0103;
    public static final short MASK_LIGHT = 0x0327;

}
