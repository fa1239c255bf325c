/*
 * Death effect that darkens a sprite and strips its collisions. activate adds two colour effects
 * to the entity's SpriteEffect component and then destroys every fixture of its physics body; both
 * steps run only when a SpriteEffect is present.
 */
package com.dortaren.glove.combat;

import com.artemis.ComponentType;
import com.artemis.Entity;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.utils.Array;
import com.dortaren.glove.SpriteColorEffect;
import com.dortaren.glove.component.Physics;
import com.dortaren.glove.component.SpriteEffect;

public final class DeathEffectFadeOut extends AbstractDeathEffect{
    private final ComponentType spriteEffectComponentType;
    private final ComponentType physicsComponentType;

    public DeathEffectFadeOut(){
        spriteEffectComponentType = ComponentType.getTypeFor(SpriteEffect.class);
        physicsComponentType = ComponentType.getTypeFor(Physics.class);
    }

    @Override
    public void activate(Entity e, Vector2 pos) {
        SpriteEffect effectComponent = null;
        // The index exception is handled like a null component, which skips the whole effect,
        // fixture removal included.
        try{
            effectComponent = (SpriteEffect) e.getComponent(spriteEffectComponentType);
        }
        catch (ArrayIndexOutOfBoundsException ex){
            // Entity doesn't have this component
        }
        if(effectComponent != null){
            // DeathFade tints toward black at alpha 0.1 with a transition in of 500 and an active
            // time of 2000; DeathFadeColor adds a grey tint at half weight, active for 500 after a
            // transition in of 10.
            final long activeTime = 2000;
            final long transitionIn = 500;
            final long transitionOut = 0;

            SpriteColorEffect effect = new SpriteColorEffect();
            effect.activeTime = activeTime;
            effect.transitionInTime = transitionIn;
            effect.transitionOutTime = transitionOut;
            effect.color.set(0, 0, 0, 0.1f);
            effect.colorWeight.set(1.0f, 1.0f, 1.0f, 1.0f);
            effect.elapsed = 0;

            effectComponent.activeEffects.put("DeathFade", effect);

            SpriteColorEffect effect1 = new SpriteColorEffect();
            effect1.activeTime = 500;
            effect1.transitionInTime = 10;
            effect1.transitionOutTime = 0;
            effect1.color.set(0.4f, 0.4f, 0.4f, 0.5f);
            effect1.colorWeight.set(1.0f, 1.0f, 1.0f, 0.5f);
            effect1.elapsed = 0;

            effectComponent.activeEffects.put("DeathFadeColor", effect1);

            // Remove collisions from the dying body
            Physics phys = (Physics) e.getComponent(physicsComponentType);
            // Without fixtures the body stays in the physics world but collides with nothing. The
            // list is copied, as each destroyed fixture leaves the body's own list.
            for(Fixture fixture : new Array<Fixture>(phys.body.getFixtureList())) {
                phys.body.destroyFixture(fixture);
            }
        }
    }
}
