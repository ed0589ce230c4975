package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitEnumFunction;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.parser.AbilityBuilderParser;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.parser.AbilityBuilderParserUtil;

import java.util.ArrayList;

/**
 * Appends each enumerated unit, or each ability builder definition read, to the list passed in,
 * which therefore holds objects: units where it enumerates, definitions where it listens. The
 * caller owns that list and reads it after the enumeration or the reading.
 */
public final class UnitListCollector
		implements AbilityBuilderParserUtil.AbilityBuilderFileListener, CUnitEnumFunction {
	public final ArrayList<Object> list;

	public UnitListCollector(final ArrayList<Object> list) {
		this.list = list;
	}

	@Override
	public final boolean call(final CUnit unit) {
		this.list.add(unit);
		return false;
	}

	@Override
	public final void callback(final AbilityBuilderParser parser) {
		this.list.add(parser);
	}
}
