/*
 * Keeps a camera's projection, viewport and pose, and derives from them the view, projection and
 * view-projection matrices, the world-space axes and six normalized frustum planes. Every setter
 * except setLocation and setRotation ends in update, which rebuilds all derived values in order.
 * After those two setters the caller must call update before the matrices, worldToScreen,
 * screenToWorldRay or testSphere reflect the change. An orthographic box, once set, stays in force
 * until perspective is called.
 */
package com.normerel.zalsalix.viewer5;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;

/**
 * A scene camera: a perspective (or orthographic) projection over a viewport rectangle, and a
 * location with a rotation. The camera looks down its own -Z axis, so
 * {@link #directionZ} points behind it.
 */
public class Camera {
	public final Rectangle rect = new Rectangle();
	public final Vector3 location = new Vector3();
	/**
	 * From camera space to world space.
	 */
	public final Quaternion rotation = new Quaternion();
	public final Vector3 directionX = new Vector3(1, 0, 0);
	public final Vector3 directionY = new Vector3(0, 1, 0);
	public final Vector3 directionZ = new Vector3(0, 0, 1);
	public final Matrix4 projectionMatrix = new Matrix4();
	public final Matrix4 viewMatrix = new Matrix4();
	public final Matrix4 viewProjectionMatrix = new Matrix4();
	/** Vertical field of view in radians. */
	private float fov = MathUtils.PI / 4;
	private float aspect = 1;
	private float nearClipPlane = 1;
	private float farClipPlane = 10000;
	private final Quaternion inverseRotation = new Quaternion();
	private final Vector3 projectTemp = new Vector3();
	private final Matrix4 inverseViewProjection = new Matrix4();
	/** Left, right, bottom and top of an orthographic projection, which stands while set. */
	private float[] orthographic;
	/** The six planes of the view, a, b, c and d each, inside where ax + by + cz + d >= 0. */
	private final float[] planes = new float[24];

	public Camera() {
		update();
	}

	/**
	 * Sets the perspective; fieldOfView is vertical, in radians.
	 */
	public void perspective(final float fieldOfView, final float aspectRatio, final float near, final float far) {
		this.fov = fieldOfView;
		this.aspect = aspectRatio;
		this.nearClipPlane = near;
		this.farClipPlane = far;
		// Clearing the box switches update back to a perspective matrix.
		this.orthographic = null;
		update();
	}

	/**
	 * Sets an orthographic projection of the box, as the interface's scene has.
	 */
	public void ortho(final float left, final float right, final float bottom, final float top, final float near,
			final float far) {
		this.orthographic = new float[] { left, right, bottom, top };
		this.nearClipPlane = near;
		this.farClipPlane = far;
		update();
	}

	/**
	 * Sets the viewport; the aspect ratio follows it.
	 */
	public void viewport(final Rectangle viewport) {
		viewport(viewport.x, viewport.y, viewport.width, viewport.height);
	}

	public void viewport(final float x, final float y, final float width, final float height) {
		this.rect.set(x, y, width, height);
		// An empty viewport hides the scene and keeps the last aspect.
		if (height > 0) {
			this.aspect = width / height;
		}
		update();
	}

	/**
	 * Places the camera at location, looking at target with worldUp as its up.
	 */
	public void moveToAndFace(final Vector3 location, final Vector3 target, final Vector3 worldUp) {
		this.location.set(location);
		this.viewMatrix.setToLookAt(location, target, worldUp);
		// getRotation with normalizing gives the world-to-camera rotation of the look-at matrix;
		// its conjugate, the inverse of a unit quaternion, is the camera-to-world rotation this
		// class keeps, and update rebuilds the view matrix from it.
		this.viewMatrix.getRotation(this.rotation, true).conjugate();
		update();
	}

	/** Places the camera; {@link #update} takes it in. */
	public void setLocation(final Vector3 location) {
		this.location.set(location);
	}

	/** Turns the camera; {@link #update} takes it in. */
	public void setRotation(final Quaternion rotation) {
		this.rotation.set(rotation);
	}

	/**
	 * Where a point of the world shows in the viewport, in screen pixels from its bottom left (the
	 * y of GL).
	 */
	public Vector2 worldToScreen(final Vector2 out, final Vector3 world) {
		// prj multiplies and divides by w, giving device coordinates from -1 to 1, which then map
		// to pixels: an x of 0 lands at rect.x + rect.width / 2.
		this.projectTemp.set(world).prj(this.viewProjectionMatrix);
		return out.set(this.rect.x + (((this.projectTemp.x + 1) / 2) * this.rect.width),
				this.rect.y + (((this.projectTemp.y + 1) / 2) * this.rect.height));
	}

	/**
	 * The ray from the camera through a point of the viewport, in screen pixels from its bottom
	 * left (the y of GL).
	 */
	public Ray screenToWorldRay(final Ray out, final float screenX, final float screenY) {
		this.inverseViewProjection.set(this.viewProjectionMatrix).inv();
		final float x = (((screenX - this.rect.x) / this.rect.width) * 2) - 1;
		final float y = (((screenY - this.rect.y) / this.rect.height) * 2) - 1;
		// Device depth -1 is the near plane and 1 the far plane, so the ray starts on the near
		// plane and points toward the matching far point.
		out.origin.set(x, y, -1).prj(this.inverseViewProjection);
		out.direction.set(x, y, 1).prj(this.inverseViewProjection).sub(out.origin).nor();
		return out;
	}

	/** Takes the other camera's projection and viewport. */
	public void copyProjection(final Camera other) {
		this.rect.set(other.rect);
		this.fov = other.fov;
		this.aspect = other.aspect;
		this.nearClipPlane = other.nearClipPlane;
		this.farClipPlane = other.farClipPlane;
		// The box is cloned so the two cameras never share one array; location and rotation are
		// not copied.
		this.orthographic = other.orthographic == null ? null : other.orthographic.clone();
		update();
	}

	public float getAspect() {
		return this.aspect;
	}

	public float getFov() {
		return this.fov;
	}

	/**
	 * Recomputes the matrices and directions from the projection, location and
	 * rotation.
	 */
	public void update() {
		if (this.orthographic != null) {
			this.projectionMatrix.setToOrtho(this.orthographic[0], this.orthographic[1], this.orthographic[2],
					this.orthographic[3], this.nearClipPlane, this.farClipPlane);
		}
		else {
			// setToProjection takes degrees, so the stored radians are converted; the default PI /
			// 4 becomes 45.
			this.projectionMatrix.setToProjection(this.nearClipPlane, this.farClipPlane, this.fov * MathUtils.radDeg,
					this.aspect);
		}
		this.inverseRotation.set(this.rotation).conjugate();
		// This is the inverse pose: the translation is undone first, then the rotation, so a point
		// at location lands at the camera-space origin.
		this.viewMatrix.set(this.inverseRotation).translate(-this.location.x, -this.location.y, -this.location.z);
		this.viewProjectionMatrix.set(this.projectionMatrix).mul(this.viewMatrix);
		this.rotation.transform(this.directionX.set(1, 0, 0));
		this.rotation.transform(this.directionY.set(0, 1, 0));
		this.rotation.transform(this.directionZ.set(0, 0, 1));
		// Each plane is the last row of the matrix plus or minus another row (column-major values).
		final float[] m = this.viewProjectionMatrix.val;
		for (int plane = 0; plane < 6; plane++) {
			// Plane pairs use rows 0, 1 and 2: planes 0 and 1 bound x (left, right), 2 and 3 bound
			// y (bottom, top), and 4 and 5 bound depth (near, far); the even plane of each pair
			// adds the row and the odd one subtracts it.
			final int row = plane / 2;
			final float sign = (plane % 2) == 0 ? 1 : -1;
			float length = 0;
			for (int i = 0; i < 4; i++) {
				// m[i * 4 + r] is row r of column i, so this adds that row's entry to the fourth
				// row's entry, or subtracts it.
				final float value = m[(i * 4) + 3] + (sign * m[(i * 4) + row]);
				this.planes[(plane * 4) + i] = value;
				length += i < 3 ? value * value : 0;
			}
			// Dividing by the length of (a, b, c) makes the plane expression a true distance,
			// which testSphere compares with the radius; a zero length is left undivided.
			length = (float) Math.sqrt(length);
			for (int i = 0; (i < 4) && (length > 0); i++) {
				this.planes[(plane * 4) + i] /= length;
			}
		}
	}

	/**
	 * Whether a sphere reaches into the camera's view.
	 */
	public boolean testSphere(final Vector3 center, final float radius) {
		for (int plane = 0; plane < 24; plane += 4) {
			final float[] p = this.planes;
			// The sphere is rejected only when it lies wholly on the outer side of one plane,
			// further away than its radius.
			if (((p[plane] * center.x) + (p[plane + 1] * center.y) + (p[plane + 2] * center.z) + p[plane + 3]) < -radius) {
				return false;
			}
		}
		return true;
	}
}
