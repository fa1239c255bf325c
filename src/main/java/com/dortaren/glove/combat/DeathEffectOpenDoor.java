/*
 * Death effect for door entities: activate opens the Door component if present and sets the
 * Combatant's deathCounter to 1, as the explode effect does.
 */
package com.dortaren.glove.combat;

import com.artemis.ComponentType;
import com.artemis.Entity;
import com.badlogic.gdx.math.Vector2;
import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.component.Door;

public final class DeathEffectOpenDoor extends AbstractDeathEffect{
    private final ComponentType doorComponentType;

    {
        // Instance initializer; it runs after the base class field is set and before any
        // constructor body.
        doorComponentType = ComponentType.getTypeFor(Door.class);
    }

    @Override
    public void activate(Entity e, Vector2 pos) {
        Door door = (Door) e.getComponent(doorComponentType);
        if(null != door){
            door.closed = false;
        }

        Combatant combatant = (Combatant) e.getComponent(combatantComponentType);
        if(null != combatant){
            combatant.deathCounter = 1L;
        }
    }
}
