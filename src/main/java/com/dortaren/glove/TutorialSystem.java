package com.dortaren.glove;

import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Json;
import com.dortaren.glove.entitysystem.TextTriggerSystem;

import java.util.HashSet;

/**
 * Class to handle the tutorial system for new segments
 */
public class TutorialSystem implements ITriggerable {

	private TextTriggerSystem textTriggerSystem;
	private TutorialData tutorialData;

	private HashSet<String> displayedMessages;
	private boolean _isEnabled;

	public TutorialSystem() {
		displayedMessages = new HashSet<String>();
		_isEnabled = true;
	}

	public void setEnabled(boolean enable) {
		_isEnabled = enable;
	}

	public boolean isEnabled() {
		return _isEnabled;
	}

	public void setTextTriggerSystem(TextTriggerSystem textTriggerSystem) {
		this.textTriggerSystem = textTriggerSystem;
	}

	/**
	 * Must run before trigger or reset, which both read tutorialData.
	 */
	public void load(FileHandleResolver resolver, String fileName) {
		tutorialData = new TutorialData();
		Json json = new Json();

		// Read the file
		FileHandle tutorialFile = resolver.resolve(fileName);
		String text = tutorialFile.readString();

		tutorialData = json.fromJson(tutorialData.getClass(), text);

	}

	/**
	 * Display state lives both in each event and in displayedMessages, so both are cleared.
	 */
	public void reset() {
		// Clear the displayed flag so the tutorial can be run again
		for (TutorialEvent event : tutorialData.events.values()) {
			event.displayed = false;
		}

		displayedMessages.clear();

	}

	/**
	 * Each event fires at most once until reset, and a message key shows at most once across all
	 * events. Unknown groups are ignored.
	 */
	@Override
	public void trigger(String group) {
		if (!_isEnabled) {
			return;
		}

		TutorialEvent event = tutorialData.events.get(group);
		if (event != null && !event.displayed) {

			// Cycle through the messages
			if (event.supercedes != null) {
				// Add each of the superceding messages to the hash to prevent
				// them from displaying
				for (String msgKey : event.supercedes) {
					displayedMessages.add(msgKey);
				}
			}

			// messages must be non-null for any event that can fire.
			for (String msgKey : event.messages) {
				if (!displayedMessages.contains(msgKey)) {
					String text = tutorialData.messages.get(msgKey);

					// Keys with no text are still marked as displayed.
					if (text != null) {
						textTriggerSystem.addMessage(text, event.pause);
					}

					displayedMessages.add(msgKey);
				}
			}

			event.displayed = true;
		}
	}

	@Override
	public void trigger(String group, Vector2 pos, float range) {
		// We don't take into account area or position right now
		trigger(group);
	}
}
