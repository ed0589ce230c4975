/*
 * Defers a CameraNatives call that takes four ints, holding them until run() passes them in
 * constructor order to cameraAction3 when the tag is 0 and to cameraAction4 otherwise.
 */
package com.normerel.zalsalix.parsers.jass;

public final class CameraNativesIntRunnable implements Runnable {
  public final byte classId;

  public final CameraNatives natives;

  public final int first;
  public final int second;
  public final int third;
  public final int fourth;

  public CameraNativesIntRunnable(final CameraNatives instance, final int first, final int second, final int third,
      final int fourth, final byte classId) {
    // Only 0 is distinguished; every other byte value, including negatives, chooses cameraAction4.
    this.classId = classId;
    this.natives = instance;
    this.first = first;
    this.second = second;
    this.third = third;
    this.fourth = fourth;
  }

  @Override
  public final void run() {
    switch (this.classId) {
    case 0:
      this.natives.cameraAction3(this.first, this.second, this.third, this.fourth);
      break;
    default:
      this.natives.cameraAction4(this.first, this.second, this.third, this.fourth);
      break;
    }
  }
}
