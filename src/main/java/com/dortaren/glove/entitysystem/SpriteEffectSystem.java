/*
 * Animates timed color tints on sprites and Spine skeletons. For each entity with SpriteEffect and
 * Sprite, process turns the level time elapsed since the last update into progress through each
 * active effect's states and derives a per-channel weight for each. It then blends the effects
 * over the color recorded at spawn and passes the result to updateColor. Effects are never removed
 * here; a Completed one stays in the map with zero weight.
 */
package com.dortaren.glove.entitysystem;

import com.artemis.Aspect;
import com.artemis.ComponentMapper;
import com.artemis.Entity;
import com.artemis.annotations.Mapper;
import com.artemis.systems.EntityProcessingSystem;
import com.badlogic.gdx.graphics.Color;
import com.dortaren.glove.GameTime;
import com.dortaren.glove.PausableSystem;
import com.dortaren.glove.SpriteColorEffect;
import com.dortaren.glove.component.Sprite;
import com.dortaren.glove.component.SpriteEffect;

import java.util.ArrayList;
import java.util.Map;

public class SpriteEffectSystem extends EntityProcessingSystem implements PausableSystem {

    @Mapper ComponentMapper<SpriteEffect> effectmap;
    @Mapper ComponentMapper<Sprite> spritemap;

    private boolean paused = false;

    public SpriteEffectSystem() {
        super(Aspect.getAspectForAll(SpriteEffect.class, Sprite.class));
    }


    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void unpause() {
        paused = false;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    /**
     * Writes the blended color to the skeleton or to the plain sprite. Listed color slots that
     * have a recorded color are instead pulled toward white by netWeight, not toward the effect
     * colors: netWeight 0.5 on a red slot (1,0,0) gives (1,0.5,0.5). Slots with no recorded color
     * are left as they are.
     */
    private void updateColor(Entity e, Color color, Color netWeight, Map<String, Color> slotColors) {
        Sprite sprite = spritemap.get(e);
        if (sprite.skelly != null) {
            if (sprite.skelly.colorSlots != null) {
                for (String slotName : sprite.skelly.colorSlots) {
                    Color slotColor = slotColors.get(slotName);
                    if (slotColor != null) {
                        Color resultColor = Color.WHITE.cpy().mul(netWeight);
                        resultColor.add(slotColor.cpy().mul(Color.WHITE.cpy().sub(netWeight)));
                        sprite.skelly.skeleton.findSlot(slotName).getColor().set(resultColor);
                    }
                }
            }
            sprite.skelly.skeleton.getColor().set(color);
        } else {
            sprite.color.set(color);
        }
    }

    @Override
    protected void process(Entity e) {
        SpriteEffect effectComponent = effectmap.get(e);

        long currentTime = GameTime.getLevelTime();
        // Keeping lastUpdateTime current while paused means that resuming does not apply the whole
        // paused span at once.
        if (paused) {
            effectComponent.lastUpdateTime = currentTime;
            return;
        }
        long deltaTime = currentTime - effectComponent.lastUpdateTime;
        // Zero or negative elapsed time, such as a second pass at the same level time, changes
        // nothing.
        if (deltaTime <= 0) return;

        effectComponent.lastUpdateTime = currentTime;

        if (effectComponent.activeEffects.size() > 0) {
            ArrayList<Color> computedColors = new ArrayList<>(effectComponent.activeEffects.size());
            ArrayList<Color> computedWeights = new ArrayList<>(effectComponent.activeEffects.size());
            for (SpriteColorEffect effect : effectComponent.activeEffects.values()) {
                // Each effect receives the full delta. The loop spends it across states, so a long
                // frame can finish several states in one call.
                long effectTime = deltaTime;
                Color effectColor = new Color(effect.color);
                // Starts clear, so an effect already Completed before this frame contributes
                // weight 0.
                Color effectWeight = new Color(Color.CLEAR);
                while (effect.currentState != SpriteColorEffect.State.Completed && effectTime > 0) {
                    switch(effect.currentState) {
                        // Start spends no time; it only resets elapsed and enters TransitionIn.
                        case Start:
                            effect.elapsed = 0;
                            effect.currentState = SpriteColorEffect.State.TransitionIn;
                            break;
                        case TransitionIn:
                            // With transitionInTime 0, this step uses no time and moves straight
                            // to Active, so a zero-length phase does not stall the loop.
                            long timeUsed = Math.min(effect.transitionInTime - effect.elapsed, effectTime);
                            effect.elapsed += timeUsed;
                            effectTime -= timeUsed;
                            if (effect.elapsed >= effect.transitionInTime) {
                                effectWeight.set(effect.colorWeight);
                                effect.elapsed = 0;
                                effect.currentState = SpriteColorEffect.State.Active;
                            } else {
                                effectWeight.set(effect.colorWeight);
                                // The weight ramps up linearly: transitionInTime 200 with elapsed
                                // 50 gives a quarter of colorWeight on every channel, alpha
                                // included.
                                effectWeight = effectWeight.mul(Math.min(1, effect.elapsed / (float)effect.transitionInTime));
                            }
                            break;
                        case Active:
                            timeUsed = Math.min(effect.activeTime - effect.elapsed, effectTime);
                            effect.elapsed += timeUsed;
                            effectTime -= timeUsed;
                            effectWeight.set(effect.colorWeight);
                            // Reaching activeTime with no time left still switches to
                            // TransitionOut, but this frame keeps the full weight.
                            if (effect.activeTime <= effect.elapsed) {
                                effect.currentState = SpriteColorEffect.State.TransitionOut;
                                effect.elapsed = 0;
                            }
                            break;
                        case TransitionOut:
                            timeUsed = Math.min(effect.transitionOutTime - effect.elapsed, effectTime);
                            effect.elapsed += timeUsed;
                            effectTime -= timeUsed;
                            if (effect.elapsed >= effect.transitionOutTime) {
                                effectWeight.set(Color.CLEAR);
                                effect.currentState = SpriteColorEffect.State.Completed;
                                effect.elapsed = 0;
                            } else {
                                effectWeight.set(effect.colorWeight);
                                // The weight falls linearly back to zero: elapsed 150 of
                                // transitionOutTime 200 leaves a quarter of colorWeight.
                                effectWeight = effectWeight.mul(Math.min(1, 1-(effect.elapsed / (float)effect.transitionOutTime)));
                            }
                            break;
                    }
                }
                computedColors.add(effectColor);
                computedWeights.add(effectWeight);
            }
            if (computedColors.size() > 0) {
                // Each effect moves the color toward its own per channel by its weight, so order
                // matters. Starting from red 1, two effects with red 0 and weight 0.5 give 0.5,
                // then 0.25.
                // netWeight first holds what is left of the original, the product of (1 - weight),
                // so an effect of weight 0 (a completed one) leaves it as it was.
                Color netWeight = Color.WHITE.cpy();
                Color newColor = effectComponent.originalColor.cpy();
                for (int i=0; i < computedColors.size(); i++) {
                    Color color = computedColors.get(i);
                    Color weight = computedWeights.get(i);
                    newColor.r += weight.r * (color.r - newColor.r);
                    newColor.g += weight.g * (color.g - newColor.g);
                    newColor.b += weight.b * (color.b - newColor.b);
                    newColor.a += weight.a * (color.a - newColor.a);
                    newColor.clamp();
                    netWeight.mul(Color.WHITE.cpy().sub(weight));
                }
                // The weight the effects take together: 1 - the product above, per channel.
                netWeight = Color.WHITE.cpy().sub(netWeight);
                // netWeight, the combined share of all effects, decides how far the color slots
                // move toward white.
                updateColor(e, newColor, netWeight, effectComponent.originalSlotColors);
            }

        }

    }
}
