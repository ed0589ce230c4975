/*
 * Pairs a target and a loosely typed argument with two floats for a later call. run() casts both
 * according to the tag: tag 0 treats them as CameraNatives and CustomCameraSetup for
 * cameraAction18, and any other tag as CampaignNatives and CUnit for campaignAction5.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.viewer5.handlers.w3x.camera.CustomCameraSetup;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

public final class CameraNativesUnitRunnable implements Runnable {
  public final byte classId;

  public final Object target;

  /**
   * Must be a CustomCameraSetup for tag 0 and a CUnit otherwise; a mismatch surfaces as
   * ClassCastException only when run() executes.
   */
  public final Object argument;

  public final float first;
  public final float second;

  public CameraNativesUnitRunnable(final Object instance, final Object argument, final float first,
      final float second, final byte classId) {
    this.classId = classId;
    this.target = instance;
    this.argument = argument;
    this.first = first;
    this.second = second;
  }

  @Override
  public final void run() {
    switch (this.classId) {
    case 0:
      ((CameraNatives) this.target).cameraAction18((CustomCameraSetup) this.argument, this.first, this.second);
      break;
    default:
      ((CampaignNatives) this.target).campaignAction5((CUnit) this.argument, this.first, this.second);
      break;
    }
  }
}
