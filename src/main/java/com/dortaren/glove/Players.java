package com.dortaren.glove;

import com.badlogic.gdx.Gdx;
import com.dortaren.glove.component.Combatant;

import java.util.HashMap;

/**
 * Single point of creation/management for players
 *
 */
public class Players {
	
	private static Players instance;
	
	/**
	 * Must be called once before getInstance. With assertions off, a second call is ignored and
	 * the first maxPlayers is kept.
	 */
	public static void init(int maxPlayers) {
		assert(instance == null);
		if (instance == null) {
			instance = new Players(maxPlayers);
		}
	}
	
	/**
	 * Empties every player slot but keeps deviceMap, so device-to-slot assignments survive.
	 */
	public static void reset() {
		assert(instance != null);
		if (instance != null) {
			instance.players = new Player[instance.maxPlayers];
		}
	}

	public static Players getInstance() {
		assert(instance != null);
		return instance;
	}

	private Players(int maxPlayers) {
		this.maxPlayers = maxPlayers;
		players = new Player[maxPlayers];
		deviceMap = new HashMap<Integer, Integer>();
	}

	private int maxPlayers;
	private Player players[];
	private HashMap<Integer,Integer> deviceMap;

	/**
	 * Get the maximum number of players in this game.
	 */
	public int getMaxPlayers() {
		return maxPlayers;
	}

	/**
	 * Add this device as a player if it hasn't already been added.
	 * Uses the next available player slot.
	 * @param deviceId
	 * @return the player id assocated with this device
	 */
	public int addDevicePlayer(int deviceId) {
		// Does this device already have a player?
		int playerId = getDevicePlayer(deviceId);

		// No player, so find a free player slot
		if (playerId == -1) {
			// Picks the lowest slot that no device maps to, whether or not a Player is stored
			// there. Returns -1 when all maxPlayers slots are mapped.
			for (int i=0; i<maxPlayers; i++) {
				if (!deviceMap.containsValue(i)) {
					playerId = i;
					deviceMap.put(deviceId, playerId);
					break;
				}
			}
		}

		return playerId;
	}

	/**
	 * Add this device as a player if it hasn't already been added.
	 * Try to add the player in the requested player slot.
	 * @param deviceId
	 * @param preferredPlayerId
	 * @return the player id assocated with this device
	 */
	public int addDevicePlayer(int deviceId, int preferredPlayerId) {
		// An explicit slot overrides the device's current mapping. It is not checked against
		// maxPlayers or against other devices.
		int playerId = preferredPlayerId;
		if (playerId == -1) {
			// No player requested, just find the next player slot
			playerId = addDevicePlayer(deviceId);
		}
		else {
			// Requested a player slot, does this device already have a player?
			int currentPlayerId = getDevicePlayer(deviceId);
			if (currentPlayerId == -1) {
				// No player, so add with our requested player id
				deviceMap.put(deviceId, playerId);
			}
			else if (currentPlayerId != playerId) {
				// Move the player to a different array slot.
				deviceMap.put(deviceId, playerId);
			}
		}

		return playerId;
	}

	/**
	 * Given an input device id, get the associated player id (note: does
	 * not create a player).
	 * @param deviceId
	 * @return player id or -1 if no player yet exists for this device
	 */
	public int getDevicePlayer(int deviceId) {
		int playerId = -1;
		Integer playerInt = deviceMap.get(deviceId);
		if (playerInt != null) {
			playerId = playerInt;
		}
		return playerId;
	}

	/**
	 * Remove this input device from the player list. This doesn't remove the player
	 * itself, just the device mapping.
	 * @param deviceId
	 * @return the player id which was removed from the device, otherwise -1
	 * if there was no player for this device
	 */
	public int removeDevicePlayer(int deviceId) {
		int playerId = getDevicePlayer(deviceId);
		if (playerId != -1) {
			deviceMap.remove(Integer.valueOf(deviceId));
		}

		return playerId;
	}

	/**
	 * Get the player in the given slot, or null if the index is out of range.
	 */
	public Player getPlayer(int playerIndex) {
		// With assertions off, an out-of-range index logs an error and returns null. An empty slot
		// also returns null.
		assert(playerIndex < maxPlayers);
		if (playerIndex >= maxPlayers) {
			Gdx.app.error("MetalGlove", "getPlayer: player > max");
		}

		assert(playerIndex >= 0);

		Player player = null;
		if ((playerIndex < maxPlayers) && (playerIndex >= 0)) {
			player = players[playerIndex];
		}
		else {
			Gdx.app.error("MetalGlove", "getPlayer: no player " + playerIndex);
		}

		return player;
	}

	public void addPlayer(int playerIndex, Player p) {
		assert(playerIndex >= 0);
		assert(playerIndex < maxPlayers);
		// An occupied slot is never overwritten. The slot index decides the hero subFaction.
		assert(players[playerIndex] == null);
		if ((playerIndex >= 0) && (playerIndex < maxPlayers)) {
			// Keep any existing player in this slot
			if (players[playerIndex] != null) {
				Gdx.app.log("MetalGlove", "WARNING: already have a player " + playerIndex + " - not adding new player");
			}
			else {
				players[playerIndex] = p;
				players[playerIndex].subFaction = Combatant.SubFaction.heroFromIndex(playerIndex);
			}
		}
		else {
			Gdx.app.log("MetalGlove", "WARNING: not adding invalid player with id " + playerIndex);
		}
	}

	/**
	 * Only assertions guard the index, so an out-of-range value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void removePlayer(int playerIndex) {
		assert(playerIndex >= 0);
		assert(playerIndex < maxPlayers);
		assert(players[playerIndex] != null);
		players[playerIndex] = null;
	}
	
	/**
	 * Counts filled slots, regardless of device mappings or isActive.
	 */
	public int getActivePlayerCount() {
		int result =  0;
		for (int playerIndex=0; playerIndex<maxPlayers; playerIndex++) {
			if (players[playerIndex] != null) {
				result++;
			}
		}
		return result;
	}

}
