/*
 * Checks that campaign caches keep integers, reals, strings, booleans and whole heroes across a
 * save to the profile. It also checks that a stored hero comes back in a new game with its level,
 * stats and items, and that a cached value sent as sync chunks is stored only once they arrive in
 * order. Before each test the file handle is swapped for a headless one, the storage root points
 * at a temporary folder and loaded caches are dropped; after it, all three are undone, so no test
 * sees another's files or caches.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.normerel.zalsalix.launcher.StorageRoot;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.inventory.CAbilityInventory;

public class CampaignStoresTest {
	private static final War3ID HERO = War3ID.fromString("Hpal");
	private static final War3ID POTION = War3ID.fromString("phea");
	private static final War3ID HELM = War3ID.fromString("helm");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Files files;

	@Before
	public void profileInTemporaryFolder() {
		// The current Gdx.files is kept so restore can put it back.
		this.files = Gdx.files;
		Gdx.files = new HeadlessFiles();
		StorageRoot.set(this.folder.getRoot());
		// Loaded caches are dropped so that none left by an earlier test are reused here.
		CGameCache.forgetLoaded();
	}

	@After
	public void restore() {
		CGameCache.forgetLoaded();
		StorageRoot.set(null);
		Gdx.files = this.files;
	}

	/** A game whose helm is worn on the slot named. */
	private static CSimulation game(final String helmSlot) {
		final DataTable units = new DataTable(null);
		// Strength 20 grows 2.5 a level, so it is 25 at level 3; each point adds StrHitPointBonus
		// 25 life.
		row(units, "Hpal", "HP", "100", "manaN", "0", "STR", "20", "AGI", "10", "INT", "15", "STRplus", "2.5",
				"AGIplus", "1", "INTplus", "2", "abilList", "AInv");
		final DataTable abilities = new DataTable(null);
		row(abilities, "AInv", "code", "AInv", "DataA1", "6");
		final DataTable items = new DataTable(null);
		row(items, "phea", "HP", "75", "uses", "1");
		// The helm's slot is a parameter, so one game can store it on a slot that another game's
		// helm no longer fits.
		row(items, "helm", "HP", "75", "equipmentType", helmSlot);
		final DataTable misc = new DataTable(null);
		// Levels need 200 experience, and the formula fields make level 3 need 500, as the restore
		// test checks.
		final Element constants = row(misc, "Misc", "MaxHeroLevel", "10", "NeedHeroXP", "200",
				"NeedHeroXPFormulaA", "1", "NeedHeroXPFormulaB", "100", "NeedHeroXPFormulaC", "0", "StrHitPointBonus",
				"25", "IntManaBonus", "15");
		return new CSimulation(units, abilities, items, constants);
	}

	private static Element row(final DataTable table, final String id, final String... fields) {
		final Element element = new Element(id, table);
		for (int i = 0; i < fields.length; i += 2) {
			element.setField(fields[i], fields[i + 1]);
		}
		table.put(id, element);
		return element;
	}

	private static CStoredUnit storedHero(final CSimulation game) {
		final CUnit hero = game.createUnitSimple(HERO, 0, 64, -32, 270);
		// 600 experience is past the 500 needed, so the hero is at level 3.
		hero.getHeroData().setXpQuiet(game, hero, 600);
		final CAbilityInventory inventory = hero.getInventoryData();
		final CItem potion = game.createItem(POTION, 0, 0);
		// Three charges are set before giving, so the restore must keep them.
		potion.setCharges(3);
		// The potion goes into slot 2, and giveItem reports 2.
		assertEquals(2, inventory.giveItem(game, hero, potion, 2, false));
		// The helm goes into loadout slot 0, not a normal slot.
		assertTrue(inventory.equipItem(game, hero, game.createItem(HELM, 0, 0), 0));
		// The snapshot is taken after the items are in place.
		return new CStoredUnit(hero);
	}

	@Test
	public void valuesAndHeroSurviveSavingToTheProfile() {
		final CGameCache cache = new CGameCache("Campaign.w3v");
		cache.storeInteger("Chapter1", "Gold", 750);
		cache.storeReal("Chapter1", "Time", 12.5f);
		cache.storeString("Chapter1", "Name", "Uther");
		cache.storeBoolean("Chapter1", "Won", true);
		cache.storeUnit("Chapter1", "Hero", storedHero(game("HEAD")));
		// save returns true once the cache has been written.
		assertTrue(cache.save());

		// Loaded caches are forgotten before opening one again, so the values below must come back
		// from what save wrote to the profile.
		CGameCache.forgetLoaded();
		// The file, category and key names differ in case from the stored ones and still match.
		final CGameCache reloaded = new CGameCache("campaign.w3v");
		assertEquals(Integer.valueOf(750), reloaded.getInteger("chapter1", "gold"));
		assertEquals(12.5f, reloaded.getReal("Chapter1", "Time"), 0);
		assertEquals("Uther", reloaded.getString("Chapter1", "Name"));
		assertEquals(Boolean.TRUE, reloaded.getBoolean("Chapter1", "Won"));

		final CSimulation fresh = game("HEAD");
		// The stored hero is rebuilt in a new game with the same setup.
		final CUnit hero = reloaded.getUnit("Chapter1", "Hero").restore(fresh, 1, 0, 0, 0);
		assertEquals(HERO, hero.getTypeId());
		assertEquals(600, hero.getHeroData().getXp());
		// 200 and 500 experience give levels 2 and 3; strength 20 + 2.5 a level is 25.
		assertEquals(3, hero.getHeroData().getHeroLevel());
		assertEquals(25, hero.getHeroData().getStrength().getBase());
		// 100 + 25 strength × 25 = 725 maximum life, and the hero comes back with full life.
		assertEquals(100 + (25 * 25), hero.getMaximumLife());
		assertEquals(hero.getMaximumLife(), hero.getLife(), 0);
		final CAbilityInventory inventory = hero.getInventoryData();
		assertEquals(POTION, inventory.getItemInSlot(2).getTypeId());
		assertEquals(3, inventory.getItemInSlot(2).getCharges());
		assertEquals(HELM, inventory.getItemInLoadoutSlot(0).getTypeId());
		// Slot 0 was empty when stored and stays empty.
		assertNull(inventory.getItemInSlot(0));
		// Two items, the potion and the helm, were created in the new game.
		assertEquals(2, fresh.getItems().size());
	}

	@Test
	public void itemThatCannotBeWornAnyMoreIsRemoved() {
		// The helm was worn on the head; in the next game it is worn on the feet.
		final CStoredUnit stored = storedHero(game("HEAD"));
		final CSimulation next = game("BOOTS");
		// The helm no longer fits loadout slot 0, so it is not kept.
		final CUnit hero = stored.restore(next, 0, 0, 0, 0);
		assertNull(hero.getInventoryData().getItemInLoadoutSlot(0));
		// Only the potion exists in the new game; it sits in slot 2 and still has its inventory
		// set.
		assertEquals(1, next.getItems().size());
		assertSame(hero.getInventoryData().getItemInSlot(2), next.getItems().get(0));
		assertFalse(next.getItems().get(0).getContainedInventory() == null);
	}

	@Test
	public void cacheValueCrossesTheSyncWireInOrderOnly() {
		// A string of 500 'x' characters, long enough to need two chunks.
		final String text = new String(new char[500]).replace('\0', 'x');
		// It is stored without saving; a second CGameCache of the same name sees it while loaded
		// caches are kept.
		new CGameCache("Sync.w3v").storeString("Mission", "Text", text);
		final List<String> chunks = CGameCacheSync.string(new CGameCache("Sync.w3v"), "Mission", "Text");
		assertEquals(2, chunks.size());
		// Caches are dropped, so the only way for the string to come back is through the receiver.
		CGameCache.forgetLoaded();
		final CGameCacheSync.Receiver receiver = new CGameCacheSync.Receiver();
		// The second chunk arrives first and then the first, and out of order nothing is stored.
		receiver.accept(chunks.get(1));
		receiver.accept(chunks.get(0));
		assertNull(new CGameCache("sync.w3v").getString("Mission", "Text"));
		// Sending the second chunk again after the first completes the value.
		receiver.accept(chunks.get(1));
		assertEquals(text, new CGameCache("sync.w3v").getString("Mission", "Text"));
	}
}
