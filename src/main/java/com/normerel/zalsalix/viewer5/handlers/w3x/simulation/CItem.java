/*
 * Holds one item's changeable state, seeded from its CItemType in the constructor and changed
 * afterwards through setters; life and position belong to CWidget. An item lies on the ground
 * while containedInventory is null and is held otherwise, with containedUnit naming the holder.
 * Both are set by callers and must change together, since forceDropIfHeld reads them as a pair.
 * The ability list, flags, charges and look start as copies of the type's values, so each item can
 * diverge from its type without changing it.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.ArrayList;
import java.util.List;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.inventory.CAbilityInventory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CDamageFlags;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.item.CEquipmentType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.item.CItemTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;

/**
 * An item: on the ground, or held in a unit's inventory.
 */
public class CItem extends CWidget {
	private String descriptionOverride;
	private final War3ID typeId;
	private final CItemType itemType;
	/**
	 * Starts at the type's number of charges; setCharges stores any value without a bound.
	 */
	private int charges;
	private CAbilityInventory containedInventory;
	/** The unit whose inventory holds the item; null on the ground. */
	private CUnit containedUnit;
	private boolean hidden;
	/** Set when the simulation takes the item out of the game for good. */
	boolean removed;
	/** The player the item belongs to when no unit holds it; -1 for none (neutral). */
	private int playerIndex = -1;
	/**
	 * Per-item copies of the type's flags, so a setter changes this item alone. invulnerable has
	 * no type value and starts false for every item.
	 */
	private boolean dropOnDeath;
	private boolean droppable;
	private boolean pawnable;
	private boolean invulnerable;
	/** The item type that the item drops when it is destroyed; NONE for none. */
	private War3ID dropId = War3ID.NONE;
	/** The name that the script gave the item, or null for its type's. */
	private String nameOverride;
	private int userData;
	/** The player colour that the script tinted the item with, or -1 for none. */
	private int scriptColor = -1;
	private boolean useAutomaticallyWhenAcquired;
	private boolean perishable;
	private boolean includeAsRandomChoice;
	private boolean activelyUsed;
	/** The scale and tint of the item's model (red, green, blue, alpha from 0 to 255): its type's, or its skin's. */
	private float modelScale;
	private final int[] tint = new int[4];
	/** The item type whose look the item shows. */
	private War3ID skinId;
	/** The abilities that the item gives its holder: its type's, and those the script added. */
	private final List<War3ID> abilityIds;
	/** The item's abilities made while it lies on the ground, or null until asked for. */
	private List<CAbility> groundAbilities;

	public CItem(final War3ID typeId, final float x, final float y, final CItemType itemType) {
		// The widget's starting life is the type's maximum life.
		super(x, y, itemType.getMaxLife());
		this.typeId = typeId;
		this.itemType = itemType;
		this.charges = itemType.getNumberOfCharges();
		this.dropOnDeath = itemType.isDropOnDeath();
		this.droppable = itemType.isDroppable();
		this.pawnable = itemType.isPawnable();
		this.useAutomaticallyWhenAcquired = itemType.isUseAutomaticallyWhenAcquired();
		this.perishable = itemType.isPerishable();
		this.includeAsRandomChoice = itemType.isIncludeAsRandomChoice();
		this.activelyUsed = itemType.isActivelyUsed();
		// The item first shows its own type's look. setSkinId later changes only this id; scale
		// and tint change only through setSkinLook or their own setters.
		this.skinId = typeId;
		setSkinLook(itemType);
		this.abilityIds = new ArrayList<>(itemType.getAbilityList());
	}

	/** An invulnerable item takes no damage. */
	@Override
	public float damage(final CSimulation simulation, final CUnit source, final CDamageFlags flags,
			final CAttackType attackType, final CDamageType damageType, final String weaponSoundType,
			final float damage) {
		// Otherwise CWidget's handling applies, and its returned amount is passed on unchanged.
		return this.invulnerable ? 0 : super.damage(simulation, source, flags, attackType, damageType,
				weaponSoundType, damage);
	}

	@Override
	public <T> T visit(final AbilityTargetVisitor<T> visitor) {
		// Double dispatch: Java picks the accept overload that best matches CItem, so callers need
		// no instanceof checks.
		return visitor.accept(this);
	}

	public War3ID getTypeId() {
		return this.typeId;
	}

	public CItemType getItemType() {
		return this.itemType;
	}

	/** Whether the simulation has taken the item out of the game for good. */
	public boolean isRemoved() {
		return this.removed;
	}

	public int getPlayerIndex() {
		return this.playerIndex;
	}

	public void setPlayerIndex(final int playerIndex) {
		this.playerIndex = playerIndex;
	}

	public int getCharges() {
		return this.charges;
	}

	public void setCharges(final int charges) {
		this.charges = charges;
	}

	public CEquipmentType getEquipmentType() {
		return this.itemType.getEquipmentType();
	}

	/**
	 * The inventory that holds the item, in a bag slot or a loadout slot; null on the ground.
	 */
	public CAbilityInventory getContainedInventory() {
		return this.containedInventory;
	}

	public void setContainedInventory(final CAbilityInventory containedInventory) {
		this.containedInventory = containedInventory;
	}

	public CUnit getContainedUnit() {
		return this.containedUnit;
	}

	public void setContainedUnit(final CUnit containedUnit) {
		this.containedUnit = containedUnit;
	}

	/** Whether a script hid the item on the map. */
	public boolean isHidden() {
		return this.hidden;
	}

	public void setHidden(final boolean hidden) {
		this.hidden = hidden;
	}

	/** A held item is dropped where its holder stands. */
	public void forceDropIfHeld(final CSimulation game) {
		// Does nothing for an item on the ground. When the item is held, containedUnit must be set
		// as well, or holder.getX() throws NullPointerException. The drop point is the holder's
		// current position.
		if (this.containedInventory != null) {
			final CUnit holder = this.containedUnit;
			this.containedInventory.dropItem(game, holder, this, holder.getX(), holder.getY(), false);
		}
	}

	public boolean isDropOnDeath() {
		return this.dropOnDeath;
	}

	public void setDropOnDeath(final boolean dropOnDeath) {
		this.dropOnDeath = dropOnDeath;
	}

	public boolean isDroppable() {
		return this.droppable;
	}

	public void setDroppable(final boolean droppable) {
		this.droppable = droppable;
	}

	public boolean isPawnable() {
		return this.pawnable;
	}

	public void setPawnable(final boolean pawnable) {
		this.pawnable = pawnable;
	}

	public boolean isInvulnerable() {
		return this.invulnerable;
	}

	public void setInvulernable(final boolean invulnerable) {
		this.invulnerable = invulnerable;
	}

	public boolean isUseAutomaticallyWhenAcquired() {
		return this.useAutomaticallyWhenAcquired;
	}

	public void setUseAutomaticallyWhenAcquired(final boolean useAutomaticallyWhenAcquired) {
		this.useAutomaticallyWhenAcquired = useAutomaticallyWhenAcquired;
	}

	public boolean isPerishable() {
		return this.perishable;
	}

	public void setPerishable(final boolean perishable) {
		this.perishable = perishable;
	}

	public boolean isIncludeAsRandomChoice() {
		return this.includeAsRandomChoice;
	}

	public void setIncludeAsRandomChoice(final boolean includeAsRandomChoice) {
		this.includeAsRandomChoice = includeAsRandomChoice;
	}

	public boolean isActivelyUsed() {
		return this.activelyUsed;
	}

	public void setActivelyUsed(final boolean activelyUsed) {
		this.activelyUsed = activelyUsed;
	}

	public float getModelScale() {
		return this.modelScale;
	}

	public void setModelScale(final float modelScale) {
		this.modelScale = modelScale;
	}

	/** The channel of the tint (0 red, 1 green, 2 blue, 3 alpha), from 0 to 255. */
	public int getTint(final int channel) {
		// A channel outside 0 to 3 throws ArrayIndexOutOfBoundsException.
		return this.tint[channel];
	}

	public void setTint(final int channel, final int value) {
		// Clamps to 0..255, so 300 is stored as 255 and -4 as 0.
		this.tint[channel] = Math.max(0, Math.min(255, value));
	}

	public War3ID getSkinId() {
		return this.skinId;
	}

	public void setSkinId(final War3ID skinId) {
		this.skinId = skinId;
	}

	/** The item takes the look of the type: its model's scale and tint. */
	public void setSkinLook(final CItemType skin) {
		this.modelScale = skin.getModelScale();
		// Copies the values one by one into the item's own array rather than sharing the type's
		// array, so a later setTint leaves the type unchanged.
		for (int channel = 0; channel < this.tint.length; channel++) {
			this.tint[channel] = skin.getTint(channel);
		}
	}

	public War3ID getDropId() {
		return this.dropId;
	}

	public void setDropId(final War3ID dropId) {
		this.dropId = dropId;
	}

	/** The description that the script gave the item, in place of its type's; null for none. */
	public String getDescriptionOverride() {
		return this.descriptionOverride;
	}

	public void setDescriptionOverride(final String descriptionOverride) {
		this.descriptionOverride = descriptionOverride;
	}

	public String getNameOverride() {
		return this.nameOverride;
	}

	public void setNameOverride(final String nameOverride) {
		this.nameOverride = nameOverride;
	}

	public int getUserData() {
		return this.userData;
	}

	public void setUserData(final int userData) {
		this.userData = userData;
	}

	public int getScriptColor() {
		return this.scriptColor;
	}

	public void setScriptColor(final int scriptColor) {
		this.scriptColor = scriptColor;
	}

	public List<War3ID> getAbilityIds() {
		return this.abilityIds;
	}

	/** Adds an ability that the item gives; false when it gives that ability already. */
	public boolean addAbilityId(final War3ID abilityId) {
		// The contains check keeps each id at most once when added through this method. The
		// constructor copies the type's list as it is, so any duplicates already there remain.
		if (this.abilityIds.contains(abilityId)) {
			return false;
		}
		this.abilityIds.add(abilityId);
		return true;
	}

	/** Takes away an ability that the item gives; false when it gives none of that id. */
	public boolean removeAbilityId(final War3ID abilityId) {
		// List.remove(Object) compares with equals and removes only the first match.
		return this.abilityIds.remove(abilityId);
	}

	public List<CAbility> getGroundAbilities() {
		return this.groundAbilities;
	}

	public void setGroundAbilities(final List<CAbility> groundAbilities) {
		this.groundAbilities = groundAbilities;
	}

	public CItemTag getItemTag() {
		return this.itemType.getItemTag();
	}

	/** Puts the item on the ground at the point. */
	public void setPointAndCheckUnstuck(final float x, final float y, final CSimulation game) {
		// Writes CWidget's x and y fields directly; nothing else about the item changes.
		this.x = x;
		this.y = y;
	}
}
