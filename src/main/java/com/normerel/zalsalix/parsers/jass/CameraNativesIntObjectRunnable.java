/*
 * Carries one int to a deferred call: run() hands it to cameraAction10 or cameraAction11 on
 * CameraNatives for tags 0 and 1, and to commonLoadAction1 on a Jass2.CommonLoad target for any
 * other tag.
 */
package com.normerel.zalsalix.parsers.jass;

public final class CameraNativesIntObjectRunnable implements Runnable {
  public final byte classId;

  /**
   * Must be a Jass2.CommonLoad whenever the tag is not 0 or 1, or the cast in run() throws
   * ClassCastException.
   */
  public final Object target;

  public final int index;

  public CameraNativesIntObjectRunnable(final Object instance, final int index, final byte classId) {
    this.classId = classId;
    this.target = instance;
    this.index = index;
  }

  @Override
  public final void run() {
    switch (this.classId) {
    case 0:
      ((CameraNatives) this.target).cameraAction10(this.index);
      break;
    case 1:
      ((CameraNatives) this.target).cameraAction11(this.index);
      break;
    default:
      ((Jass2.CommonLoad) this.target).commonLoadAction1(this.index);
      break;
    }
  }
}
