/*
 * Chooses one ordering per instance by a byte id. Case 0 sorts map entries by the first long of
 * their array value, largest first. Cases 1 to 4 cast both arguments and hand them to static
 * methods of other classes. Any other id compares list item properties.
 */
package com.normerel.zalsalix.util;

import com.normerel.zalsalix.lan.LanHeadless;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnitTypeData;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.pathing.PathingProfile;

import java.util.Comparator;
import java.util.Map;

public final class LambdaComparator implements Comparator {
	/**
	 * Fixed at construction, so an instance always applies the same ordering. Using it on elements
	 * of another type fails at the casts with a ClassCastException.
	 */
	public final byte classId;

	public LambdaComparator(byte classId) {
		this.classId = classId;
	}

	@Override
	public final int compare(Object first, Object second) {
		switch(this.classId) {
		case 0:
			// owners by bytes, largest first
			return Long.compare(((long[])((Map.Entry)second).getValue())[0], ((long[])((Map.Entry)first).getValue())[0]);
		case 1:
			return LanHeadless.$r8$lambda$7Jrx_Zw_dr545SYDmv4buImjQ_4((long[])first, (long[])second);
		case 2:
			return RenderUnitTypeData.$r8$lambda$KOGByPHcoqt5xrXBCY8P1_jJbLg((RenderUnitType)first, (RenderUnitType)second);
		case 3:
			return PathingProfile.$r8$lambda$enO_1QOTDaBVhfGHFgLC5X3DEic((Map.Entry)first, (Map.Entry)second);
		case 4:
			return PathingProfile.$r8$lambda$SxFUhQqkXrZa7_5wDZMmaPs0Zl0((long[])first, (long[])second);
		// Every id other than 0 to 4 falls through to here.
		default:
			return ((AbstractListItemProperty)first).compare((AbstractListItemProperty)second);
		}
	}
}
