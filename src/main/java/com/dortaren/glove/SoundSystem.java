package com.dortaren.glove;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.SoundLoader;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Singleton that plays one-shot and looped sounds and a single music track. Sounds load
 * asynchronously through the AssetManager, so play requests made before a sound is ready are
 * queued and served from the load callback. Sound keys are the path plus the name, without the
 * extension.
 */
public class SoundSystem {

	private static final float DEFAULT_MAX_VOLUME = 0.4f;
	private static final String SOUND_EXTENSION = ".ogg";
	private static final String MUSIC_EXTENSION = ".ogg";

	// Garbage accumulating member variables
	public static final long MAX_SOUND_FREQUENCY = 125;
	/**
	 * Keys that should start looping once their load finishes.
	 */
	private ArrayList<String> loadingLoopedSounds = new ArrayList<String>();
	/**
	 * Keys to play once when their load finishes; each is removed as it plays.
	 */
	private ArrayList<String> loadingOneShotSounds = new ArrayList<String>();
	/**
	 * Guards preloadSound so each key is queued with the AssetManager only once while its load is
	 * in flight.
	 */
	private HashSet<String> loadingSounds = new HashSet<String>();

	/**
	 * Per key, the last accepted play time in milliseconds and the play count, used to throttle
	 * one-shots.
	 */
	private HashMap<String, PlayedSoundInfo> lastPlayTime = new HashMap<String, PlayedSoundInfo>();
	/**
	 * Music key requested by playMusic; the next update() consumes it and resets it to null.
	 */
	private String loadingMusicTrack = null;

	// The loaded looping sound structure
	private class ActiveSound {
		/**
		 * Id returned by Sound.loop, needed to change this instance's volume.
		 */
		public long soundID;
		/**
		 * Number of playLooped calls not yet matched by stopLooped; the entry is removed when it
		 * reaches 0.
		 */
		public int loopCount = 0;
		public Sound sound = null;
		/**
		 * False while the sound is still loading; sound and soundID are only set once this is
		 * true.
		 */
		public boolean isPlaying = false;

		public ActiveSound() {

		}
	}

	// The loaded sounds structure
	private class LoadedSound {
		public String soundFile;
		public Sound sound;

		public LoadedSound(String soundFile, Sound sound) {
			this.soundFile = soundFile;
			this.sound = sound;
		}
	}

	private class PlayedSoundInfo {
		public long lastPlayed;
		public long playCount;
	}

	/**
	 * Runs when the AssetManager finishes the file. It caches the sound, then starts any loop or
	 * one-shot requested while it was loading.
	 */
	protected class SoundLoadFinished implements AssetLoaderParameters.LoadedCallback {
		public String soundFile;

		public SoundLoadFinished(String soundFile) {
			this.soundFile = soundFile;
		}

		@Override
		public void finishedLoading(AssetManager mgr, String fileName,
				Class assetType) {
			loadingSounds.remove(soundFile);
			LoadedSound soundInfo = new LoadedSound(soundFile,
					assetManager.get(fileName, Sound.class));
			// Cached before playing so later play calls use it directly instead of loading again.
			soundCache.put(soundFile, soundInfo);

			if (loadingLoopedSounds.contains(soundFile)) {
				doPlaySound(soundFile, soundInfo.sound, true);
			}

			if (loadingOneShotSounds.contains(soundFile)) {
				loadingOneShotSounds.remove(soundFile);
				doPlaySound(soundFile, soundInfo.sound, false);
			}
		}
	}

	// Base member variables
	private float soundVolume = DEFAULT_MAX_VOLUME;
	private float musicVolume = DEFAULT_MAX_VOLUME;
	private HashMap<String, ActiveSound> loopedSounds = new HashMap<String, ActiveSound>();
	private HashMap<String, String> categoryMap = new HashMap<String, String>();

	private String playingMusicName = "";
	private Music music;
	private Music fadeOutMusic;
	/**
	 * Seconds to rise from silence to musicVolume; 0 jumps straight to full volume.
	 */
	private float musicFadeInTime;

	// Core persistent objects
	private HashMap<String, LoadedSound> soundCache = new HashMap<String, LoadedSound>();
	private HashMap<String, Music> loadedMusic = new HashMap<String, Music>();
	private AssetManager assetManager;
	private FileHandleResolver resolver;
	private static SoundSystem instance = null;

	private SoundSystem(AssetManager assetManager, FileHandleResolver resolver) {
		this.assetManager = assetManager;
		this.resolver = resolver;

	}

	/**
	 * Each call creates the instance for the game's current asset manager. getInstance returns
	 * null until this runs.
	 */
	public static void init(AssetManager assetManager,
			FileHandleResolver resolver) {
		instance = new SoundSystem(assetManager, resolver);
	}

	public static SoundSystem getInstance() {
		return instance;
	}

	/**
	 * Call once per frame with delta in seconds. It starts a requested track, fades the current
	 * track up and the previous one down.
	 */
	public void update(float delta) {
		// Start any requested music track
		if (loadingMusicTrack != null) {
			if (!loadingMusicTrack.equals(playingMusicName)) {
				// Only one song is supported at a time, which means the
				// existing one has to stop in order to start the new one
				Music newMusic = loadedMusic.get(loadingMusicTrack);
				if (newMusic == null) {
					// Load it if it's not already there
					// TODO: Unload this somewhere to save memory
					FileHandle fh = resolver.resolve(loadingMusicTrack
							+ MUSIC_EXTENSION);
					// A missing file leaves the current music playing unchanged.
					if (fh != null && fh.exists()) {
						newMusic = Gdx.audio.newMusic(fh);
						loadedMusic.put(loadingMusicTrack, newMusic);
					}
				}

				if (newMusic != null) {
					// Fade out any old music; a track still fading from an earlier change is
					// stopped, and with no current track the fade in progress carries on
					if (music != null) {
						if (fadeOutMusic != null && fadeOutMusic != newMusic) {
							fadeOutMusic.stop();
						}
						fadeOutMusic = music;
					}

					music = newMusic;
					music.setLooping(true);

					// Start playing at the current fade in volume
					music.setVolume(0.0f);
					music.play();
					playingMusicName = loadingMusicTrack;
				}

			}

			// Finished with this request
			loadingMusicTrack = null;
		}

		// Increase the volume of the currently playing music if requested
		if (music != null) {
			if (music.getVolume() < musicVolume) {
				// Scale to the fade in time based on prior volume
				float startVolume = music.getVolume();
				float newVolume;

				if (musicFadeInTime > 0.0f) {
					// Rate is the full volume per fade time. Example: musicVolume 0.4, fade 2 s,
					// delta 0.016 gives +0.0032 per frame and full volume after about 2 seconds.
					float change = delta * ((musicVolume) / musicFadeInTime);
					newVolume = Math.min(musicVolume, startVolume + change);
				} else {
					newVolume = musicVolume;
				}
				music.setVolume(newVolume);
			}
		}

		// Decrease the volume of the fading out music, if any
		if (fadeOutMusic != null) {
			if (fadeOutMusic.getVolume() > 0.0f) {
				// Fade out always takes about half a second from musicVolume, whatever the fade-in
				// time. Example: 0.4 * 2 * 0.016 = 0.0128 less per frame.
				float change = delta * (2.0f * (musicVolume));
				float startVolume = fadeOutMusic.getVolume();
				float newVolume = Math.max(0.0f, startVolume - change);
				fadeOutMusic.setVolume(newVolume);

				if (newVolume < 0.001f) {
					// Stop the song if it's too low
					fadeOutMusic.stop();
				}
			}
		}
	}

	public void setMusicVolume(float newVolume) {
		float oldVolume = musicVolume;
		musicVolume = newVolume;
		// Coming from silence there is nothing to scale; update() fades back in
		float adjustment = oldVolume > 0.0f ? newVolume / oldVolume : 0.0f;

		// Adjust the currently playing and fading out music volumes
		if (music != null) {
			float startVolume = music.getVolume();
			// Rescales proportionally so a fade in progress keeps its relative level, capped at
			// the new volume. Example: going from 0.4 to 0.2 turns a track at 0.3 into 0.15.
			float adjustedVolume = Math.min(musicVolume, startVolume
					* adjustment);
			music.setVolume(adjustedVolume);
		}

		if (fadeOutMusic != null) {
			float startVolume = fadeOutMusic.getVolume();
			float adjustedVolume = Math.min(musicVolume, startVolume
					* adjustment);
			fadeOutMusic.setVolume(adjustedVolume);
		}

	}

	/**
	 * Applies to later sounds and to looping sounds already playing; one-shots already playing
	 * keep their volume.
	 */
	public void setSoundVolume(float newVolume) {

		soundVolume = newVolume;

		// Update all the currently playing looped sounds
		for (ActiveSound activeSound : loopedSounds.values()) {
			if (activeSound.isPlaying) {
				activeSound.sound.setVolume(activeSound.soundID, soundVolume);
			}
		}
	}

	/**
	 * Looping needs the ActiveSound entry made by playLooped; if stopLooped already removed it,
	 * nothing starts and an error is logged.
	 */
	private void doPlaySound(String soundFile, Sound sound, boolean loop) {
		if (loop) {
			ActiveSound activeSound = loopedSounds.get(soundFile);
			if (activeSound != null) {
				// Start it looping

				activeSound.sound = sound;
				activeSound.soundID = sound.loop(soundVolume);
				activeSound.isPlaying = true;
			} else {
				Gdx.app.error("MetalGlove", "Missing active sound for looping "
						+ soundFile);
			}
		} else {
			// play once
			long id = sound.play(soundVolume);

			// Sound.play returns -1 when the sound could not be played.
			if (id == -1) {
				Gdx.app.error("MetalGlove", "Error playing one-shot sound "
						+ soundFile);
			}
		}
	}

	public void setCategoryPath(String category, String path) {
		if (path != null) {
			categoryMap.put(category, path);
		} else {
			categoryMap.remove(category);
		}
	}

	/**
	 * Example: with no mapping, category "sfx" and name "boom" give "sfx/boom". A mapped path must
	 * carry its own trailing separator.
	 */
	private String soundFileName(String category, String soundName) {
		String path = categoryMap.get(category);

		if (path == null) {
			// No mapping, assume the category translates directly into a folder
			// name
			path = category + "/";
		}
		return path + soundName;
	}

	/**
	 * Drops repeats of the same key within MAX_SOUND_FREQUENCY (125) milliseconds of the last
	 * accepted play. The time is recorded even when the sound still has to load.
	 */
	public void playOneShot(String category, String soundName) {
		long playTime = System.currentTimeMillis();
		String soundFile = soundFileName(category, soundName);

		// Throttle sounds if they are being fired too often
		PlayedSoundInfo playInfo = lastPlayTime.get(soundFile);
		if (playInfo != null) {
			if ((playTime - playInfo.lastPlayed) < MAX_SOUND_FREQUENCY) {
				return;
			}
			// Don't need to create a new structure when updating an existing
			// one
			playInfo.lastPlayed = playTime;
			playInfo.playCount += 1;
		} else {
			PlayedSoundInfo newPlayInfo = new PlayedSoundInfo();
			newPlayInfo.playCount = 1L;
			newPlayInfo.lastPlayed = playTime;
			lastPlayTime.put(soundFile, newPlayInfo);
		}

		LoadedSound soundInfo = soundCache.get(soundFile);

		if (soundInfo == null) {
			// Played from the load callback once ready.
			loadingOneShotSounds.add(soundFile);
			preloadSound(soundFile);
		} else {
			// Play it now
			doPlaySound(soundFile, soundInfo.sound, false);
		}
	}

	public void playLooped(String category, String soundName) {
		String soundFile = soundFileName(category, soundName);
		// Adjust the reference count on the loaded sound, if it exists
		ActiveSound activeSound = loopedSounds.get(soundFile);

		// Only counts; a second instance is not started.
		if (activeSound != null) {
			// Something that is already loading or playing
			activeSound.loopCount++;
		} else {
			// Create a new active sound entry
			ActiveSound newActiveSound = new ActiveSound();
			newActiveSound.loopCount = 1;
			loopedSounds.put(soundFile, newActiveSound);

			LoadedSound soundInfo = soundCache.get(soundFile);

			if (soundInfo == null) {
				// Load it
				loadingLoopedSounds.add(soundFile);

				preloadSound(soundFile);

			} else {
				// Start it playing now
				doPlaySound(soundFile, soundInfo.sound, true);

			}
		}
	}

	/**
	 * Calls with no matching entry are ignored.
	 */
	public void stopLooped(String category, String soundName) {
		String soundFile = soundFileName(category, soundName);

		if (loopedSounds.containsKey(soundFile)) {
			ActiveSound activeSound = loopedSounds.get(soundFile);
			activeSound.loopCount--;

			if (activeSound.loopCount == 0) {
				// Stop the sound, there's no references left
				if (loadingLoopedSounds.contains(soundFile)) {
					loadingLoopedSounds.remove(soundFile);
				}

				if (activeSound.isPlaying) {
					activeSound.sound.stop(activeSound.soundID);
				}

				loopedSounds.remove(soundFile);
			}

		}

	}

	/**
	 * The track starts on the next update(), not here.
	 */
	public void playMusic(String category, String trackName) {

		// Set the volume to fade in over 0 seconds in the update loop
		musicFadeInTime = 0.0f;
		loadingMusicTrack = soundFileName(category, trackName);

	}

	public void fadeInMusic(String category, String trackName, float fadeTime) {
		playMusic(category, trackName);

		// Override the fade in time, it was set to 0.0f by play music
		musicFadeInTime = fadeTime;
	}

	/**
	 * Fades whatever track is current down to silence over later update() calls.
	 */
	public void fadeOutMusic(String category, String trackName) {
		// Fade out the current one in the update loop
		if (music != null) {
			if (fadeOutMusic != null) {
				fadeOutMusic.stop();
			}
			fadeOutMusic = music;
			music = null;
		}
	}

	public void stopMusic(String category, String trackName) {
		if (music != null) {
			music.stop();
			playingMusicName = "";
		}
	}

	/**
	 * Queues an asynchronous load; the sound is usable only after the AssetManager finishes it and
	 * the callback runs.
	 */
	private void preloadSound(String soundFile) {
		// Todo: Use filehandle resolver instead?
		if (!loadingSounds.contains(soundFile)) {
			loadingSounds.add(soundFile);
			SoundLoader.SoundParameter loadParam = new SoundLoader.SoundParameter();
			loadParam.loadedCallback = new SoundLoadFinished(soundFile);
			assetManager.load(soundFile + SOUND_EXTENSION, Sound.class,
					loadParam);
		}
	}

	public void preloadSound(String category, String soundName) {
		String soundFile = soundFileName(category, soundName);
		preloadSound(soundFile);
	}

	/**
	 * Acts only if the AssetManager has finished loading the file; loads still in flight are left
	 * alone.
	 */
	public void unloadSound(String category, String soundName) {
		String soundFile = soundFileName(category, soundName);
		String soundPath = soundFile + SOUND_EXTENSION;

		if (assetManager.isLoaded(soundPath, Sound.class)) {
			// Unload it from the cache
			LoadedSound soundInfo = soundCache.get(soundFile);
			if (soundInfo != null) {
				soundInfo.sound.dispose();
				soundCache.remove(soundFile);

			}

			assetManager.unload(soundPath);
		}

	}

	/**
	 * Stops rather than pauses; isPlaying stays true so unpause can start them again.
	 */
	public void pause() {
		// Put a pause on all actively looping sounds
		for (ActiveSound activeSound : loopedSounds.values()) {
			if (activeSound.isPlaying) {
				activeSound.sound.stop(activeSound.soundID);
			}
		}
	}

	public void unpause() {
		// Unpause all actively looping sounds
		for (ActiveSound activeSound : loopedSounds.values()) {
			if (activeSound.isPlaying) {
				activeSound.soundID = activeSound.sound.loop(soundVolume);
			}
		}
	}
}
