/*
 * Loads resources and drives each frame. load solves a path, picks the handler for its extension,
 * and returns the cached resource or constructs, caches and fetches a new one. fetch finds the
 * file or a fallback path, then either loads it at once or hands a model to a worker, tracking it
 * in pendingModels until finishPendingModel builds it and calls loaded, which loads the instances
 * waiting on the model. startFrame must run once per frame: it advances the frame counter,
 * finishes queued textures and prepared models, and evicts old textures when over budget.
 */
package com.normerel.zalsalix.viewer5;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.normerel.zalsalix.datasources.AssetPathFallback;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.datasources.IndependentStream;
import com.normerel.zalsalix.util.DataErrors;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.gl.WebGL;
import com.normerel.zalsalix.viewer5.handlers.ResourceHandler;
import com.normerel.zalsalix.viewer5.handlers.blp.MipLevels;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongSupplier;

/**
 * Loads resources from a data source through the handlers of their extensions,
 * keeps one resource per path, and holds the scenes. Texture decoding and model
 * preparation can run on worker threads; {@link #startFrame} installs what they
 * finished, and keeps the uploaded texture bytes within the texture budget.
 */
public class ModelViewer {
	/** Prepared-but-unfinished texture bytes the load queue lets wait at once. */
	private static final long TEXTURE_READY_LIMIT = 64L << 20;

	public DataSource dataSource;
	public final CanvasProvider canvas;
	public final GL20 gl;
	public final WebGL webGL;
	public final List<Scene> scenes = new ArrayList<>();
	/** Counts the frames started; textures note the frame they were last drawn in. */
	public int frame;
	/** Model sounds play only once audio is enabled, in the scenes that enabled it too. */
	public boolean audioEnabled;
	/**
	 * Keyed by lower-cased extension; a later handler for the same extension replaces the earlier
	 * one.
	 */
	private final Map<String, ResourceHandler> handlers = new HashMap<>();
	/** The resources loaded, by path; a path left out is loaded again when asked for. */
	public final Map<String, Resource> fetchCache = new HashMap<>();
	/**
	 * Per data source, remembers the alternative found for a missing path, or an empty string when
	 * there was none, so the fallback search runs once per path.
	 */
	private final MissingSources missingSources = new MissingSources();
	private final ModelPrepareBudget modelPrepareBudget = new ModelPrepareBudget();
	/**
	 * Models handed to a worker, from fetch until finishPendingModel removes them.
	 */
	private final List<Model<?>> pendingModels = new ArrayList<>();
	private final ExecutorService workers;
	private final TextureLoadQueue textureLoadQueue;
	private int textureSizeLimit;
	private int textureSkippedLevels;
	private boolean textureCompression;
	private boolean blockTextures;
	private long textureBudget;
	private long textureBytes;
	private boolean disposed;

	public ModelViewer(final DataSource dataSource, final CanvasProvider canvas) {
		this.dataSource = dataSource;
		this.canvas = canvas;
		this.gl = Gdx.gl;
		this.webGL = new WebGL(this.gl);
		// One fewer than the processors, kept between 1 and 4: 8 processors give 4, 3 give 2 and 1
		// gives 1.
		final int threads = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 1));
		this.workers = Executors.newFixedThreadPool(threads, runnable -> {
			final Thread thread = new Thread(runnable, "viewer-worker");
			// Daemon threads do not keep the JVM running after the application's other threads
			// end.
			thread.setDaemon(true);
			return thread;
		});
		this.textureLoadQueue = new TextureLoadQueue(this.workers, threads, TEXTURE_READY_LIMIT);
	}

	/**
	 * Adds the handler for its extensions, if it accepts this viewer.
	 */
	public boolean addHandler(final ResourceHandler handler) {
		// The handler's load sets it up against this viewer; its extensions are registered only
		// when it returns true.
		if (!handler.load(this)) {
			Log.error("Handler not added: " + handler.getClass().getSimpleName());
			return false;
		}
		for (final String extension : handler.extensions) {
			this.handlers.put(extension.toLowerCase(Locale.ROOT), handler);
		}
		return true;
	}

	/** The handler of the extension (".mdx"), or null when the viewer reads no such files. */
	public ResourceHandler findHandler(final String extension) {
		return this.handlers.get(extension.toLowerCase(Locale.ROOT));
	}

	public void enableAudio() {
		this.audioEnabled = true;
	}

	/** The data that resources load from from now on; those loaded stay as they are. */
	public void setDataSource(final DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public Scene addSimpleScene() {
		final Scene scene = new Scene(this);
		this.scenes.add(scene);
		return scene;
	}

	/**
	 * The resource of the path, loaded once and then taken from the cache. The
	 * path solver gives the path and extension to read (the default one keeps
	 * the path). Returns null when the path cannot be solved or no handler reads
	 * its extension. A file the data source lacks is replaced by an alternative
	 * path when there is one; otherwise it is reported as a missing asset and the
	 * resource gets the error.
	 */
	public Resource load(final String src, final PathSolver pathSolver, final Object solverParams) {
		final PathSolver solver = pathSolver != null ? pathSolver : PathSolver.DEFAULT;
		final SolvedPath solved = solver.solve(src, solverParams);
		if (solved == null) {
			return null;
		}
		final String finalSrc = solved.getFinalSrc();
		final String extension = solved.getExtension().toLowerCase(Locale.ROOT);
		final ResourceHandler handler = this.handlers.get(extension);
		if (handler == null) {
			Log.error("No handler for " + extension + ": " + finalSrc);
			return null;
		}
		// The cache key is the solved path, so different sources that solve to one path share a
		// resource.
		Resource resource = this.fetchCache.get(finalSrc);
		if (resource == null) {
			resource = handler.construct(this, extension, solver, finalSrc);
			// The resource is cached before fetch runs, so one that fails stays cached with its
			// error, and later loads of the path return it rather than retrying.
			this.fetchCache.put(finalSrc, resource);
			fetch(resource, solverParams);
		}
		// Every request is reported to the model, whether it was cached or new.
		if (resource instanceof Model) {
			((Model<?>) resource).requested();
		}
		return resource;
	}

	private void fetch(final Resource resource, final Object solverParams) {
		final String path = existingPath(resource.fetchUrl);
		if (path == null) {
			DataErrors.report(DataErrors.MISSING_ASSET, resource.fetchUrl, "Missing asset: " + resource.fetchUrl);
			resource.error(new FileNotFoundException(resource.fetchUrl));
			return;
		}
		final IndependentStream.Opener opener = this.dataSource.opener(path);
		// A data source that offers an opener is read through an IndependentStream.Opening around
		// it; otherwise through a plain resource stream.
		final InputStream stream = opener != null ? new IndependentStream.Opening(opener)
				: this.dataSource.getResourceAsStream(path);
		if (resource instanceof Model) {
			final Model<?> model = (Model<?>) resource;
			// The model reads the stream on a worker and is built when finished, while the files
			// still unread leave room; otherwise it loads here.
			if (this.modelPrepareBudget.admits(unreadModels(), 0) && model.prepareLater(stream, this.workers)) {
				model.setPending(true);
				this.pendingModels.add(model);
				return;
			}
		}
		// A model refused by the budget or by prepareLater, and every other resource, loads here
		// on this thread with the same stream.
		try {
			resource.loadData(stream, solverParams);
		}
		finally {
			// A texture still pending may read its stream on a worker, which closes it.
			if (!(resource instanceof Texture) || !((Texture) resource).isPending()) {
				close(stream);
			}
		}
	}

	/**
	 * Counts pending models whose prepared file size is still 0, which the budget weighs before
	 * admitting another worker preparation.
	 */
	private int unreadModels() {
		int unread = 0;
		for (final Model<?> model : this.pendingModels) {
			if (model.getPreparedFileBytes() == 0) {
				unread++;
			}
		}
		return unread;
	}

	/**
	 * The path itself when the data source has it, else the remembered or newly
	 * found alternative, else null.
	 */
	private String existingPath(final String path) {
		if (this.dataSource.has(path)) {
			return path;
		}
		// A path with no alternative is searched once and then stored as an empty string; later
		// calls read that back and return null without searching again.
		String alternative = this.missingSources.get(this.dataSource, path);
		if (alternative == null) {
			alternative = AssetPathFallback.find(this.dataSource, path);
			this.missingSources.put(this.dataSource, path, alternative == null ? "" : alternative);
		}
		return alternative == null || alternative.isEmpty() ? null : alternative;
	}

	private static void close(final InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			}
			catch (final IOException exception) {
				Log.error("Could not close a resource stream", exception);
			}
		}
	}

	/**
	 * Called once a resource finished loading, well or not. The instances made of
	 * a model before it was ok are loaded now, except lazy ones outside a scene.
	 */
	void loaded(final Resource resource) {
		// Only a model that loaded well goes on; other resources and failed models need nothing
		// more here.
		if (!(resource instanceof Model) || !resource.ok) {
			return;
		}
		final Model<?> model = (Model<?>) resource;
		for (final ModelInstance instance : model.preloadedInstances) {
			if (instance.waiting) {
				instance.setWaiting(false);
				model.waitingLoaded++;
			}
			// Lazy instances outside a scene keep their flag and load when they are added to one.
			if (!instance.lazyLoad) {
				instance.load();
			}
			else if (instance.scene != null) {
				instance.loadLazy();
			}
		}
		// Clearing the list makes each instance load only once, even if loaded runs again for this
		// model.
		model.preloadedInstances.clear();
	}

	/**
	 * Builds a model whose file was prepared on a worker, waiting for it if
	 * needed, after the pending models it requires.
	 */
	public void finishPendingModel(final Model<?> model) {
		// Repeated calls for a model already built do nothing.
		if (!model.isPending()) {
			return;
		}
		this.pendingModels.remove(model);
		Model<?> required;
		// Pending models this one needs are finished first; the loop ends only when
		// firstPendingRequired gives null, this model, or a model no longer pending.
		while (((required = model.firstPendingRequired()) != null) && (required != model) && required.isPending()) {
			required.finishPending();
		}
		// Timing starts after the required models are finished, so their build time is not counted
		// in buildNanos.
		final long start = System.nanoTime();
		boolean built = false;
		// stepping is true only during buildPrepared and is reset even when it throws.
		model.stepping = true;
		try {
			built = model.buildPrepared(model.getPreparedFileBytes());
		}
		catch (final RuntimeException exception) {
			// A build that throws is recorded as the model's error and, with built still false,
			// its prepared data is discarded below.
			model.error(exception);
		}
		finally {
			model.stepping = false;
		}
		// The budget learns a model's file size once it is built, whether or not the build
		// succeeded.
		if (model.getPreparedFileBytes() > 0) {
			this.modelPrepareBudget.read(model.getPreparedFileBytes());
		}
		model.buildNanos = System.nanoTime() - start;
		model.built = built;
		model.setPending(false);
		if (built) {
			// ok is set before loaded runs, since loaded ignores models that are not ok.
			model.ok = true;
			model.lateLoad();
		}
		else {
			model.discardPrepared();
		}
		loaded(model);
	}

	/**
	 * Starts a frame: finishes one prepared texture, builds the models whose
	 * preparation ended, and evicts the least recently drawn textures while the
	 * uploaded bytes are over the budget.
	 */
	public void startFrame() {
		// Eviction compares with this new value: in frame 10, a texture last drawn in frame 9
		// stays and one last drawn in frame 8 may go.
		this.frame++;
		this.textureLoadQueue.loadNext();
		// A copy is iterated because building a model removes it from pendingModels.
		for (final Model<?> model : new ArrayList<>(this.pendingModels)) {
			if (model.isPrepared()) {
				model.finishPending();
			}
		}
		if (hasTextureBudget() && (this.textureBytes > this.textureBudget)) {
			final List<RawOpenGLTextureResource> evictable = new ArrayList<>();
			for (final Resource resource : this.fetchCache.values()) {
				// Textures drawn this frame or the last one stay.
				if ((resource instanceof RawOpenGLTextureResource)
						&& ((RawOpenGLTextureResource) resource).isEvictable()
						&& (((RawOpenGLTextureResource) resource).getLastUsedFrame() < this.frame - 1)) {
					evictable.add((RawOpenGLTextureResource) resource);
				}
			}
			// Least recently drawn first; the loop stops once textureBytes is at or under the
			// budget or the candidates run out.
			evictable.sort(Comparator.comparingInt(RawOpenGLTextureResource::getLastUsedFrame));
			for (int i = 0; (i < evictable.size()) && (this.textureBytes > this.textureBudget); i++) {
				evictable.get(i).evict();
			}
		}
	}

	/** Whether models are still being prepared on the workers, to be built in a later frame. */
	public boolean hasPendingModels() {
		return !this.pendingModels.isEmpty();
	}

	/** Builds every model that the workers prepare, waiting for them as needed. */
	public void finishPendingModels() {
		for (final Model<?> model : new ArrayList<>(this.pendingModels)) {
			model.finishPending();
		}
	}

	/** Whether textures wait in the load queue to be finished. */
	public boolean hasDeferredTextures() {
		return !this.textureLoadQueue.isEmpty();
	}

	/** Finishes one texture whose decode is done; false when none is ready. */
	public boolean finishReadyDeferredTexture() {
		return this.textureLoadQueue.finishReady();
	}

	/**
	 * Queues a texture decode: prepare runs on a worker and returns the bytes it
	 * holds, finish runs in a later {@link #startFrame}. False when the texture
	 * must load at once instead, once the viewer is disposed.
	 */
	public boolean deferTextureLoad(final LongSupplier prepare, final Runnable finish) {
		if (this.disposed) {
			return false;
		}
		this.textureLoadQueue.add(prepare, finish);
		return true;
	}

	/**
	 * Reads an evicted texture's file again. The texture is told when that fails.
	 */
	public void reloadTexture(final RawOpenGLTextureResource texture) {
		reloadTexture(texture, false);
	}

	/**
	 * Reads an evicted texture's file again; the flag only matters to the
	 * texture, which may show its stub while the reload is out.
	 */
	public void reloadTexture(final RawOpenGLTextureResource texture, final boolean srgb) {
		final String path = existingPath(texture.fetchUrl);
		// Reloads read the plain resource stream, without the opener that fetch may use.
		final InputStream stream = path == null ? null : this.dataSource.getResourceAsStream(path);
		if (stream == null) {
			texture.reloadFailed();
			return;
		}
		try {
			texture.load(stream, null);
		}
		catch (final RuntimeException exception) {
			Log.error("Texture reload failed: " + texture.fetchUrl, exception);
			texture.reloadFailed();
		}
		finally {
			// A texture still pending keeps its stream open for the worker, as in fetch.
			if (!texture.isPending()) {
				close(stream);
			}
		}
	}

	public void addTextureBytes(final long bytes) {
		// The running total that startFrame compares with the texture budget.
		this.textureBytes += bytes;
	}

	public long getTextureBytes() {
		return this.textureBytes;
	}

	public boolean hasTextureBudget() {
		return this.textureBudget > 0;
	}

	/**
	 * Bytes of uploaded textures kept before the least recently drawn are
	 * evicted; 0 keeps them all.
	 */
	public void setTextureBudget(final long textureBudget) {
		this.textureBudget = textureBudget;
	}

	/**
	 * The largest side and the levels to skip, packed as {@link MipLevels#sizeRule}.
	 */
	public int getTextureSizeRule() {
		return MipLevels.sizeRule(this.textureSizeLimit, this.textureSkippedLevels);
	}

	public int getTextureSizeLimit() {
		return this.textureSizeLimit;
	}

	public void setTextureSizeLimit(final int textureSizeLimit) {
		this.textureSizeLimit = textureSizeLimit;
	}

	public void setTextureSkippedLevels(final int textureSkippedLevels) {
		this.textureSkippedLevels = textureSkippedLevels;
	}

	public boolean isTextureCompression() {
		return this.textureCompression;
	}

	public void setTextureCompression(final boolean textureCompression) {
		this.textureCompression = textureCompression;
	}

	public boolean isBlockTextures() {
		return this.blockTextures;
	}

	public void setBlockTextures(final boolean blockTextures) {
		this.blockTextures = blockTextures;
	}

	/**
	 * Stops the workers and frees the textures.
	 */
	public void dispose() {
		// Marked first, so deferTextureLoad refuses work from here on.
		this.disposed = true;
		this.textureLoadQueue.close();
		// shutdownNow interrupts running workers and drops tasks not yet started.
		this.workers.shutdownNow();
		for (final Resource resource : this.fetchCache.values()) {
			if (resource instanceof Texture) {
				((Texture) resource).dispose();
			}
		}
		// After clearing, a later load of any path constructs and fetches a new resource; pending
		// models are dropped without being built.
		this.fetchCache.clear();
		this.pendingModels.clear();
	}
}
