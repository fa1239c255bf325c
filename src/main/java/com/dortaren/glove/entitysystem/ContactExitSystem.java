package com.dortaren.glove.entitysystem;

import com.artemis.Aspect;
import com.artemis.ComponentMapper;
import com.artemis.Entity;
import com.artemis.EntitySystem;
import com.artemis.annotations.Mapper;
import com.artemis.utils.ImmutableBag;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.dortaren.glove.ContactBroadcaster;
import com.dortaren.glove.PausableSystem;
import com.dortaren.glove.TriggerSystem;
import com.dortaren.glove.component.Combatant;
import com.dortaren.glove.component.Exit;
import com.dortaren.glove.component.Hero;

//This class checks for heroes (may be one or more) coming into contact with an exit
public class ContactExitSystem extends EntitySystem implements ContactListener,PausableSystem {
	// each bit position corresponds to one hero that can join
	private int heroes = 0;
	/**
	 * This holds one bit per playerIndex (1 << index), so indexes must be 0 to 31. The bits of
	 * exited heroes are a subset of heroes.
	 */
	private int exitedHeroes = 0;
	
	// the exit destination defaults to null to indicate no exit has been used
	public String exitDestination = null;
	
	// exitCount is the number of hero exits that have occurred
	public int exitCount = 0;
	
	@Mapper ComponentMapper<Combatant> cm;
	@Mapper ComponentMapper<Exit> em;
	@Mapper ComponentMapper<Hero> hm;
	
	private boolean isPaused = false;
	private TriggerSystem triggerSystem;
	
	@SuppressWarnings("unchecked")
	public ContactExitSystem( ContactBroadcaster contactBroadcaster, TriggerSystem triggerSys ) {
		super(Aspect.getAspectForOne(Hero.class, Exit.class));	// the heroes and the exits in the map
		this.triggerSystem = triggerSys;
		// All work happens in contact callbacks, so the system must be registered with the
		// broadcaster.
		contactBroadcaster.addListener(this);
	}
	
	// Returns true if exit contacts have occurred for all heroes 
	public boolean allHeroesExited() {
		// Without exitCount > 0, an empty hero set (both masks 0) would count as all heroes
		// exited.
		return ( exitCount > 0 && heroes == exitedHeroes );
	}
	
	// Resets the exit counters so the end of level transition can work again 
	public void reset() {
		this.exitCount = 0;
		// exitDestination, the heroes' exiting flags and disabled exits are not restored here.
		this.exitedHeroes = 0;
	}
	
	// Adds the given heroId so it is counted when checking for all heroes reaching their exits
	private void addHero( int heroId ) {
		heroes |= (1 << heroId);
		// A hero that is added again must reach an exit again before the level counts as finished.
		exitedHeroes &= ~(1 << heroId);
	}
	
	// Removes the given heroId so it isn't counted when checking for all heroes reaching their exits
	private void removeHero( int heroId ) {
		heroes &= ~(1 << heroId);
		exitedHeroes &= ~(1 << heroId);
	}
	
	@Override
	public void beginContact(Contact contact) {
		if ( isPaused ) 
			return;
		
		// Body user data is expected to be an Entity or null. Any other type fails this cast.
		Entity e1 = (Entity) contact.getFixtureA().getBody().getUserData();
		Entity e2 = (Entity) contact.getFixtureB().getBody().getUserData();

		int exitId = -1;	// bogus ID
		Exit exit = null;
		Hero hero = null;
		Combatant combatant = null;
		
		// Note: The below is agnostic as to which entity is the exit vs. the hero
		if ( e1 != null ) {
			exit = em.getSafe(e1);
			exitId = e1.getId();
			hero = hm.getSafe(e1);
			combatant = cm.getSafe(e1);
		}
		
		if ( e2 != null ) {
			// The exit and the hero may be on either body. If e1 is not an exit, the hero can only
			// come from e1.
			if ( exit == null ) {
				exit = em.getSafe(e2);
				exitId = e2.getId();
			} else
			if ( hero == null ) {
				hero = hm.getSafe(e2);
				combatant = cm.getSafe(e2);
			}
		}
		
		if ( exit != null && hero != null && exit.active ) {
			
			// If no destination has been selected yet, take this exit's and disable all other exits leading elsewhere
			if ( exitDestination == null ) {
				// The first exit used fixes the destination. Exits leading elsewhere are
				// deactivated, while exits with a null destination stay active.
				exitDestination = exit.destination;
				
				ImmutableBag<Entity> actives = getActives();	// all heroes and exits
				for ( int i = 0, sz = actives.size(); i < sz; i++ ) {
					Entity otherExitEntity = actives.get(i);
					if ( otherExitEntity.getId() != exitId ) {	// ignore the exit that was just collided with
						Exit otherExit = em.getSafe(otherExitEntity);
						if ( otherExit != null && otherExit.destination != null && !otherExit.destination.equals(exit.destination) ) {
							otherExit.active = false;
						}
					}
				}
			}
			
			// Trigger the exit once for each of the heroes 
			if ( !hero.exiting ) {

				triggerSystem.trigger("PlayerExitedLevel");
				
				exitCount++;
				
				hero.player.updateFromCombatant(combatant);
				hero.exiting = true;
				exitedHeroes |= (1 << hero.playerIndex);
			}
		}
	}

	@Override
	public void endContact(Contact contact) {
		;
	}
	
	@Override
	public void inserted( Entity e ) {
		super.inserted(e);
		Hero hero = hm.getSafe(e);
		if ( hero != null ) {
			addHero( hero.playerIndex );
		}
	}

	@Override
	public void removed( Entity e ) {
		super.removed(e);
		Hero hero = hm.getSafe(e);
		if ( hero != null ) {
			removeHero( hero.playerIndex );
		}
	}

	@Override
	public void preSolve(Contact contact, Manifold oldManifold) {
		;
	}

	@Override
	public void postSolve(Contact contact, ContactImpulse impulse) {
		;
	}

	@Override
	protected boolean checkProcessing() {
		// Nothing runs per frame. State changes only in beginContact, inserted and removed.
		return false;
	}

	@Override
	protected void processEntities(ImmutableBag<Entity> entities) {
		;
	}

	@Override
	public void pause() {
		isPaused = true;
	}

	@Override
	public void unpause() {
		isPaused = false;
	}

	@Override
	public boolean isPaused() {
		return isPaused;
	}
}
