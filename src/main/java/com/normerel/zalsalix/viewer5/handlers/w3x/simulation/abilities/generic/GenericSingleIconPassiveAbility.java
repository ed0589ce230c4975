package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic;

/**
 * An ability with one button on the command card that works by itself and takes no order, such as
 * a passive skill or an aura.
 */
public interface GenericSingleIconPassiveAbility extends CLevelingAbility {
}
