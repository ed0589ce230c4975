/*
 * Hands out ModelInstance objects and keeps track of whether any are still alive. Instances made
 * before the model is ok are queued in preloadedInstances. Once claim() has run, new instances are
 * tracked through weak references; before that they are only counted. Holder and load-request
 * counters, with the pending and stepping flags, decide through isReleasable and release when the
 * model may be dropped.
 */
package com.normerel.zalsalix.viewer5;

import com.normerel.zalsalix.viewer5.handlers.ModelHandler;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

public abstract class Model<HANDLER extends ModelHandler> extends HandlerResource<HANDLER> {
	public final Bounds bounds = new Bounds();
	boolean built;
	long buildNanos;
	private boolean instanceMade;
	String lazySource;
	/**
	 * Size of the file the model was prepared from; at least 1 once set, 0 while
	 * unknown.
	 */
	private volatile long preparedFileBytes;
	public List<ModelInstance> preloadedInstances = new ArrayList<>();
	boolean stepping;
	private boolean pending;
	private List<WeakReference<ModelInstance>> trackedInstances;
	private int untrackedInstances;
	// Tracked-instance count at which cleared references are pruned next.
	private int pruneAt = 64;
	private int holders;
	private int holderLoads;
	private int loadRequests;
	int waitingLoaded;
	public Model(
			final HANDLER handler,
			final ModelViewer modelViewer,
			final String extension,
			final PathSolver pathSolver,
			final String fetchUrl) {
		super(modelViewer, extension, pathSolver, fetchUrl, handler);
	}

	/**
	 * Loads the instance at once when the model is ok; otherwise queues it, marked waiting if the
	 * model is pending.
	 */
	private ModelInstance addUnfinishedInstance(final int scene) {
		final ModelInstance instance = this.createInstance(scene);

		this.followInstance(instance);

		if (this.ok) {
			instance.load();
		} else {
			this.preloadedInstances.add(instance);

			if (this.pending) {
				instance.setWaiting(true);
			}
		}

		return instance;
	}

	public abstract ModelInstance createInstance(int scene);

	private synchronized void followInstance(final ModelInstance instance) {
		if (this.trackedInstances == null) {
			// Not tracked until the model is claimed; only counted.
			this.untrackedInstances++;
			return;
		}
		// Pruning runs only at the threshold, which is then set to twice the surviving count, at
		// least 64. For example, 64 tracked with 40 cleared leaves 24, so the next prune is at 64;
		// 100 survivors move it to 200.
		if (this.trackedInstances.size() >= this.pruneAt) {
			this.pruneInstances();
			this.pruneAt = Math.max(64, this.trackedInstances.size() << 1);
		}
		this.trackedInstances.add(new WeakReference<>(instance));
		this.instanceMade = true;
	}

	private void pruneInstances() {
		for (final Iterator<WeakReference<ModelInstance>> iterator = this.trackedInstances.iterator(); iterator
				.hasNext();) {
			final WeakReference<ModelInstance> instance = iterator.next();
			if (instance.get() == null) {
				iterator.remove();
			}
		}
	}

	public ModelInstance addInstance() {
		return this.addInstance(0);
	}

	public ModelInstance addInstance(final int scene) {
		this.finishPending();
		return this.addUnfinishedInstance(scene);
	}

	/**
	 * When ok or pending, the instance is made lazy and queued if not yet ok; otherwise it is
	 * queued as a plain unfinished instance.
	 */
	public ModelInstance addLazyInstance() {
		if (this.ok || this.pending) {
			final ModelInstance instance = this.createInstance(0);

			this.followInstance(instance);
			instance.setLazyLoad();

			if (!this.ok) {
				this.preloadedInstances.add(instance);
			}

			return instance;
		}

		return this.addUnfinishedInstance(0);
	}

	public ModelInstance addWaitingInstance() {
		return this.addUnfinishedInstance(0);
	}

	public boolean buildPrepared(final long fileBytes) {
		return true;
	}

	public boolean prepareLater(final InputStream source, final ExecutorService pool) {
		return false;
	}

	public void discardPrepared() {
	}

	public Model<?> firstPendingRequired() {
		return null;
	}

	/**
	 * Each claim counts one holder and one load; the first claim starts tracking.
	 */
	public synchronized void claim() {
		this.holderLoads++;
		this.holders++;
		if (this.trackedInstances == null) {
			this.trackedInstances = new ArrayList<>();
		}
	}

	public final void finishPending() {
		if (this.pending) {
			this.viewer.finishPendingModel(this);
		}
	}

	public long getPreparedFileBytes() {
		return this.preparedFileBytes;
	}

	/**
	 * true once a tracked instance existed; survives their deaths.
	 */
	public synchronized boolean hasBeenShown() {
		return this.instanceMade;
	}

	public synchronized boolean hasLiveInstances() {
		// untrackedInstances never decreases here, so once anything was made before claim, the
		// answer stays true.
		if (this.trackedInstances == null || this.untrackedInstances > 0) {
			return true;
		}
		this.pruneInstances();
		return !this.trackedInstances.isEmpty() || !this.preloadedInstances.isEmpty();
	}

	public boolean isPending() {
		return this.pending;
	}

	public boolean isPrepared() {
		return true;
	}

	/**
	 * An empty fetchUrl also blocks release, as does any gap between load requests and claims.
	 */
	public synchronized boolean isReleasable() {
		return this.ok && !this.pending && !this.stepping && this.trackedInstances != null
				&& this.untrackedInstances == 0 && this.loadRequests == this.holderLoads
				&& !"".equals(this.fetchUrl);
	}

	public final boolean isStepping() {
		return this.stepping;
	}

	public synchronized boolean release() {
		// Returns true once the last holder lets go; further calls keep returning true.
		this.holders--;
		return this.holders <= 0;
	}

	public synchronized void requested() {
		this.loadRequests++;
	}

	public void setPending(final boolean pending) {
		this.pending = pending;
	}

	public void setPreparedFileBytes(final long fileBytes) {
		// Clamps to at least 1 so that 0 keeps meaning unknown; an empty file is stored as 1.
		this.preparedFileBytes = Math.max(1L, fileBytes);
	}
}
