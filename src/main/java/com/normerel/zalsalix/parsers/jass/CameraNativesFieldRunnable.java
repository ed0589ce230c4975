/*
 * Defers a camera field change on CameraNatives as a Runnable, holding the field and two floats
 * until run() passes them to cameraAction1 when the tag is 0, or to cameraAction2 for any other
 * tag.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CCameraField;

public final class CameraNativesFieldRunnable implements Runnable {
  /**
   * Only 0 is singled out; any other byte value selects cameraAction2.
   */
  public final byte classId;

  public final CameraNatives natives;

  public final CCameraField field;
  public final float x;
  public final float y;

  public CameraNativesFieldRunnable(final CameraNatives instance, final CCameraField field, final float x,
      final float y, final byte classId) {
    this.classId = classId;
    this.natives = instance;
    this.field = field;
    this.x = x;
    this.y = y;
  }

  @Override
  public final void run() {
    switch (this.classId) {
    case 0:
      this.natives.cameraAction1(this.field, this.x, this.y);
      break;
    default:
      this.natives.cameraAction2(this.field, this.x, this.y);
      break;
    }
  }
}
