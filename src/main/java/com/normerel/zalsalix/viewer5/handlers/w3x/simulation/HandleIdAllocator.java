package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.interpreter.ast.scope.HandleIdSource;
import com.normerel.interpreter.ast.util.CAllocatedHandle;
import com.normerel.interpreter.ast.util.CHandle;
import com.normerel.zalsalix.viewer5.handlers.w3x.TextTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedAddedFields;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedTransient;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CImage;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.ScriptHandleTable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentLightning;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentUbersplat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Hands out handle ids, legacy ids and the separate id ranges for text tags,
 * lightnings, images and ubersplats, and maps the ids scripts see back to their
 * objects.
 */
public class HandleIdAllocator implements SavedAddedFields, HandleIdSource {
	public static final int UNNUMBERED = Integer.MIN_VALUE;

	/** The pools that script handles are looked up in. */
	private static final int TABLE = 0, TEXT_TAGS = 1, LIGHTNINGS = 2, IMAGES = 3, UBERSPLATS = 4;

	public static final int FIRST_HANDLE_ID = 0x100000;

	/** Reference count a handle is left with once its id has been given back. */
	private static final int GIVEN_BACK = -1073741824;

	/**
	 * How far the legacy id counter jumps past the handle ids when a save without
	 * {@code nextHandleId} is loaded.
	 */
	private static final int LEGACY_ABILITY_ID_OFFSET = 0x01000000;
	public static final int LEGACY_FIRST_ID = 3412532;
	private static final int TEXT_TAG_COUNT = 100;
	@SavedTransient
	private Consumer<Object> releaseListener;
	private int next = LEGACY_FIRST_ID;
	private int nextHandleId = FIRST_HANDLE_ID;
	private int nextEarlyId;
	private int earlyIdEnd;
	private boolean earlyIds;
	private int freeHandleIdCount;
	private int[] freeHandleIds = new int[64];

	private ScriptHandleTable scriptHandleTable;
	private Map<Long, Object> scriptHandles;

	private final List<Object> releasedHandles = new ArrayList<>();

	private final List<CAllocatedHandle> referencedHandles = new ArrayList<>();

	private int nextLightningId = 1;
	private int nextImageId;
	private int nextUbersplatId;

	private int[] freeTextTagIds = allTextTagIds();
	private int freeTextTagIdCount = TEXT_TAG_COUNT;

	private static int[] allTextTagIds() {
		int[] ids = new int[TEXT_TAG_COUNT];
		for (int i = 0; i < TEXT_TAG_COUNT; i++) {
			ids[i] = i;
		}
		return ids;
	}

	/**
	 * Objects without a usable handle id of their own, each with the id it was
	 * given the first time it was asked for.
	 */
	private final List<UntrackedHandle> untrackedHandles = new ArrayList<>();

	private final List<Integer> freeImageIds = new ArrayList<>();

	private final List<Integer> freeUbersplatIds = new ArrayList<>();

	private static final class UntrackedHandle {
		private final Object handle;
		private final int handleId;

		private UntrackedHandle(final int handleId, final Object handle) {
			this.handle = handle;
			this.handleId = handleId;
		}
	}

	public <T extends CAllocatedHandle> T assign(final T allocatedHandle) {
		// A handle that already has an id keeps it.
		if (allocatedHandle.getHandleId() == 0) {
			allocatedHandle.setHandleId(this.createHandleId());
		}
		return allocatedHandle;
	}

	public int createId() {
		return this.next++;
	}

	public int createHandleId() {
		// Order matters: ids reserved by skipHandleIds come first (only while early ids are on),
		// then the most recently freed id, then a fresh one.
		if (this.earlyIds && this.nextEarlyId < this.earlyIdEnd) {
			return this.nextEarlyId++;
		}
		if (this.freeHandleIdCount > 0) {
			return this.freeHandleIds[--this.freeHandleIdCount];
		}
		return this.nextHandleId++;
	}

	public int createImageId() {
		if (!this.freeImageIds.isEmpty()) {
			// Freed image and ubersplat ids are reused last freed first.
			return this.freeImageIds.remove(this.freeImageIds.size() - 1);
		}
		return this.nextImageId++;
	}

	/**
	 * Lightning ids start at 1 and are never reused.
	 */
	public int createLightningId() {
		return this.nextLightningId++;
	}

	/**
	 * Text tags first take ids from their own list of {@value #TEXT_TAG_COUNT};
	 * once that list is empty the id comes from the handle-id pool instead.
	 */
	public int createTextTagId() {
		// Ids from here on are at least FIRST_HANDLE_ID, so freeTextTagId sends them back to the
		// handle-id pool.
		if (this.freeTextTagIdCount == 0) {
			return this.createHandleId();
		}
		return this.freeTextTagIds[--this.freeTextTagIdCount];
	}

	public int createUbersplatId() {
		if (!this.freeUbersplatIds.isEmpty()) {
			return this.freeUbersplatIds.remove(this.freeUbersplatIds.size() - 1);
		}
		return this.nextUbersplatId++;
	}

	/**
	 * Released ids return to the pool only here, at the end of a step. A handle still referenced
	 * waits in referencedHandles and is checked again each step; a handle whose id is kept never
	 * returns it.
	 */
	public void endStep() {
		for (int i = 0; i < this.referencedHandles.size(); i++) {
			final CAllocatedHandle handle = this.referencedHandles.get(i);
			if (handle.isHandleIdKept()) {
				this.referencedHandles.remove(i);
				// Step back because the removal shifted the next entry into slot i.
				i--;
			}
			else if (handle.getReferenceCount() <= 0) {
				this.referencedHandles.remove(i);
				giveBack(handle);
				i--;
			}
		}

		if (this.releasedHandles.isEmpty()) {
			return;
		}
		for (final Object releasedHandleObject : this.releasedHandles) {
			if (releasedHandleObject instanceof Integer) {
				final Integer releasedHandle = (Integer) releasedHandleObject;
				pushFreeId(releasedHandle);
			}
			else if (releasedHandleObject instanceof CAllocatedHandle) {
				final CAllocatedHandle handle = (CAllocatedHandle) releasedHandleObject;
				if(!handle.isHandleIdKept()) {
					// FIRST have to make sure that all references were removed from this handle
					if (handle.getReferenceCount() <= 0) {
						this.giveBack(handle);
					} else {
						// there are still references somewhere else
						this.referencedHandles.add(handle);
					}
				}
			}
		}

		this.releasedHandles.clear();
	}

	private void giveBack(final CAllocatedHandle handle) {
		// The change moves the count from whatever it is to exactly GIVEN_BACK, e.g. a count of 2
		// changes by GIVEN_BACK - 2.
		handle.changeReferenceCount(GIVEN_BACK - handle.getReferenceCount());
		pushFreeId(handle.getHandleId());
	}

	public void forgetScriptHandle(final Object handle) {
		int handleId = handle instanceof CHandle ? ((CHandle) handle).getHandleId() : 0;
		if (handleId == 0 || handleId == UNNUMBERED) {
			for (int i = 0; i < this.untrackedHandles.size(); i++) {
				if (this.untrackedHandles.get(i).handle == handle) {
					handleId = this.untrackedHandles.remove(i).handleId;
					break;
				}
			}
		}
		// Removes the entry only if the id still maps to this object, so an entry made by another
		// object for the same id stays.
		if (handleId != 0 && handleId != UNNUMBERED && this.scriptHandles().get(poolOf(handle), handleId) == handle) {
			this.scriptHandles().remove(poolOf(handle), handleId);
		}
	}

	/**
	 * Ids of zero or below are ignored; the rest wait for endStep.
	 */
	public void freeHandleId(final int id) {
		if (id > 0) {
			this.releasedHandles.add(id);
		}
	}

	public void freeImageId(final int id) {
		if (id >= 0) {
			this.scriptHandles().remove(IMAGES, id);
			this.freeImageIds.add(id);
		}
	}

	/**
	 * Ids under {@value #TEXT_TAG_COUNT} go back on the text-tag list, at most
	 * once; higher ones go back to the handle-id pool.
	 */
	public void freeTextTagId(final int id) {
		if (id >= 0 && id < TEXT_TAG_COUNT) {
			scriptHandles().remove(TEXT_TAGS, id);
			for (int i = 0; i < this.freeTextTagIdCount; i++) {
				if (this.freeTextTagIds[i] == id) {
					// Already on the list.
					return;
				}
			}
			this.freeTextTagIds[this.freeTextTagIdCount++] = id;
		}
		else if (id >= TEXT_TAG_COUNT) {
			scriptHandles().remove(TEXT_TAGS, id);
			this.freeHandleId(id);
		}
	}

	public void freeUbersplatId(final int id) {
		if (id >= 0) {
			this.scriptHandles().remove(UBERSPLATS, id);
			this.freeUbersplatIds.add(id);
		}
	}

	public int getFreeHandleIdCount() {
		// Includes ids released this step that endStep has not yet returned.
		return this.freeHandleIdCount + this.releasedHandles.size();
	}

	public int getNextHandleId() {
		return this.nextHandleId;
	}

	public int getNextId() {
		return this.next;
	}

	/**
	 * The number {@code value} goes by, assigned to it the first time it is asked
	 * for, and stored in the script handle table under its pool.
	 */
	@Override
	public int handleIdOf(final Object value) {
		final int handleId = numberOf(value);
		this.scriptHandles().put(poolOf(value), handleId, value);
		return handleId;
	}

	@Override
	public Object handleOfId(final int handleId, final String pool) {
		final int poolIndex = poolOf(pool);
		final Object value = this.scriptHandles().get(poolIndex, handleId);
		// An object found under an id it no longer goes by is not returned.
		if (value instanceof CHandle && ((CHandle) value).getHandleId() != handleId) {
			// the object now goes by another id
			return null;
		}
		// Removed lightnings are dropped from the table only when they are looked up.
		if (poolIndex == LIGHTNINGS && value instanceof SimulationRenderComponentLightning
				&& ((SimulationRenderComponentLightning) value).isRemoved()) {
			this.scriptHandles().remove(poolIndex, handleId);
			return null;
		}
		return value;
	}

	private int numberOf(final Object value) {
		if (value instanceof CHandle) {
			// An allocated handle without an id gets one here. UNNUMBERED values and values that
			// are not handles fall through to the untracked list, matched by identity.
			if ((value instanceof CAllocatedHandle) && (((CHandle) value).getHandleId() == 0)) {
				((CAllocatedHandle) value).setHandleId(this.createHandleId());
			}
			final int handleId = ((CHandle) value).getHandleId();
			if (handleId != UNNUMBERED) {
				return handleId;
			}
		}
		for (final UntrackedHandle untracked : this.untrackedHandles) {
			if (untracked.handle == value) {
				return untracked.handleId;
			}
		}
		// First time this object is asked for: give it a handle id and remember it.
		final UntrackedHandle untracked = new UntrackedHandle(this.createHandleId(), value);
		this.untrackedHandles.add(untracked);
		return untracked.handleId;
	}

	private static int poolOf(final String pool) {
		// Null and unknown pool names both use the general table.
		if (pool == null) {
			return TABLE;
		}
		switch (pool) {
			case "texttag":
				return TEXT_TAGS;
			case "lightning":
				return LIGHTNINGS;
			case "image":
				return IMAGES;
			case "ubersplat":
				return UBERSPLATS;
			default:
				return TABLE;
		}
	}

	/** Which pool a value is stored in. */
	private static int poolOf(final Object value) {
		if (value instanceof TextTag) {
			return TEXT_TAGS;
		}
		if (value instanceof SimulationRenderComponentLightning) {
			return LIGHTNINGS;
		}
		if (value instanceof CImage) {
			return IMAGES;
		}
		if (value instanceof SimulationRenderComponentUbersplat) {
			return UBERSPLATS;
		}
		return TABLE;
	}

	private void pushFreeId(final int id) {
		// A freed id must not find the old object in the table once it is handed out again.
		this.scriptHandles().remove(TABLE, id);
		// Full list doubles, e.g. 64 to 128.
		if (this.freeHandleIdCount == this.freeHandleIds.length) {
			this.freeHandleIds = Arrays.copyOf(this.freeHandleIds, this.freeHandleIds.length << 1);
		}
		this.freeHandleIds[this.freeHandleIdCount++] = id;
	}

	/**
	 * Created on first use; entries still held in the older map are moved into
	 * the table.
	 */
	private ScriptHandleTable scriptHandles() {
		if (this.scriptHandleTable == null) {
			this.scriptHandleTable = new ScriptHandleTable(FIRST_HANDLE_ID);
		}
		if (this.scriptHandles != null) {
			for (final Map.Entry<Long, Object> entry : this.scriptHandles.entrySet()) {
				// Keys of the older map hold the pool in the high 32 bits and the id in the low
				// 32, e.g. (2L << 32) | 5 is lightning 5. The map is moved over once and then
				// dropped.
				final long key = entry.getKey();
				this.scriptHandleTable.put((int) (key >>> 32), (int) key, entry.getValue());
			}
			this.scriptHandles = null;
		}
		return this.scriptHandleTable;
	}

	/**
	 * Fills in the fields a loaded save did not have.
	 */
	@Override
	public void initAddedFields(final Set<String> addedFields) {
		// A save without nextHandleId only had the legacy counter, so handle ids continue from it
		// and the legacy counter jumps ahead so the two cannot overlap, e.g. next 3412600 gives
		// nextHandleId 3412600 and next 20189816.
		if (addedFields.contains("nextHandleId")) {
			this.nextHandleId = this.next;
			this.next += LEGACY_ABILITY_ID_OFFSET;
		}
		if (addedFields.contains("freeHandleIds")) {
			this.freeHandleIds = new int[64];
		}
		if (addedFields.contains("nextLightningId")) {
			this.nextLightningId = 1;
		}
		if (addedFields.contains("freeTextTagIds")) {
			this.freeTextTagIds = allTextTagIds();
			this.freeTextTagIdCount = TEXT_TAG_COUNT;
		}
	}

	public void release(final CAllocatedHandle handle) {
		// Listener and queue are only reached when releaseHandle returns true; handles with no
		// positive id are not queued.
		if (handle != null && handle.releaseHandle()) {
			if (this.releaseListener != null) {
				this.releaseListener.accept(handle);
			}
			if (handle.getHandleId() > 0) {
				this.releasedHandles.add(handle);
			}
		}
	}

	public void setEarlyIds(final boolean earlyIds) {
		this.earlyIds = earlyIds;
	}

	public void setReleaseListener(final Consumer<Object> releaseListener) {
		this.releaseListener = releaseListener;
	}

	/**
	 * Reserves the next count ids for early use, e.g. nextHandleId 0x100000 and count 10 reserve
	 * 0x100000 to 0x100009, and fresh ids resume at 0x10000A.
	 */
	public void skipHandleIds(final int count) {
		this.nextEarlyId = this.nextHandleId;
		this.earlyIdEnd = this.nextEarlyId + count;
		this.nextHandleId = nextEarlyId + count;
	}
}
