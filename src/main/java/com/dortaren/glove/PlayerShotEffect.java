/*
 * Lists five named shot effects, from passthrough to combined damage and stun.
 */
package com.dortaren.glove;

public enum PlayerShotEffect {
	PASSTHROUGH,
	BLOCK,
	STUN,
	DAMAGE,
	DAMAGEANDSTUN
}
