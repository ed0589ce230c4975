package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types;

/**
 * The values of an ability type at one of its levels.
 */
public class CAbilityTypeLevelData {
}
