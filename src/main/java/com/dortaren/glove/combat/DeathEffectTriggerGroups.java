/*
 * Death effect that fires the trigger system for the dead combatant's deathCategory; unlike the
 * explode and door effects it leaves deathCounter unchanged.
 */
package com.dortaren.glove.combat;

import com.artemis.Entity;
import com.badlogic.gdx.math.Vector2;
import com.dortaren.glove.TriggerSystem;
import com.dortaren.glove.component.Combatant;

public class DeathEffectTriggerGroups extends AbstractDeathEffect{
    TriggerSystem triggerSystem;

    public DeathEffectTriggerGroups(TriggerSystem triggerSystem){
        super();

        this.triggerSystem = triggerSystem;
    }

    @Override
    public void activate(Entity e, Vector2 pos) {
       Combatant combatant = (Combatant) e.getComponent(combatantComponentType);
       triggerSystem.trigger(combatant.deathCategory);
    }
}
