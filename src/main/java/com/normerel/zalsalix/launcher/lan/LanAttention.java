package com.normerel.zalsalix.launcher.lan;

import com.normerel.zalsalix.launcher.ButtonFlash;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zalsalix.lan.protocol.LanData.ObserverInfo;
import net.zalsalix.lan.protocol.LanData.Options;
import net.zalsalix.lan.protocol.LanData.SlotInfo;
import net.zalsalix.lan.protocol.LanMessages.LobbyState;

/**
 * Decides when the LAN panel calls the user back. Attention turns off while
 * the LAN page is shown; reduced motion keeps the button lit instead of
 * flashing.
 */
public final class LanAttention
{

	/**
	 * A thing that happened to the lobby. Events that flash light the button;
	 * chat lights a dot instead; ready and ping changes do neither.
	 */
	public enum Event
	{
		JOINED(true), LEFT(true), HOST_CHANGED(true), MAP_CHANGED(true), OPTIONS_CHANGED(true), SLOTS_CHANGED(
			true), MAP_DOWNLOADED(true), MAP_FAILED(true), OWN_READY_CLEARED(true), COUNTDOWN(true), CHAT(
				false), READY_OR_PING(false);

		public final boolean flashes;

		Event(final boolean flashes)
		{
			this.flashes = flashes;
		}
	}

	/**
	 * Set by the first flashing event and cleared only by clear(); later flashing events while set
	 * do not restart the flash.
	 */
	private boolean unseen;
	private boolean chatDot;
	private boolean reducedMotion;
	/** Seconds into the current flash; negative while quiet. */
	private float time = -1;
	/** While the LAN page is shown, attention stays off. */
	private boolean pageShown;

	/**
	 * What {@code latest} changed compared to {@code previous}, read off two full
	 * snapshots. Empty when there is no previous snapshot.
	 */
	public static List<Event> diff(final LobbyState previous, final LobbyState latest, final int myId,
		final boolean alreadyReady)
	{
		// Events are added in a fixed order: joins, leaves, host, map, options, slots, own ready.
		final List<Event> events = new ArrayList<>();
		if (previous == null)
		{
			return events;
		}
		// Joins and leaves count human slots and observers; computers are ignored.
		final boolean[] wasHere = humans(previous);
		final boolean[] isHere = humans(latest);
		boolean joined = false;
		boolean left = false;
		// Your own id is skipped, so your own arrival never counts as a join. One match is enough,
		// so the loop stops at the first.
		for (int participantId = 0; participantId < isHere.length; participantId++)
		{
			if (isHere[participantId] && !wasHere[participantId] && participantId != myId)
			{
				joined = true;
				break;
			}
		}
		for (int participantId = 0; participantId < wasHere.length; participantId++)
		{
			if (wasHere[participantId] && !isHere[participantId] && participantId != myId)
			{
				left = true;
				break;
			}
		}
		if (joined)
		{
			events.add(Event.JOINED);
		}
		if (left)
		{
			events.add(Event.LEFT);
		}

		if (previous.ownerId != latest.ownerId)
		{
			events.add(Event.HOST_CHANGED);
		}
		// Either a different hash or a different name counts, so a renamed map with the same hash
		// still flashes.
		if (!java.util.Arrays.equals(previous.map.sha256, latest.map.sha256)
			|| !previous.map.name.equals(latest.map.name))
		{
			events.add(Event.MAP_CHANGED);
		}

		// A flip of the sync warning is reported as an options change.
		if (optionsChanged(previous.options, latest.options) || previous.syncWarning != latest.syncWarning)
		{
			events.add(Event.OPTIONS_CHANGED);
		}

		if (slotsChanged(previous, latest, myId))
		{
			events.add(Event.SLOTS_CHANGED);
		}
		final SlotInfo before = slotOf(previous, myId);
		final SlotInfo after = slotOf(latest, myId);
		// Needs your human slot in both snapshots. A ready-to-not-ready change is not reported
		// when alreadyReady is true.
		if (before != null && after != null && before.ready && !after.ready && !alreadyReady)
		{
			events.add(Event.OWN_READY_CLEARED);
		}
		// Added only when nothing else changed, so it never accompanies a flashing event.
		if (events.isEmpty() && othersReadyOrPingChanged(previous, latest, myId))
		{
			events.add(Event.READY_OR_PING);
		}
		return events;
	}

	private static boolean[] humans(final LobbyState state)
	{
		// Indexed by participant id. Ids of 256 and up are dropped, so they never count as joins
		// or leaves.
		final boolean[] out = new boolean[256];
		for (final SlotInfo slot : state.slots)
		{
			// kind 2 is a human slot
			if (slot.kind == 2 && slot.participantId < 256)
			{
				out[slot.participantId] = true;
			}
		}
		for (final ObserverInfo observer : state.observers)
		{
			if (observer.participantId < 256)
			{
				out[observer.participantId] = true;
			}
		}
		return out;
	}

	private static boolean optionsChanged(final Options a, final Options b)
	{
		// Every listed field is compared; a field left out here never triggers OPTIONS_CHANGED.
		return !a.gameName.equals(b.gameName) || a.speed != b.speed || a.observers != b.observers
			|| a.lockTeams != b.lockTeams || a.teamsTogether != b.teamsTogether
			|| a.fullSharedControl != b.fullSharedControl || a.randomRaces != b.randomRaces;
	}

	/**
	 * Only consulted when nothing else changed; the resulting event does not
	 * flash.
	 */
	private static boolean othersReadyOrPingChanged(final LobbyState previous, final LobbyState latest,
		final int myId)
	{
		// Rows are paired by index, up to the shorter list. Your own row is skipped by its latest
		// occupant. A control scheme change counts as well.
		for (int index = 0; index < previous.slots.size() && index < latest.slots.size(); index++)
		{
			final SlotInfo before = previous.slots.get(index);
			final SlotInfo after = latest.slots.get(index);
			if (after.participantId == myId)
			{
				continue;
			}
			if (before.ready != after.ready || before.pingMs != after.pingMs
				|| before.controlScheme != after.controlScheme)
			{
				return true;
			}
		}
		return false;
	}

	private static SlotInfo slotOf(final LobbyState state, final int myId)
	{
		for (final SlotInfo slot : state.slots)
		{
			if (slot.kind == 2 && slot.participantId == myId)
			{
				return slot;
			}
		}
		return null;
	}

	private static boolean slotsChanged(final LobbyState previous, final LobbyState latest, final int myId)
	{
		// A differing slot count is a change even when every shared row matches.
		if (previous.slots.size() != latest.slots.size())
		{
			return true;
		}
		for (int index = 0; index < previous.slots.size(); index++)
		{
			final SlotInfo before = previous.slots.get(index);
			final SlotInfo after = latest.slots.get(index);
			// Occupant, kind and computer level count on every row, your own included.
			if (before.kind != after.kind || before.participantId != after.participantId
				|| before.computerLevel != after.computerLevel)
			{
				return true;
			}
			// Race, team, colour and handicap changes on your own row are not reported.
			if (after.kind == 2 && after.participantId == myId)
			{
				continue;
			}
			if (before.race != after.race || before.team != after.team || before.color != after.color
				|| before.handicap != after.handicap)
			{
				return true;
			}
		}
		return false;
	}

	public void clear()
	{
		// Page shown and reduced motion are left as they are.
		this.unseen = false;
		this.chatDot = false;
		this.time = -1;
	}

	/**
	 * Text for the attention indicator, or null when nothing is unseen.
	 */
	public String description()
	{
		return this.unseen ? "Lobby changed" : null;
	}

	/**
	 * The little dot beside the button, lit by chat while the page is not shown.
	 */
	public boolean hasChatDot()
	{
		return this.chatDot;
	}

	public boolean isFlashing()
	{
		return this.unseen && !this.reducedMotion;
	}

	public boolean isLit()
	{
		if (!this.unseen)
		{
			return false;
		}
		// With reduced motion the button stays lit for as long as anything is unseen.
		if (this.reducedMotion)
		{
			return true;
		}
		return ButtonFlash.isLit(this.time);
	}

	public boolean isUnseen()
	{
		return this.unseen;
	}

	/**
	 * Ignored while the page is shown; the first flashing event starts a flash,
	 * chat lights the dot.
	 */
	public void onEvent(final Event event)
	{
		if (this.pageShown)
		{
			return;
		}
		if (event.flashes)
		{
			// A flash already running keeps its time; only the first flashing event resets it to
			// 0.
			if (!this.unseen)
			{
				this.unseen = true;
				this.time = 0;
			}
		}
		else if (event == Event.CHAT)
		{
			this.chatDot = true;
		}
	}

	/**
	 * Showing the page clears any pending attention.
	 */
	public void setPageShown(final boolean pageShown)
	{
		this.pageShown = pageShown;
		// Hiding the page clears nothing and brings nothing back.
		if (pageShown)
		{
			clear();
		}
	}

	public void setReducedMotion(final boolean reducedMotion)
	{
		this.reducedMotion = reducedMotion;
	}

	public void update(final float deltaTime)
	{
		// The time advances only while ButtonFlash reports the flash running, so the -1 from
		// clear() stays put.
		if (ButtonFlash.isRunning(this.time))
		{
			this.time += deltaTime;
		}
	}
}
