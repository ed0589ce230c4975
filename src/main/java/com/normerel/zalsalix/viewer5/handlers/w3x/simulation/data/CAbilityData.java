/*
 * Maps each row of the ability table, by alias, to a CAbilityType built from the definition
 * registered for the row's code field, and caches the type per alias. The constructor registers
 * every built-in code to a constructor wrapped in CAbilityTypeDefinitionSpellBase. It then adds
 * ability-builder definitions only for codes not already taken. Separately, order strings that
 * rows name but the game has no id for are numbered, and three maps are built together on first
 * use. getOrderId, getOrderString, isCustomOrderId and isCustomOrderOf each trigger that build and
 * then read the maps.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.units.ObjectData;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.blight.CAbilityBlight;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityHumanBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityHumanRepair;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityNagaBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityNeutralBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityNightElfBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityOrcBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityRepair;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityUndeadBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.cargohold.CAbilityCargoHold;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.cargohold.CAbilityLoad;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.channel.CAbilityChannel;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.channel.CAbilityChannelPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.channel.CAbilityChannelUnitOrPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.channel.CAbilityChannelUnitTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.channel.ChannelSpell;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityAcolyteHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityReturnResources;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityWispHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.item.shop.CAbilitySellItems;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.item.shop.CAbilitySellUnits;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.mine.CAbilityGoldMine;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.mine.CAbilityOverlayedMine;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.neutral.CAbilityWayGate;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.nightelf.root.CAbilityRoot;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.queue.CAbilityQueue;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.queue.CAbilityReviveHero;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpell;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.human.archmage.CAbilityMassTeleport;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.human.bloodmage.CAbilitySiphonMana;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.human.mountainking.CAbilityThunderBolt;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.alchemist.CAbilityHealingSpray;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.archimonde.CAbilityFingerOfDeath;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.beastmaster.CAbilityStampede;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.creeps.CAbilityDeathDamage;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.creeps.CAbilityHurlBoulder;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.creeps.CAbilityPermanentImmolation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.sappers.CAbilityMine;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.seawitch.CAbilityForkedLightning;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.seawitch.CAbilityMonsoon;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.nightelf.demonhunter.CAbilityImmolation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.nightelf.moonpriestess.CAbilityStarfall;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.nightelf.units.CAbilityCyclone;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.nightelf.units.CAbilityDecouple;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.nightelf.units.CAbilityHardenedSkin;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.nightelf.units.CAbilityShadowmeld;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.nightelf.units.CAbilityTaunt;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.nightelf.units.CAbilityUltravision;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.nightelf.units.CAbilityWarClub;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.nightelf.warden.CAbilityBlink;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.nightelf.warden.CAbilityFanOfKnives;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.orc.blademaster.CAbilityMirrorImage;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.orc.shadowhunter.CAbilityBigBadVoodoo;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.orc.units.CAbilityAncestralSpirit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.orc.units.CAbilityDevour;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.orc.units.CAbilityDevourCargo;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.undead.dreadlord.CAbilityCarrionSwarmDummy;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.undead.units.CAbilityPossession;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.undead.units.CAbilityUnsummon;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.CAbilityType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.CAbilityTypeDefinition;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.definitions.impl.CAbilityTypeDefinitionSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.parser.AbilityBuilderParserUtil;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.types.definitions.CAbilityTypeDefinitionAbilityBuilder;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CTargetType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.OrderIdUtils;

/**
 * The ability types of a game: each row of the ability table names a built-in code, and the
 * definition registered for that code makes the row's type, once, when it is first asked for.
 */
public class CAbilityData {
	/**
	 * The ability table, keyed by alias string; it is only read here.
	 */
	private final ObjectData abilityData;
	/**
	 * register uses put, so a later registration of the same code replaces an earlier one, while
	 * the ability-builder loop uses putIfAbsent, so built-in codes keep their definitions.
	 */
	private final Map<War3ID, CAbilityTypeDefinition> codeToAbilityTypeDefinition = new HashMap<>();
	/**
	 * Only successful lookups are cached; an alias with no row or no registered code is looked up
	 * again on every call.
	 */
	private final Map<War3ID, CAbilityType<?>> aliasToAbilityType = new HashMap<>();
	/**
	 * The order ids given to the order strings that ability rows name and the game does not know
	 * (custom orders), from {@link #CUSTOM_ORDER_BASE} on, and the strings of each row's orders;
	 * null until first asked for.
	 */
	private Map<String, Integer> customOrderIds;
	private Map<Integer, String> customOrderStrings;
	/**
	 * Each row's custom order strings in field iteration order, duplicates kept; a row with none
	 * still gets an empty list.
	 */
	private Map<War3ID, List<String>> aliasToOrderStrings;
	/** The first order id of custom orders, past the ids that the game gives its orders. */
	private static final int CUSTOM_ORDER_BASE = 0x0E0000;

	public CAbilityData(final ObjectData abilityData) {
		this.abilityData = abilityData;
		// Registration runs in the constructor, so every code is in the map before getAbilityType
		// can first be called.
		registerCodes();
	}

	private void registerCodes() {
		register("Adec", CAbilityDecouple::new);
		// Constructors written as lambdas pass their fixed code as a War3ID along with the alias,
		// while method references receive only the handle id and the alias.
		register("Assk", (handleId, alias) -> new CAbilityHardenedSkin(handleId, War3ID.fromString("Assk"), alias));
		register("Ault", (handleId, alias) -> new CAbilityUltravision(handleId, War3ID.fromString("Ault"), alias));
		register("Ahar", (handleId, alias) -> new CAbilityHarvest(handleId, War3ID.fromString("Ahar"), alias));
		register("Artn", (handleId, alias) -> new CAbilityReturnResources(handleId, War3ID.fromString("Artn"), alias));
		register("Awha", (handleId, alias) -> new CAbilityWispHarvest(handleId, War3ID.fromString("Awha"), alias));
		register("Aaha", (handleId, alias) -> new CAbilityAcolyteHarvest(handleId, War3ID.fromString("Aaha"), alias));
		register("Agld", (handleId, alias) -> new CAbilityGoldMine(handleId, War3ID.fromString("Agld"), alias));
		register("Abgm", (handleId, alias) -> new CAbilityOverlayedMine(handleId, War3ID.fromString("Abgm"), alias));
		// Abgm and Aegm share one class and differ only in the code passed in.
		register("Aegm", (handleId, alias) -> new CAbilityOverlayedMine(handleId, War3ID.fromString("Aegm"), alias));
		register("Abgl", CAbilityBlight::new);
		// Abgl and Abgs both map to CAbilityBlight's two-argument constructor, so neither passes
		// its code.
		register("Abgs", CAbilityBlight::new);
		register("AHbu", (handleId, alias) -> new CAbilityHumanBuild(handleId, War3ID.fromString("AHbu"), alias));
		register("AObu", (handleId, alias) -> new CAbilityOrcBuild(handleId, War3ID.fromString("AObu"), alias));
		register("AEbu", (handleId, alias) -> new CAbilityNightElfBuild(handleId, War3ID.fromString("AEbu"), alias));
		register("AUbu", (handleId, alias) -> new CAbilityUndeadBuild(handleId, War3ID.fromString("AUbu"), alias));
		register("AGbu", (handleId, alias) -> new CAbilityNagaBuild(handleId, War3ID.fromString("AGbu"), alias));
		register("ANbu", (handleId, alias) -> new CAbilityNeutralBuild(handleId, War3ID.fromString("ANbu"), alias));
		register("Ahrp", (handleId, alias) -> new CAbilityHumanRepair(handleId, War3ID.fromString("Ahrp"), alias));
		register("Arep", (handleId, alias) -> new CAbilityRepair(handleId, War3ID.fromString("Arep"), alias));
		register("AOvd", CAbilityBigBadVoodoo::new);
		register("Atau", CAbilityTaunt::new);
		register("AEfk", CAbilityFanOfKnives::new);
		register("ANfd", CAbilityFingerOfDeath::new);
		register("Aast", CAbilityAncestralSpirit::new);
		register("ANst", CAbilityStampede::new);
		register("Acyc", CAbilityCyclone::new);
		register("Amin", CAbilityMine::new);
		register("AEsf", CAbilityStarfall::new);
		register("ANmo", CAbilityMonsoon::new);
		register("AHdr", CAbilitySiphonMana::new);
		register("ANfl", CAbilityForkedLightning::new);
		register("AHtb", CAbilityThunderBolt::new);
		register("ACtb", CAbilityHurlBoulder::new);
		register("Auns", CAbilityUnsummon::new);
		// A bound reference, because createChannel reads the row through this instance's table.
		register("ANcl", this::createChannel);
		register("Ashm", CAbilityShadowmeld::new);
		register("Aque", (handleId, alias) -> new CAbilityQueue(handleId, War3ID.fromString("Aque"), alias));
		register("Arev", (handleId, alias) -> new CAbilityReviveHero(handleId, War3ID.fromString("Arev"), alias));
		register("Awrp", (handleId, alias) -> new CAbilityWayGate(handleId, War3ID.fromString("Awrp"), alias));
		register("Aro1", (handleId, alias) -> new CAbilityRoot(handleId, War3ID.fromString("Aro1"), alias));
		// Aro1 and Aro2 share CAbilityRoot and differ only in the code passed in.
		register("Aro2", (handleId, alias) -> new CAbilityRoot(handleId, War3ID.fromString("Aro2"), alias));
		register("AEbl", CAbilityBlink::new);
		register("AHmt", CAbilityMassTeleport::new);
		register("Asid", CAbilitySellItems::new);
		register("Asud", CAbilitySellUnits::new);
		register("AOmi", CAbilityMirrorImage::new);
		register("Adev", CAbilityDevour::new);
		register("Advc", CAbilityDevourCargo::new);
		register("Agra", CAbilityWarClub::new);
		register("AEim", CAbilityImmolation::new);
		register("ANhs", CAbilityHealingSpray::new);
		// A transport's cargo hold (the burrow's has a code of its own), which also takes the unload-all
		// order, and its load order.
		register("Achd", CAbilityData::createCargoHold);
		register("Abun", CAbilityData::createCargoHold);
		register("Aloa", (handleId, alias) -> new CAbilityLoad(handleId, War3ID.fromString("Aloa"), alias));
		register("AUcs", (handleId, alias) -> new CAbilityCarrionSwarmDummy(handleId, War3ID.fromString("AUcs"), alias));
		register("Amnx", CAbilityDeathDamage::new);
		register("ANpi", CAbilityPermanentImmolation::new);
		register("Apos", CAbilityPossession::new);
		// The codes whose behaviour the ability builder's definitions give.
		AbilityBuilderParserUtil.loadAbilityBuilderFiles(parser -> {
			for (final String id : parser.getIds()) {
				// Among the builder files, the first parser to name an id keeps it; each id gets
				// its own definition object, and all the ids of one parser share that parser.
				this.codeToAbilityTypeDefinition.putIfAbsent(War3ID.fromString(id),
						new CAbilityTypeDefinitionAbilityBuilder(parser));
			}
		});
	}

	/** A channel takes a unit, a point, either, or no target, as its row's target type says. */
	private CAbilitySpell createChannel(final int handleId, final War3ID alias) {
		// The target type is read from the alias's own row, and any value other than the three
		// named cases gives the unit-or-point channel.
		switch (ChannelSpell.targetType(getEditorData(alias.asStringValue()))) {
		case ChannelSpell.TARGET_NONE:
			return new CAbilityChannel(handleId, alias);
		case ChannelSpell.TARGET_UNIT:
			return new CAbilityChannelUnitTarget(handleId, alias);
		case ChannelSpell.TARGET_POINT:
			return new CAbilityChannelPointTarget(handleId, alias);
		default:
			return new CAbilityChannelUnitOrPointTarget(handleId, alias);
		}
	}

	/** A hold of as many units as its row's DataA says. */
	private static CAbilitySpell createCargoHold(final int handleId, final War3ID alias) {
		// Every argument besides the handle id and the alias is fixed: War3ID.NONE, three zeros
		// and an empty set of target types, whatever the row holds.
		return new CAbilityCargoHold(handleId, alias, War3ID.NONE, 0, 0, 0, EnumSet.noneOf(CTargetType.class));
	}

	private void register(final String code, final CAbilityTypeDefinitionSpellBase.AbilityConstructor constructor) {
		// A fresh definition object is made per code, even when two codes share a constructor.
		this.codeToAbilityTypeDefinition.put(War3ID.fromString(code), new CAbilityTypeDefinitionSpellBase(constructor));
	}

	/**
	 * The order id of the order string, whatever its case: the game's order, else a custom order
	 * that an ability row names; 0 for none.
	 */
	public int getOrderId(final String orderString) {
		// The game's own orders are looked up first, so a row can never give a known order string
		// a custom id.
		final int orderId = OrderIdUtils.getOrderId(orderString);
		// A null string returns here, so the trim below is never reached with null.
		if ((orderId != 0) || (orderString == null)) {
			return orderId;
		}
		// Custom strings are stored trimmed and in lower case, so a row naming "myorder" is also
		// found by " MyOrder ".
		final Integer customOrderId = customOrderIds().get(orderString.trim().toLowerCase(Locale.US));
		return customOrderId == null ? 0 : customOrderId;
	}

	/** The order string of the order id, the game's or a custom one; null for an order without one. */
	public String getOrderString(final Integer orderId) {
		final String orderString = OrderIdUtils.getStringFromOrderId(orderId);
		if (orderString != null) {
			return orderString;
		}
		// Called only to build customOrderStrings, which is null until the first build.
		customOrderIds();
		return this.customOrderStrings.get(orderId);
	}

	/** Whether the order id is one that a custom order string of an ability row was given. */
	public boolean isCustomOrderId(final int orderId) {
		customOrderIds();
		// An id at or above CUSTOM_ORDER_BASE counts only if some string was given it: with three
		// custom strings, base + 3 gives false.
		return this.customOrderStrings.containsKey(orderId);
	}

	/** Whether the row of the alias names the custom order of the id as one of its orders. */
	public boolean isCustomOrderOf(final War3ID alias, final int orderId) {
		customOrderIds();
		final String orderString = this.customOrderStrings.get(orderId);
		// Aliases absent from the table have no list and give false, as do rows whose list does
		// not hold the string.
		final List<String> orderStrings = this.aliasToOrderStrings.get(alias);
		return (orderString != null) && (orderStrings != null) && orderStrings.contains(orderString);
	}

	/**
	 * Gives the order strings that the rows name in their order fields ("Order", "Orderon",
	 * "Orderoff", a channel's "DataF" of each level) and the game does not know ids of their own,
	 * row by row in the order of the aliases, so that every player's game numbers them alike.
	 */
	private Map<String, Integer> customOrderIds() {
		// Built once; the three maps stay as they are afterwards, so later changes to the ability
		// table are not seen here.
		if (this.customOrderIds == null) {
			this.customOrderIds = new HashMap<>();
			this.customOrderStrings = new HashMap<>();
			this.aliasToOrderStrings = new HashMap<>();
			// Aliases are walked in sorted order, not in the table's iteration order, so the ids
			// do not depend on how the table's map orders its keys.
			for (final String alias : new TreeSet<>(this.abilityData.keySet())) {
				final GameObject row = this.abilityData.get(alias);
				// A key whose row is null is skipped and gets no entry in aliasToOrderStrings.
				if (row == null) {
					continue;
				}
				final List<String> orderStrings = new ArrayList<>();
				for (final String field : row.keySet()) {
					// The three Order names match in any case, but the DataF prefix matches only
					// in that exact case; it covers each level's DataF field.
					if ("Order".equalsIgnoreCase(field) || "Orderon".equalsIgnoreCase(field)
							|| "Orderoff".equalsIgnoreCase(field) || field.startsWith("DataF")) {
						final String orderString = row.getField(field).trim().toLowerCase(Locale.US);
						// The second check is case-sensitive. A field from "Order" on is kept for
						// any row, but a DataF field, or an order field spelled in lower case such
						// as "orderon", is kept only on a row whose code is ANcl.
						if (!orderString.isEmpty() && (OrderIdUtils.getOrderId(orderString) == 0)
								&& (field.startsWith("Order") || isChannel(row))) {
							orderStrings.add(orderString);
						}
					}
				}
				// Sorting each row's strings before numbering keeps the ids independent of the
				// row's field order; a string an earlier alias already numbered keeps its first
				// id.
				for (final String orderString : new TreeSet<>(orderStrings)) {
					if (!this.customOrderIds.containsKey(orderString)) {
						// Ids are consecutive from the base: with two strings numbered so far, the
						// next one gets CUSTOM_ORDER_BASE + 2.
						final int orderId = CUSTOM_ORDER_BASE + this.customOrderIds.size();
						this.customOrderIds.put(orderString, orderId);
						this.customOrderStrings.put(orderId, orderString);
					}
				}
				// The unsorted list, duplicates included, is what isCustomOrderOf searches.
				this.aliasToOrderStrings.put(War3ID.fromString(alias), orderStrings);
			}
		}
		return this.customOrderIds;
	}

	private static boolean isChannel(final GameObject row) {
		// Reads the code field at index 0, the same field that getAbilityType converts through
		// War3ID.fromFieldValue.
		return "ANcl".equals(row.getFieldAsString("code", 0));
	}

	/**
	 * The row of the ability table with the id, or null.
	 */
	public GameObject getEditorData(final String alias) {
		return this.abilityData.get(alias);
	}

	/**
	 * The type of the row with the alias; null when the table has no such row or no definition is
	 * registered for its code.
	 */
	public CAbilityType<?> getAbilityType(final War3ID alias) {
		CAbilityType<?> abilityType = this.aliasToAbilityType.get(alias);
		if (abilityType == null) {
			final GameObject editorData = getEditorData(alias.asStringValue());
			if (editorData == null) {
				return null;
			}
			// Different aliases with the same code share one definition, but each gets its own
			// type below.
			final War3ID code = War3ID.fromFieldValue(editorData.getFieldAsString("code", 0));
			final CAbilityTypeDefinition definition = this.codeToAbilityTypeDefinition.get(code);
			if (definition == null) {
				return null;
			}
			// The type is made once from the alias and its row, so later calls return the same
			// instance even if the row changes.
			abilityType = definition.createAbilityType(alias, editorData);
			this.aliasToAbilityType.put(alias, abilityType);
		}
		return abilityType;
	}

	/**
	 * How many levels the ability has; -1 when its type is unknown.
	 */
	public int getLevelCount(final War3ID alias) {
		final CAbilityType<?> abilityType = getAbilityType(alias);
		// Example: a type with three entries of level data gives 3; -1 stays apart from a known
		// type with no levels, which gives 0.
		return abilityType == null ? -1 : abilityType.getLevelData().size();
	}

	/**
	 * A new ability of the alias at level 1; null when its type is unknown.
	 */
	public CAbility createAbility(final War3ID alias, final int handleId) {
		final CAbilityType<?> abilityType = getAbilityType(alias);
		// Each call makes a new ability, while the type behind it is the shared cached one.
		return abilityType == null ? null : abilityType.createAbility(handleId);
	}
}
