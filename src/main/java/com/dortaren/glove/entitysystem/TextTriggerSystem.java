/*
 * Queues on-screen messages, from hero contacts with text triggers or from direct calls, and shows
 * them one at a time. The constructor registers with the contact broadcaster, and beginContact
 * enqueues a trigger's lines. Each pass, processSystem counts down the current message's time and
 * moves to the next entry when it runs out. Callers poll currentText and currentTextPause to
 * render the current message.
 */
package com.dortaren.glove.entitysystem;

import com.artemis.ComponentMapper;
import com.artemis.Entity;
import com.artemis.annotations.Mapper;
import com.artemis.systems.VoidEntitySystem;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.dortaren.glove.ContactBroadcaster;
import com.dortaren.glove.GameTime;
import com.dortaren.glove.PausableSystem;
import com.dortaren.glove.SoundSystem;
import com.dortaren.glove.component.Hero;
import com.dortaren.glove.component.TextTrigger;

import java.util.LinkedList;

/**
 * Shows queued messages one at a time. Each lasts its trigger's displayTime, or
 * TRIGGER_DISPLAY_TIME, in the units of GameTime.getLevelTime().
 */
public class TextTriggerSystem extends VoidEntitySystem implements ContactListener, PausableSystem {
	@Mapper ComponentMapper<TextTrigger> ttm;
	@Mapper ComponentMapper<Hero> hm;
	
	/******** Pause tracking **********/
	boolean isPaused = false;
	/**
	 * Level time of the last countdown pass, or of the moment the current message was shown.
	 */
	private long lastUpdateTime;

	/********** Text tracking **********/
	private class TextEntry {
		public String text;
		public boolean pause;
		public long displayTime = TRIGGER_DISPLAY_TIME;
	}
	private TextEntry currentEntry  = null;
	/**
	 * Time left for currentEntry; zero or less with an empty queue means nothing is waiting, which
	 * lets addMessage show a new message at once.
	 */
	private long displayTimeRemaining = 0L;
	public static long TRIGGER_DISPLAY_TIME = 3000;
	private LinkedList<TextEntry> textQueue = new LinkedList<TextEntry>();
	
	public TextTriggerSystem(ContactBroadcaster contactBroadcaster) {
		contactBroadcaster.addListener(this);
	}
	
	/********** Pause Management **********/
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

	/********** Collision Detection **********/
	@Override
	public void beginContact(Contact contact) {
		if (!isPaused) {
			// Either fixture may belong to the trigger or to the hero, so both entities are
			// searched and the first match of each component is kept.
			Entity e1 = (Entity) contact.getFixtureA().getBody().getUserData();
			Entity e2 = (Entity) contact.getFixtureB().getBody().getUserData();
			TextTrigger trigger = null;
			Hero hero = null;
			if (e1 != null) {
				trigger = ttm.getSafe(e1);
				hero = hm.getSafe(e1);
			}
			if (e2 != null) {
				if (trigger == null) trigger = ttm.getSafe(e2);
				if (hero == null) hero = hm.getSafe(e2);
			}
			
			if (trigger != null && hero != null) {
				if (trigger.triggered == false) {
					// A non-repeating trigger locks after its first fire; a repeating one stays
					// untriggered and fires again on every new contact.
					trigger.triggered = !trigger.repeat;
					for (String msg : trigger.text) {
						addMessage(msg, false, trigger.displayTime);
					}				
				}
			}
		}
	}
	
	public void addMessage(String message, boolean pause) {
		addMessage(message, pause, TRIGGER_DISPLAY_TIME);
	}

	private void addMessage(String message, boolean pause, long displayTime) {
		// If a message is still counting down, the new one waits in the queue; otherwise it is
		// shown right away, without waiting for the next pass.
		boolean isFirstMessage = textQueue.isEmpty() && displayTimeRemaining <= 0L;
		TextEntry entry = new TextEntry();
		entry.text = message;
		entry.pause = pause;
		entry.displayTime = displayTime;
		textQueue.addLast(entry);
		if (isFirstMessage) {
			displayText();
		}
	}
	
	private void displayText() {
		if (!textQueue.isEmpty()) {
			currentEntry = textQueue.removeFirst();
			long now = GameTime.getLevelTime();
			// Resetting lastUpdateTime here keeps time spent before this message from counting
			// against it.
			displayTimeRemaining = currentEntry.displayTime;
			lastUpdateTime = now;
			if (currentEntry != null) {
				SoundSystem.getInstance().playOneShot("ui", "selection_change");
			}
		} else {
			currentEntry = null;
			displayTimeRemaining = 0L;
		}
	}
	
	public void advancePausedText() {
		if (currentEntry != null && currentEntry.pause) {
			// Only pause messages can be skipped; the next pass with a positive delta moves on to
			// the next entry.
			displayTimeRemaining = 0L;
		}
	}
	
	public String currentText() {
		return currentEntry != null ? currentEntry.text: "";
	}
	
	public boolean currentTextPause() {
		return currentEntry != null ? currentEntry.pause: false;
	}

	@Override
	public void endContact(Contact contact) {		
	}

	@Override
	public void postSolve(Contact contact, ContactImpulse impulse) {		
		
	}

	@Override
	public void preSolve(Contact contact, Manifold manifold) {			
	}
	
	/********** Entity Processing **********/
	@Override
	protected boolean checkProcessing() {
		return !isPaused;
	}

	@Override
	protected void processSystem() {
		long now = GameTime.getLevelTime();
		// The delta runs from the last processed pass, and checkProcessing skips passes while
		// paused, so level time that passes during a pause lands in the first delta after it.
		long deltaTime = now - lastUpdateTime;
		lastUpdateTime = now;
		if (!isPaused) {
			// Leftover time is not carried over: e.g. 8 remaining and a delta of 16 show the next
			// message with its full time. An empty queue clears the current text.
			if (displayTimeRemaining < deltaTime) {
				displayText();
			} else {
				displayTimeRemaining -= deltaTime;
			}	
		}
	}

}
