package com.normerel.zalsalix.viewer5;

/**
 * The extent of a model, filled by the model type that reads it.
 */
public class Bounds {
}
