/*
 * Declares a field-only annotation kept at runtime, so reflection can read its strings.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.save;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Annotates a field's former names. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SavedFormerly {
	/**
	 * Being named value lets usages omit the element name, and one string needs no braces.
	 */
	String[] value();
}
