/*
 * Defines item type categories as handles whose handle id is the constant's ordinal, so ids follow
 * declaration order.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.item;

import com.normerel.interpreter.ast.util.CHandle;

public enum CItemTypeJass implements CHandle {

    PERMANENT,
    CHARGED,
    POWERUP,
    ARTIFACT,
    PURCHASABLE,
    CAMPAIGN,
    MISCELLANEOUS,
    EQUIPMENT,
    UNKNOWN,
    ANY;

    /**
     * Indexing this array by a handle id returns its constant.
     */
    public static final CItemTypeJass[] VALUES = values();

    @Override
    public int getHandleId() {
        // Reordering constants changes ids; ANY is 9.
        return ordinal();
    }
}
