package com.normerel.zalsalix.viewer5;

/**
 * The fog a scene or a single model screen is drawn with.
 */
public class FogSettings {
}
