/*
 * Forces libGDX's GL20 check to pass without querying EGL configs.
 */
package com.normerel.zalsalix.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's GPU check under Robolectric, which has no EGL: libGDX's Android backend
 * asks EGL whether OpenGL ES 2.0 is there before it sets up its GL view, and a phone answers yes.
 * Robolectric runs no GL thread, so nothing is drawn.
 */
@Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
public class ShadowAndroidGraphics {
	@Implementation
	protected boolean checkGL20() {
		return true;
	}
}
