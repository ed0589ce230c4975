/*
 * Stores three floats and a target for deferred execution; run() sends them to cameraAction8 or
 * cameraAction9 on CameraNatives for tags 0 and 1, and to campaignAction2 on CampaignNatives
 * otherwise.
 */
package com.normerel.zalsalix.parsers.jass;

public final class CameraNativesTripleFloatRunnable implements Runnable {
  public final byte classId;

  public final Object target;

  public final float first;
  public final float second;
  public final float third;

  /**
   * Unlike the neighbouring runnables, this constructor takes the tag first and the target last,
   * so callers must follow this signature's order.
   */
  public CameraNativesTripleFloatRunnable(final byte classId, final float first, final float second,
      final float third, final Object instance) {
    this.classId = classId;
    this.target = instance;
    this.first = first;
    this.second = second;
    this.third = third;
  }

  @Override
  public final void run() {
    switch (this.classId) {
    case 0:
      ((CameraNatives) this.target).cameraAction8(this.first, this.second, this.third);
      break;
    case 1:
      ((CameraNatives) this.target).cameraAction9(this.first, this.second, this.third);
      break;
    default:
      ((CampaignNatives) this.target).campaignAction2(this.first, this.second, this.third);
      break;
    }
  }
}
