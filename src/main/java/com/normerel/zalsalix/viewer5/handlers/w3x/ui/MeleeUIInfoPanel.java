/*
 * Fills the info panel from the selected unit's simulation state and places the portrait's
 * viewport. reloadSelectedUnitUI is the entry point: it sets frame visibility and texts from the
 * unit, then has the command card and rally flag rebuilt, and the portrait repositioned last.
 * lifeChanged and manaChanged refresh only their texts and do nothing without a selection. The
 * portrait uses the script's bounds when the script has moved it; otherwise it uses the console's
 * fixed place, converted from design units.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleStatusBarFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.viewer5.handlers.w3x.UnitSound;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.IconUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttack;

import java.util.List;
import java.util.Locale;

/**
 * The info panel of the selected unit: its name, class or level, life and mana under the portrait,
 * its attack and armor icons, a building's queue, the icons of the units selected with it, and
 * the portrait's place, which the portrait's scene is drawn in.
 */
final class MeleeUIInfoPanel {
	/** The portrait's place in the console, on the design screen (0.8 by 0.6). */
	private static final float PORTRAIT_LEFT = 0.2150f;
	/**
	 * These design-unit offsets and sizes are converted with GameUI.convertX and convertY and
	 * measured from the console's left and bottom.
	 */
	private static final float PORTRAIT_BOTTOM = 0.0f;
	private static final float PORTRAIT_WIDTH = 0.0700f;
	private static final float PORTRAIT_HEIGHT = 0.0950f;
	private final MeleeUI ui;
	/**
	 * Scratch objects reused on every call to positionPortrait, so placing the portrait allocates
	 * nothing.
	 */
	private final Rectangle portraitBounds = new Rectangle();
	private final Vector2 screenTemp = new Vector2();

	MeleeUIInfoPanel(final MeleeUI ui) {
		this.ui = ui;
	}

	/** The portrait's place in the console, in the interface's units. */
	Rectangle defaultPortraitBounds(final Rectangle out) {
		final UIFrame console = this.ui.consoleUI;
		// The offsets are added to the console's frame points, so the portrait moves with the
		// console.
		return out.set(console.getFramePointX(FramePoint.LEFT) + GameUI.convertX(this.ui.uiViewport, PORTRAIT_LEFT),
				console.getFramePointY(FramePoint.BOTTOM) + GameUI.convertY(this.ui.uiViewport, PORTRAIT_BOTTOM),
				GameUI.convertX(this.ui.uiViewport, PORTRAIT_WIDTH), GameUI.convertY(this.ui.uiViewport, PORTRAIT_HEIGHT));
	}

	/** Where the portrait shows: its place in the console, or where the script moved it. */
	Rectangle portraitBounds(final Rectangle out) {
		final Rectangle scripted = this.ui.originFrames.scriptPortraitBounds();
		// The scripted bounds are copied into out, so a caller changing the result does not change
		// the script's rectangle.
		return scripted != null ? out.set(scripted) : defaultPortraitBounds(out);
	}

	/** Whether the portrait shows: the interface is on and the script does not hide it. */
	boolean isPortraitShown() {
		// The portrait is also hidden while it has no model instance.
		return this.ui.consoleUI.isVisible() && this.ui.originFrames.isPortraitScriptVisible()
				&& (this.ui.portrait.modelInstance != null);
	}

	/** Aims the portrait scene's viewport at the portrait's place on the screen. */
	void positionPortrait() {
		portraitBounds(this.portraitBounds);
		this.screenTemp.set(this.portraitBounds.x, this.portraitBounds.y);
		// Both corners are projected from interface units to screen units. Width and height are
		// the differences between the projected corners.
		this.ui.uiViewport.project(this.screenTemp);
		final float x = this.screenTemp.x;
		final float y = this.screenTemp.y;
		this.screenTemp.set(this.portraitBounds.x + this.portraitBounds.width,
				this.portraitBounds.y + this.portraitBounds.height);
		this.ui.uiViewport.project(this.screenTemp);
		final boolean shown = isPortraitShown();
		// A hidden portrait keeps its origin but gets a zero-size viewport.
		this.ui.portraitScene.camera.viewport(x, y, shown ? this.screenTemp.x - x : 0,
				shown ? this.screenTemp.y - y : 0);
	}

	/** The portrait talks for the sound that the unit answers with. */
	void portraitTalk(final UnitSound sound) {
		this.ui.portrait.talk(sound, 0);
	}

	/**
	 * A field of the unit type's caster upgrade by rank (from 1), such as its name or tip; null where
	 * the data gives none.
	 */
	String casterField(final CUnit unit, final String field, final int rank) {
		final GameObject row = this.ui.war3MapViewer.getAllObjectData().getUnits()
				.get(unit.getTypeId().asStringValue());
		// Ranks count from 1, so rank 2 with the values ["A","B"] gives "B". A rank past the list,
		// or an empty value, gives null.
		if ((row == null) || (rank < 1)) {
			return null;
		}
		final List<String> values = row.getFieldAsList(field);
		final String value = rank <= values.size() ? values.get(rank - 1) : "";
		return value.isEmpty() ? null : value;
	}

	/**
	 * Fills the panel for the selected unit: the detail of a unit or of a building, the icons of
	 * the selection, then the command card and the rally flag.
	 */
	void reloadSelectedUnitUI(final RenderUnit unit) {
		final CUnit simulationUnit = unit.getSimulationUnit();
		final CUnitType unitType = simulationUnit.getUnitType();
		// With more than one unit selected, the single-unit detail, the attack icons, the armor
		// icon and the hero panel are all hidden.
		final boolean multiple = this.ui.selectedUnits.size() > 1;
		final boolean building = simulationUnit.isBuilding();
		final String name = simulationUnit.getName();
		this.ui.simpleInfoPanelUnitDetail.setVisible(!multiple && !building);
		this.ui.simpleInfoPanelBuildingDetail.setVisible(!multiple && building);
		this.ui.simpleInfoPanelItemDetail.setVisible(false);
		this.ui.simpleInfoPanelDestructableDetail.setVisible(false);
		this.ui.rootFrame.setText(this.ui.simpleNameValue, name);
		this.ui.rootFrame.setText(this.ui.simpleBuildingNameValue, name);
		// Shows the decorated "LEVEL" text and the level only for a hero that has hero data;
		// otherwise the text is empty.
		this.ui.rootFrame.setText(this.ui.simpleClassValue, simulationUnit.isHero() && (simulationUnit.getHeroData() != null)
				? String.format(Locale.ROOT, decorated("LEVEL") + " %d", simulationUnit.getHeroData().getHeroLevel())
				: "");
		this.ui.simpleHeroLevelBar.setVisible(!multiple && simulationUnit.isHero());
		lifeChanged();
		manaChanged();

		final List<CUnitAttack> attacks = simulationUnit.getCurrentAttacks();
		// Only the first two attacks are shown, and none for a building or a multiple selection.
		showAttack(this.ui.attack1Icon, !multiple && !building && (attacks.size() > 0) ? attacks.get(0) : null);
		showAttack(this.ui.attack2Icon, !multiple && !building && (attacks.size() > 1) ? attacks.get(1) : null);
		this.ui.armorIcon.setVisible(!multiple);
		// Context 2 is the armor value; showAttack uses contexts 0 and 1 for the two attacks.
		final StringFrame armorValue = (StringFrame) this.ui.rootFrame.getFrameByName("InfoPanelIconValue", 2);
		if (armorValue != null) {
			this.ui.rootFrame.setText(armorValue, defenseText(this.ui.rootFrame, simulationUnit));
		}
		this.ui.heroInfoPanel.setVisible(!multiple && simulationUnit.isHero());
		this.ui.foodIcon.setVisible(false);
		this.ui.rankIcon.setVisible(false);

		// a building's progress on what it makes
		final boolean producing = building && simulationUnit.isBuildQueueActive();
		this.ui.simpleBuildingBuildTimeIndicator.setVisible(!multiple && producing);
		this.ui.rootFrame.setText(this.ui.simpleBuildingBuildingActionLabel,
				producing ? decorated("TRAINING") : "");
		// Progress is the time elapsed over the first queued item's time, capped at 1: 12 of 30
		// gives 0.4. A time of zero or less shows 0 instead of dividing.
		if (producing && (this.ui.simpleBuildingBuildTimeIndicator instanceof SimpleStatusBarFrame)) {
			final float buildTime = simulationUnit.getBuildQueueItemTime(this.ui.war3MapViewer.simulation, 0);
			((SimpleStatusBarFrame) this.ui.simpleBuildingBuildTimeIndicator).setValue(buildTime <= 0 ? 0
					: Math.min(1, simulationUnit.getBuildQueueTimeElapsed() / buildTime));
		}
		this.ui.simpleBuildTimeIndicator.setVisible(false);
		this.ui.rootFrame.setText(this.ui.simpleBuildingActionLabel, "");
		this.ui.selectWorkerInsideFrame.setVisible(false);
		// The cover shows exactly when the unit has no inventory, and the bar exactly when it has
		// one.
		this.ui.inventoryCover.setVisible(simulationUnit.getInventoryData() == null);
		this.ui.inventoryBarFrame.setVisible(simulationUnit.getInventoryData() != null);

		for (int i = 0; i < this.ui.selectedUnitFrames.length; i++) {
			final MultiSelectionIcon icon = this.ui.selectedUnitFrames[i];
			// Icons fill only for a multiple selection, one per selected unit, up to the number of
			// frames. The highlight marks members that group with the primary unit.
			final RenderUnit member = multiple && (i < this.ui.selectedUnits.size()) ? this.ui.selectedUnits.get(i)
					: null;
			icon.setVisible(member != null);
			this.ui.selectedUnitHighlightBackdrop[i].setVisible((member != null) && member.groupsWith(unit));
			if (member != null) {
				final IconUI iconUI = this.ui.war3MapViewer
						.getAbilityDataUI().getUnitUI(member.getSimulationUnit().getTypeId());
				icon.setTexture(iconUI == null ? null : iconUI.getIcon());
				icon.setLifeRatioRemaining(
						member.getSimulationUnit().getLife() / member.getSimulationUnit().getMaximumLife());
				// The mana ratio is set only when the maximum is above zero, which avoids dividing
				// by zero for units without mana.
				final boolean hasMana = member.getSimulationUnit().getMaximumMana() > 0;
				icon.setManaBarVisible(hasMana);
				if (hasMana) {
					icon.setManaRatioRemaining(
							member.getSimulationUnit().getMana() / member.getSimulationUnit().getMaximumMana());
				}
			}
		}
		// Runs after the panel is filled: card, rally flag, then the portrait's place.
		this.ui.commands.clearAndRepopulateCommandCard();
		this.ui.commands.repositionWaypointFlags(unit);
		positionPortrait();
	}

	private void showAttack(final UIFrame icon, final CUnitAttack attack) {
		icon.setVisible(attack != null);
		if (attack != null) {
			// The context follows which icon is passed, so the first attack writes value 0 and the
			// second value 1.
			final int context = icon == this.ui.attack1Icon ? 0 : 1;
			final StringFrame value = (StringFrame) this.ui.rootFrame.getFrameByName("InfoPanelIconValue", context);
			if (value != null) {
				this.ui.rootFrame.setText(value, damageText(attack));
			}
		}
	}

	/** A weapon's damage, least to most: its base plus one to all the sides of its dice, and its bonus. */
	static String damageText(final CUnitAttack attack) {
		final int bonus = attack.getPrimaryAttributePermanentDamageBonus() + attack.getTemporaryDamageBonus();
		// With base 10, 2 dice of 6 sides and bonus 3: least is 10+2+3=15 and most is 10+12+3=25,
		// giving "15 - 25".
		final int least = attack.getDamageBase() + attack.getDamageDice() + bonus;
		final int most = attack.getDamageBase() + (attack.getDamageDice() * attack.getDamageSidesPerDie()) + bonus;
		return least + " - " + most;
	}

	/** The unit's armor, with the part its buffs give in green (or red, where they take it). */
	static String defenseText(final GameUI gameUI, final CUnit unit) {
		final float bonus = unit.getTotalTemporaryDefenseBonus();
		final int base = Math.round(unit.getDefense());
		if (bonus == 0) {
			return Integer.toString(base);
		}
		// With defense 4.6 and bonus 2.4 the text is "5 |cff00ff00+2|r". A negative bonus gets no
		// "+", so its own minus sign shows after the red code.
		return base + (bonus > 0 ? " |cff00ff00+" : " |cffff0000") + Math.round(bonus) + "|r";
	}

	/** The life under the portrait, "life / maximum". */
	void lifeChanged() {
		final RenderUnit unit = this.ui.selectedUnit;
		if (unit == null) {
			return;
		}
		final CUnit simulationUnit = unit.getSimulationUnit();
		// Both values are rounded to whole numbers.
		this.ui.rootFrame.setText(this.ui.unitLifeText,
				Math.round(simulationUnit.getLife()) + " / " + Math.round(simulationUnit.getMaximumLife()));
	}

	/** The mana under the portrait, "mana / maximum", empty for a unit without mana. */
	void manaChanged() {
		final RenderUnit unit = this.ui.selectedUnit;
		if (unit == null) {
			return;
		}
		final CUnit simulationUnit = unit.getSimulationUnit();
		this.ui.rootFrame.setText(this.ui.unitManaText, simulationUnit.getMaximumMana() > 0
				? Math.round(simulationUnit.getMana()) + " / " + Math.round(simulationUnit.getMaximumMana())
				: "");
	}

	/** A unit that the local player can no longer see leaves the selection. */
	void hideStateChanged() {
		final RenderUnit unit = this.ui.selectedUnit;
		// Deselects only when the unit view accepts the selected unit and reports it hidden from
		// the local player; selectUnit(null) ends the selection.
		if ((unit != null) && this.ui.unitView.unit(unit) && this.ui.unitView.isHiddenFromLocal()) {
			this.ui.input.selectUnit(null);
		}
	}

	private String decorated(final String key) {
		// Looks up the key in the root frame's templates, as used for the level and training
		// labels.
		return this.ui.rootFrame.getTemplates().getDecoratedString(key);
	}
}
