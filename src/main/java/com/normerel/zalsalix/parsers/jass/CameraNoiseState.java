/*
 * Tracks whether camera noise is on for source and target separately, and reports shaking while
 * either one was last set to a nonzero value.
 */
package com.normerel.zalsalix.parsers.jass;

final class CameraNoiseState {
  private boolean sourceActive;
  private boolean targetActive;

  public CameraNoiseState() {
  }

  public boolean isShaking() {
    return this.sourceActive || this.targetActive;
  }

  public void setSource(final float value) {
    // Any nonzero value counts as active, including negatives and NaN, because NaN != 0 is true;
    // both 0.0f and -0.0f clear it.
    this.sourceActive = value != 0;
  }

  public void setTarget(final float value) {
    this.targetActive = value != 0;
  }
}
