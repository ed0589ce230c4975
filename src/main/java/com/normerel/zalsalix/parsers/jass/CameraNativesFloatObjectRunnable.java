/*
 * Captures one float and a target so a later run() can apply it: tags 0 and 1 call cameraAction15
 * and cameraAction16 on CameraNatives, and any other tag calls campaignAction3 on CampaignNatives.
 */
package com.normerel.zalsalix.parsers.jass;

public final class CameraNativesFloatObjectRunnable implements Runnable {
  public final byte classId;

  /**
   * The actual type must match the tag, or the cast in run() throws ClassCastException.
   */
  public final Object target;

  public final float value;

  public CameraNativesFloatObjectRunnable(final Object instance, final float value, final byte classId) {
    this.classId = classId;
    this.target = instance;
    this.value = value;
  }

  @Override
  public final void run() {
    switch (this.classId) {
    case 0:
      ((CameraNatives) this.target).cameraAction15(this.value);
      break;
    case 1:
      ((CameraNatives) this.target).cameraAction16(this.value);
      break;
    default:
      ((CampaignNatives) this.target).campaignAction3(this.value);
      break;
    }
  }
}
