package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities;

/**
 * What kind of thing an ability is: an active or passive skill, or a buff that something put on
 * the unit.
 */
public enum CAbilityCategory {
	SPELL,
	BUFF;
}
