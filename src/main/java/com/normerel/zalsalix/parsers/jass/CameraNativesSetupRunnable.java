/*
 * Holds a CustomCameraSetup, a flag and a float so a later run() can apply them. Tag 0 calls
 * cameraAction17 on a CameraNatives target, and any other tag calls campaignAction4 on a
 * CampaignNatives target, with the same three values in the same order.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.viewer5.handlers.w3x.camera.CustomCameraSetup;

public final class CameraNativesSetupRunnable implements Runnable {
  public final byte classId;

  /**
   * Cast per tag only inside run(), so a target that does not match its tag throws
   * ClassCastException at run time, not when the runnable is built.
   */
  public final Object target;

  public final CustomCameraSetup setup;

  public final boolean enabled;

  public final float value;

  public CameraNativesSetupRunnable(final Object instance, final CustomCameraSetup setup, final boolean enabled,
      final float value, final byte classId) {
    this.classId = classId;
    this.target = instance;
    this.setup = setup;
    this.enabled = enabled;
    this.value = value;
  }

  @Override
  public final void run() {
    switch (this.classId) {
    case 0:
      ((CameraNatives) this.target).cameraAction17(this.setup, this.enabled, this.value);
      break;
    default:
      ((CampaignNatives) this.target).campaignAction4(this.setup, this.enabled, this.value);
      break;
    }
  }
}
