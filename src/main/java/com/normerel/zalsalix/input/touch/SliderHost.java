package com.normerel.zalsalix.input.touch;

/**
 * Optional next to TouchTarget: lets RtsTouchAdapter tell when a gesture is over a
 * slider.
 */
public interface SliderHost {
	/** Whether a draggable slider is under the given screen point. */
	boolean isOverSlider(int x, int y);
}
