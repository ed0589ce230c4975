/*
 * Collects one parsed frame block in mutable containers: fields by name in a map, flags in a set,
 * and points, anchors, menu items and nested frames in lists that keep their order of addition. A
 * definition is filled through set, addFlag and the add overloads, and may first copy a template
 * through inheritFrom. That order matters, because inheriting after setting would let the
 * template's fields overwrite the frame's own. The getters hand out the live lists, so changes
 * made through them alter the definition.
 */
package com.normerel.zalsalix.parsers.fdf.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.normerel.zalsalix.parsers.fdf.datamodel.fields.FrameDefinitionField;

/**
 * One frame or component of an FDF file: its named fields, its flags, the
 * points that place it, its menu items and the frames nested in it.
 */
public class FrameDefinition {
	private final FrameClass frameClass;
	private final String frameType;
	private final String name;
	/**
	 * One value per key, so setting a key again replaces its field.
	 */
	private final Map<String, FrameDefinitionField> fields = new HashMap<>();
	/**
	 * A set, so adding a flag twice keeps one copy.
	 */
	private final Set<String> flags = new HashSet<>();
	private final List<SetPointDefinition> setPoints = new ArrayList<>();
	private final List<AnchorDefinition> anchors = new ArrayList<>();
	private final List<MenuItem> menuItems = new ArrayList<>();
	private final List<FrameDefinition> innerFrames = new ArrayList<>();

	/**
	 * @param frameType the frame's type, such as "BACKDROP"; null for a component
	 * @param name      the frame's name; null for an anonymous component
	 */
	public FrameDefinition(final FrameClass frameClass, final String frameType, final String name) {
		this.frameClass = frameClass;
		this.frameType = frameType;
		this.name = name;
	}

	/**
	 * Takes the template's fields, flags, points and menu items, and with
	 * children also its nested frames. Fields set afterwards replace the inherited
	 * ones; points, menu items and frames added afterwards come after them.
	 */
	public void inheritFrom(final FrameDefinition template, final boolean withChildren) {
		// Copies references only: the inherited field objects, points and inner frames are the
		// same objects the template holds.
		this.fields.putAll(template.fields);
		this.flags.addAll(template.flags);
		this.setPoints.addAll(template.setPoints);
		this.anchors.addAll(template.anchors);
		this.menuItems.addAll(template.menuItems);
		// Without children the template's nested frames are left out, while everything else is
		// still taken.
		if (withChildren) {
			this.innerFrames.addAll(template.innerFrames);
		}
	}

	public void set(final String key, final FrameDefinitionField value) {
		this.fields.put(key, value);
	}

	/**
	 * The field of that name, or null.
	 */
	public FrameDefinitionField get(final String key) {
		return this.fields.get(key);
	}

	public void addFlag(final String flag) {
		this.flags.add(flag);
	}

	/**
	 * Whether the flag (such as SetAllPoints or DecorateFileNames) is set.
	 */
	public boolean has(final String flag) {
		return this.flags.contains(flag);
	}

	public void add(final SetPointDefinition setPoint) {
		this.setPoints.add(setPoint);
	}

	public void add(final AnchorDefinition anchor) {
		this.anchors.add(anchor);
	}

	public void add(final MenuItem menuItem) {
		this.menuItems.add(menuItem);
	}

	public void add(final FrameDefinition innerFrame) {
		this.innerFrames.add(innerFrame);
	}

	public FrameClass getFrameClass() {
		return this.frameClass;
	}

	public String getFrameType() {
		return this.frameType;
	}

	public String getName() {
		return this.name;
	}

	public List<SetPointDefinition> getSetPoints() {
		return this.setPoints;
	}

	public List<AnchorDefinition> getAnchors() {
		return this.anchors;
	}

	public List<MenuItem> getMenuItems() {
		return this.menuItems;
	}

	public List<FrameDefinition> getInnerFrames() {
		return this.innerFrames;
	}
}
