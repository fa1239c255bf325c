/*
 * Death effect that spawns an explosion through the shared CombatFunctions instance, which init
 * must have created, then sets the Combatant's deathCounter to 1.
 */
package com.dortaren.glove.combat;

import com.artemis.Entity;
import com.badlogic.gdx.math.Vector2;
import com.dortaren.glove.component.Combatant;

public final class DeathEffectExplode extends AbstractDeathEffect{
    @Override
    public void activate(Entity e, Vector2 pos) {
        CombatFunctions.instance().showExplosion(pos);
        Combatant combatant = (Combatant) e.getComponent(combatantComponentType);
        if(null != combatant){
            combatant.deathCounter = 1L;
        }
    }
}
