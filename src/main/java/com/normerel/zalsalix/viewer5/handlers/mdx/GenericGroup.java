/*
 * Base for render groups that hold a list of object indices and turn it into a cached int array
 * for rendering.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;
import java.util.List;

public abstract class GenericGroup {
	private int[] objectArray = new int[0];
	public final List<Integer> objects = new ArrayList<>();

	public abstract void render(MdxComplexInstance instance, Matrix4 mvp);

	public int[] getObjectArray() {
		// The array is rebuilt only when its length differs from the list size, so appending
		// objects refreshes it on the next call; an empty list returns the initial empty array.
		if (this.objectArray.length != this.objects.size()) {
			final int[] objectArray = new int[this.objects.size()];

			for (int i = 0, l = objectArray.length; i < l; i++) {
				objectArray[i] = this.objects.get(i);
			}

			this.objectArray = objectArray;
		}

		return this.objectArray;
	}
}
