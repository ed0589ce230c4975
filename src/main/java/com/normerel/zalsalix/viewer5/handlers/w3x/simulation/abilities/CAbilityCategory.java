/*
 * Each ability reports one through getAbilityCategory: attack and move report CORE, the do-nothing
 * ability SPELL.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities;

/**
 * What kind of thing an ability is: an active or passive skill, a buff that something put on
 * the unit, or a part of what the unit is (its hero data, its inventory).
 */
public enum CAbilityCategory {
	SPELL,
	BUFF,
	CORE;
}
