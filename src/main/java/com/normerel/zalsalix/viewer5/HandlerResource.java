/*
 * Extends Resource with one unchangeable handler, whose type each subclass fixes through the
 * HANDLER parameter.
 */
package com.normerel.zalsalix.viewer5;

import com.normerel.zalsalix.viewer5.handlers.ResourceHandler;

public abstract class HandlerResource<HANDLER extends ResourceHandler> extends Resource {
  /**
   * The resource handler.
   */
  public final HANDLER handler;

  /**
   * Passes the location arguments unchanged to Resource, then stores the given handler.
   */
  public HandlerResource(final ModelViewer viewer, final String extension, final PathSolver pathSolver,
      final String fetchUrl, final HANDLER handler) {
    super(viewer, extension, pathSolver, fetchUrl);
    this.handler = handler;
  }
}
