package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.buff;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.CBuff;

/**
 * A buff that goes on ticking while its unit is paused, such as one that pauses the unit itself
 * and does its work each step meanwhile. A paused unit ticks no other ability.
 */
public interface CPausedTickingBuff extends CBuff {
}
