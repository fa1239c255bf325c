/*
 * Carries a hero entity and whether it entered or left a level, for delivery to
 * PlayerEventListener implementations.
 */
package com.dortaren.glove;

import com.artemis.Entity;

import java.util.EventObject;

public class PlayerEvent extends EventObject {
	
	private static final long serialVersionUID = -8703160704070423860L;
	public Entity hero;
	
	public enum Event { EnterLevel, ExitLevel }
	
	public Event event;

    public PlayerEvent(Object source, Entity h, Event e) {
        super(source);
        event = e;
        hero = h;
    }

}
