package com.normerel.zalsalix.viewer5.handlers;

/**
 * A handler whose resources are models, which instances are made of.
 */
public abstract class ModelHandler extends ResourceHandler {
}
