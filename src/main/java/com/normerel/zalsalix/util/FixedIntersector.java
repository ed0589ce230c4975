package com.normerel.zalsalix.util;

import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.Ray;

/**
 * Ray/triangle test that also accepts a ray starting inside a coplanar triangle. It shares static
 * temporaries, so calls must not overlap across threads.
 */
public class FixedIntersector {
	// temp variables
	private static final Vector3 edge1 = new Vector3();
	private static final Vector3 edge2 = new Vector3();
	private static final Vector3 pvec = new Vector3();
	private static final Plane plane = new Plane(new Vector3(), 0);
	private static final Vector3 tvec = new Vector3();

	public static boolean intersectRayTriangle(Ray ray, Vector3 t0, Vector3 t1, Vector3 t2, Vector3 intersection) {

		// first we check if the face has no surface (t1 and t2 coincide)
		if (t1.epsilonEquals(t2, MathUtils.FLOAT_ROUNDING_ERROR)) {
			return false;
		}

		// find vectors for two edges sharing vertex/point t0
		Vector3 edge1 = FixedIntersector.edge1;
		edge1.set(t1);
		edge1.sub(t0);
		Vector3 edge2 = FixedIntersector.edge2;
		edge2.set(t2);
		edge2.sub(t0);

		// begin calculating determinant - also used to calculate U parameter
		Vector3 pvec = FixedIntersector.pvec;
		pvec.set(ray.direction);
		pvec.crs(edge2);

		// if determinant is near zero, ray lies in plane of triangle
		float det = edge1.dot(pvec);

		// A ray parallel to the plane can only hit when its origin lies on the plane inside the
		// triangle; the origin is then the hit.
		if (MathUtils.isZero(det)) {
			Plane plane = FixedIntersector.plane;

			plane.set(t0, t1, t2);

			if (plane.testPoint(ray.origin) == Plane.PlaneSide.OnPlane
					&& Intersector.isPointInTriangle(ray.origin, t0, t1, t2)) {
				if (intersection != null) {
					intersection.set(ray.origin);
				}
				return true;
			}
			return false;
		}

		// det is nonzero here, so the division is defined.
		float inv_det = 1.0f / det;

		// calculate distance from t0 to ray origin
		tvec.set(ray.origin);
		tvec.sub(t0);

		// calculate U parameter and test bound
		float u = tvec.dot(pvec) * inv_det;

		// u, v and 1-u-v are barycentric weights; any negative weight puts the point outside the
		// triangle.
		if ((u < 0.f) || (u > 1.f)) {
			return false;
		}

		// prepare to test V parameter
		tvec.crs(edge1);

		// calculate V parameter and test bound
		float v = ray.direction.dot(tvec) * inv_det;

		if ((v < 0.f) || ((u + v) > 1.f)) {
			return false;
		}

		// calculate t
		float t = edge2.dot(tvec) * inv_det;
		// ray does not intersect if factor is negative
		if (t < 0f) {
			return false;
		}

		if (intersection != null) {
			// intersection at (or extremely close to) the ray origin
			if (t <= 0.000001f) {
				intersection.set(ray.origin);
			}
			else {
				ray.getEndPoint(intersection, t);
			}
		}

		return true;
	}
}
