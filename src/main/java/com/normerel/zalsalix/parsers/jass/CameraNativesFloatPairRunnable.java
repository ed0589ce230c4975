/*
 * Holds two floats for a deferred CameraNatives call; run() passes them in order to cameraAction12
 * for tag 0, cameraAction13 for tag 1 and cameraAction14 for every other tag.
 */
package com.normerel.zalsalix.parsers.jass;

public final class CameraNativesFloatPairRunnable implements Runnable {
  public final byte classId;

  public final CameraNatives natives;

  /**
   * Kept in constructor order, so swapping the arguments at construction swaps them in the
   * eventual call.
   */
  public final float first;
  public final float second;

  public CameraNativesFloatPairRunnable(final CameraNatives instance, final float first, final float second,
      final byte classId) {
    this.classId = classId;
    this.natives = instance;
    this.first = first;
    this.second = second;
  }

  @Override
  public final void run() {
    switch (this.classId) {
    case 0:
      this.natives.cameraAction12(this.first, this.second);
      break;
    case 1:
      this.natives.cameraAction13(this.first, this.second);
      break;
    default:
      this.natives.cameraAction14(this.first, this.second);
      break;
    }
  }
}
