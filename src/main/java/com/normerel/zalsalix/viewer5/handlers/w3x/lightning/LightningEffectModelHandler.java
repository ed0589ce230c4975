/*
 * Registers a model handler for the ".lightning" extension whose load always succeeds and whose
 * construct always throws. A ".lightning" path is claimed by this handler, but no resource can
 * ever be built for it through the loader; lightning has to come from table rows instead.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.lightning;

import com.normerel.zalsalix.viewer5.ModelViewer;
import com.normerel.zalsalix.viewer5.PathSolver;
import com.normerel.zalsalix.viewer5.Resource;
import com.normerel.zalsalix.viewer5.handlers.ModelHandler;

/**
 * The handler that the lightning models share. Lightning models are made from the rows of the
 * lightning table, never read from files.
 */
public class LightningEffectModelHandler extends ModelHandler {
	public LightningEffectModelHandler() {
		// Adding the extension is what routes ".lightning" paths to this handler instead of
		// another one.
		this.extensions.add(".lightning");
	}

	@Override
	public boolean load(final ModelViewer viewer) {
		// There is nothing to prepare, so the viewer always sees this handler as loaded.
		return true;
	}

	@Override
	public Resource construct(final ModelViewer viewer, final String extension, final PathSolver pathSolver,
			final String fetchUrl) {
		// Any fetch of a ".lightning" path ends here, and the exception carries the path that was
		// asked for.
		throw new UnsupportedOperationException("Lightning models are made from the lightning table: " + fetchUrl);
	}
}
