package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic;

/**
 * An ability that shows no button of its own on the command card, such as a worker's harvest, an
 * inventory or a gold mine; it is found by its code like the others.
 */
public interface GenericNoIconAbility extends CLevelingAbility {
}
