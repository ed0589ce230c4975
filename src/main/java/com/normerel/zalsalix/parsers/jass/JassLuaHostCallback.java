/*
 * Implements three callback interfaces on one object that holds two untyped values. The method
 * that gets called decides how first and second are read: as an effect setter with its argument
 * list, as a simulation with a config random, or as frame natives with a popup menu. Only the
 * method matching the construction types can run without a cast failure.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.lua.LuaRandomSource;
import com.normerel.zalsalix.parsers.fdf.frames.MenuFrame;
import com.normerel.zalsalix.parsers.fdf.frames.PopupMenuFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderSpellEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;

import java.util.List;
import java.util.Random;

public final class JassLuaHostCallback implements CampaignNatives.EffectChange, MenuFrame.MenuClickListener, LuaRandomSource {
	public final Object first;
	public final Object second;

	public JassLuaHostCallback(Object first, Object second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public final void apply(RenderSpellEffect effect) {
		CampaignNatives.applyEffectSetter((CampaignNatives.EffectSetter) this.first, (List) this.second, effect);
	}

	@Override
	public final long nextLong() {
		// A null first is allowed and yields config-random numbers, as in lobby mode.
		return JassLuaHost.randomLong((CSimulation) this.first, (Random) this.second);
	}

	@Override
	public final void onClick(int index, int button) {
		FrameNatives.onPopupMenuClick((FrameNatives) this.first, (PopupMenuFrame) this.second, index, button);
	}
}
