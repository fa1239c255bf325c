package com.dortaren.glove.screen;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.Skeleton;

/**
 * Animations are pre-defined sequences of Objects
 */
public class ScreenAnimation {
    /**
     * x-coord of animation
     */
    public float x;
    /**
     * y-coord of animation
     */
    public float y;
    /**
     * x scale of the animation
     */
    public float scaleX;
    /**
     * y scale of the animation
     */
    public float scaleY;
    /**
     * The category of animation to show.  Mutually exclusive animations typically go into
     * the same category.
     */
    public String category;
    /**
     * The name of the sprite that is currently being shown
     */
    public String spriteName;
    /**
     * x-offset of the sprite to display from the origin of the actor (in screen pixels).
     */
    public float offsetX;
    /**
     * y-offset of the sprite to display from the origin of the actor (in screen pixels).
     */
    public float offsetY;
    /**
     * amount to rotate the sprite (in degrees)
     */
    public float rotation;
    /**
     * amount to offset the rotation by (in degrees)
     */
    public float rotOffset;

    /**
     * Playback position of the animation, scaled by animSpeedMult. Transient fields are runtime
     * state that serialization skips, so this starts at zero for each loaded instance.
     */
    public transient float elapsedTime = 0f;
    /**
     * amount to adjust the speed of the animation by (1.0 is normal speed, 2.0 is double speed, and 0.5 is half speed)
     */
    public transient float animSpeedMult = 1.0f;
    Animation spriteAnimation;
    TextureAtlas.AtlasRegion region;
    String animTag;
    /**
     * Stays null unless a Spine skeleton is attached. skeletonState holds that skeleton's
     * animation playback.
     */
    public transient Skeleton skeleton = null;
    public transient AnimationState skeletonState = null;
    /**
     * used to specify slots that can have their colors changed.  Optional.
     */
    public String[] colorSlots = null;
    /**
     * color to use to tint sprite
     */
    public Color spriteColor = new Color(Color.WHITE);
}
