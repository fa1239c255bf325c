/*
 * Three damage kinds; CombatFunctions maps each to matching attacker damage and target resistance
 * stats.
 */
package com.dortaren.glove.combat;

public enum DamageType {
	Ranged,
	Melee,
	Magic
}
