/*
 * Packages four floats with a target for later execution. run() casts the target according to the
 * tag, sending tags 0 to 2 to cameraAction5, cameraAction6 and cameraAction7 on CameraNatives and
 * any other tag to campaignAction1 on CampaignNatives, with the four values in constructor order.
 */
package com.normerel.zalsalix.parsers.jass;

public final class CameraNativesFourFloatRunnable implements Runnable {
  public final byte classId;

  /**
   * Typed as Object so one class serves both CameraNatives and CampaignNatives. A CampaignNatives
   * target needs a tag outside 0 to 2; a mismatch fails with ClassCastException when run()
   * executes, not at construction.
   */
  public final Object target;

  public final float first;
  public final float second;
  public final float third;
  public final float fourth;

  public CameraNativesFourFloatRunnable(final Object instance, final float first, final float second,
      final float third, final float fourth, final byte classId) {
    this.classId = classId;
    this.target = instance;
    this.first = first;
    this.second = second;
    this.third = third;
    this.fourth = fourth;
  }

  @Override
  public final void run() {
    switch (this.classId) {
    case 0:
      ((CameraNatives) this.target).cameraAction5(this.first, this.second, this.third, this.fourth);
      break;
    case 1:
      ((CameraNatives) this.target).cameraAction6(this.first, this.second, this.third, this.fourth);
      break;
    case 2:
      ((CameraNatives) this.target).cameraAction7(this.first, this.second, this.third, this.fourth);
      break;
    default:
      ((CampaignNatives) this.target).campaignAction1(this.first, this.second, this.third, this.fourth);
      break;
    }
  }
}
