/*
 * Lets the user drag touch HUD controls over a scaled mock of the game screen. All positions are
 * kept in design units and converted to pixels only for drawing and touch. onDraw first fits a
 * letterboxed area with the design aspect, then paints the mock background and each editable
 * element with its guides and grab handle. Touches are mapped back to design units and passed to
 * the editor as press, drag and release. The listener gets the editor's layout when a gesture ends
 * and after mirror or reset.
 */
package com.normerel.zalsalix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.normerel.zalsalix.input.touch.TouchHudEditor;
import com.normerel.zalsalix.input.touch.TouchHudLayout;

/** Freeform editor of the touch HUD: drag each control wherever it should sit. */
final class TouchLayoutView extends View {

	/**
	 * Called with the editor's layout after each finished gesture, mirror or reset, not on every
	 * drag step.
	 */
	interface Listener {
		void changed(TouchHudLayout layout);
	}

	private final TouchHudEditor editor;
	/**
	 * Design bounds: index 0 and 1 are the left and right x, 2 is the height, and 3 is the top of
	 * the panel drawn along the bottom of the mock.
	 */
	private final float[] screen;
	/**
	 * Colors for the selected element and for all others; strokes use them whole, the translucent
	 * fill only their RGB.
	 */
	private final int gold;
	private final int text;
	private final Listener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF area = new RectF();
	private final float[] handle = new float[2];
	/**
	 * Id of the finger that began the current gesture; moves from other fingers are ignored.
	 */
	private int activePointer = MotionEvent.INVALID_POINTER_ID;

	public TouchLayoutView(final Context context, final TouchHudEditor editor, final float[] screen, final int gold,
			final int text, final Listener listener) {
		super(context);
		this.editor = editor;
		this.screen = screen;
		this.gold = gold;
		this.text = text;
		this.listener = listener;
	}

	/**
	 * Editor rects are x, y, width, height in design units with y growing upward, so the top edge
	 * comes from y plus height. Example: rect {0.1, 0.2, 0.3, 0.1} with unit 500 and area bottom
	 * 800 gives top 800 - 0.3*500 = 650 and bottom 700.
	 */
	private void drawElement(final Canvas canvas, final TouchHudLayout.Element element, final boolean selected) {
		final float[] rect = this.editor.rect(element);
		final float left = px(rect[0]), right = px(rect[0] + rect[2]);
		final float top = py(rect[1] + rect[3]);
		final float bottom = py(rect[1]);
		final int color = selected ? this.gold : this.text;
		final float stroke = Math.max(2, unit() * 0.003f);

		this.paint.setStyle(Paint.Style.FILL);
		// Keeps the color's RGB but swaps in a low alpha, a little more opaque when selected.
		this.paint.setColor((selected ? 0x38000000 : 0x1e000000) | (color & 0xffffff));
		canvas.drawRect(left, top, right, bottom, this.paint);
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeWidth(stroke);
		this.paint.setColor(color);
		canvas.drawRect(left, top, right, bottom, this.paint);

		// Drawn guides mark what each element does.
		this.paint.setStyle(Paint.Style.FILL);
		this.paint.setTextAlign(Paint.Align.CENTER);
		this.paint.setTextSize(Math.max(12, unit() * 0.026f));
		switch (element) {
		case GROUPS -> {
			// Divider lines across the group bar.
			final float step = (bottom - top) / 11;
			for (int i = 1; i <= 10; i++) {
				canvas.drawLine(left, top + step * i, right, top + step * i, this.paint);
			}
		}
		case HEROES -> {
			// Row pitch is the element's height scaled by 0.056/0.374, and each of the seven
			// squares is as tall as the element is wide.
			final float cell = (bottom - top) * 0.056f / 0.374f;
			this.paint.setStyle(Paint.Style.STROKE);
			for (int row = 0; row < 7; row++) {
				canvas.drawRect(left, top + row * cell, right, top + row * cell + (right - left), this.paint);
			}
		}
		// The 0.35 text-size offset lowers the baseline so the label sits near the vertical
		// center.
		case SHIFT ->
			canvas.drawText("Shift", (left + right) / 2, (top + bottom) / 2 + this.paint.getTextSize() * 0.35f,
					this.paint);
		default ->
			canvas.drawText("Idle", (left + right) / 2, (top + bottom) / 2 + this.paint.getTextSize() * 0.35f,
					this.paint);
		}

		// Grab handle for moving the element.
		this.editor.handle(element, this.handle);
		// The grip is a square 0.034 design units wide, centered on the handle point, filled in
		// the element's color and outlined in black.
		final float grip = unit() * 0.034f;
		this.paint.setStyle(Paint.Style.FILL);
		this.paint.setColor(color);
		canvas.drawRect(px(this.handle[0]) - grip / 2, py(this.handle[1]) - grip / 2, px(this.handle[0]) + grip / 2,
				py(this.handle[1]) + grip / 2, this.paint);
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setColor(0xff000000);
		canvas.drawRect(px(this.handle[0]) - grip / 2, py(this.handle[1]) - grip / 2, px(this.handle[0]) + grip / 2,
				py(this.handle[1]) + grip / 2, this.paint);
	}

	/**
	 * Sets area to the largest centered rectangle with the design aspect. Example: a 1000 by 1000
	 * view with design width 1.6 and height 1.0 gives a 1000 by 625 area with top 187.5; if that
	 * is too tall, height is capped and width shrinks to match.
	 */
	private void fit() {
		final float aspect = (this.screen[1] - this.screen[0]) / this.screen[2];
		float width = getWidth();
		float height = width / aspect;
		if (height > getHeight()) {
			height = getHeight();
			width = height * aspect;
		}
		this.area.set((getWidth() - width) / 2, (getHeight() - height) / 2, (getWidth() + width) / 2,
				(getHeight() + height) / 2);
	}

	private float px(final float x) {
		return this.area.left + (x - this.screen[0]) * unit();
	}

	/**
	 * Design y counts upward from the area's bottom edge, pixel y downward.
	 */
	private float py(final float y) {
		return this.area.bottom - y * unit();
	}

	public void mirror() {
		this.editor.mirror();
		this.listener.changed(this.editor.layout());
		invalidate();
	}

	@Override
	public void onDraw(final Canvas canvas) {
		// Recomputed on each draw, so the area follows any change of view size.
		fit();

		// Mock game screen behind the controls.
		this.paint.setStyle(Paint.Style.FILL);
		this.paint.setColor(0xff263e22);
		canvas.drawRect(this.area, this.paint);
		this.paint.setColor(0xff2a211b);
		canvas.drawRect(this.area.left, py(this.screen[3]), this.area.right, this.area.bottom, this.paint);
		this.paint.setColor(0xff14281e);
		// Fixed decoration at constant design coordinates, independent of the layout.
		canvas.drawRect(px(0.010f), py(0.120f), px(0.150f), py(0.010f), this.paint);
		this.paint.setColor(0xff1a1a1a);
		canvas.drawRect(px(0.600f), py(0.120f), px(0.790f), py(0.010f), this.paint);
		this.paint.setColor(0xff463c32);
		// Six slots 0.035 wide at a 0.040 pitch, spanning x 0.280 to 0.515.
		for (int i = 0; i < 6; i++) {
			final float left = 0.280f + i * 0.040f;
			canvas.drawRect(px(left), py(0.090f), px(left + 0.035f), py(0.050f), this.paint);
		}

		final TouchHudLayout.Element selected = this.editor.selected();
		for (final TouchHudLayout.Element element : TouchHudLayout.Element.values()) {
			if (this.editor.isEditable(element)) {
				drawElement(canvas, element, element == selected);
			}
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN -> {
			// Keep parent views from intercepting the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			this.activePointer = event.getPointerId(0);
			this.editor.press(designX(event.getX()), designY(event.getY()));
			invalidate();
			return true;
		}
		case MotionEvent.ACTION_MOVE -> {
			// findPointerIndex gives -1 once the tracked finger is gone, which skips the step.
			final int index = event.findPointerIndex(this.activePointer);
			if (index >= 0) {
				this.editor.drag(designX(event.getX(index)), designY(event.getY(index)));
				invalidate();
			}
			return true;
		}
		case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
			this.activePointer = MotionEvent.INVALID_POINTER_ID;
			this.editor.release();
			// Reported once per gesture, also when it was cancelled.
			this.listener.changed(this.editor.layout());
			invalidate();
			return true;
		}
		default -> {
			// Returning true for other actions keeps this view receiving the rest of the gesture.
			return true;
		}
		}
	}

	public void reset() {
		this.editor.reset();
		this.listener.changed(this.editor.layout());
		invalidate();
	}

	/**
	 * Inverse of px and py; both divide by unit(), so they rely on the area from the latest draw.
	 */
	private float designX(final float x) {
		return this.screen[0] + (x - this.area.left) / unit();
	}

	private float designY(final float y) {
		return (this.area.bottom - y) / unit();
	}

	/**
	 * Pixels per design unit.
	 */
	private float unit() {
		return this.area.height() / this.screen[2];
	}
}
