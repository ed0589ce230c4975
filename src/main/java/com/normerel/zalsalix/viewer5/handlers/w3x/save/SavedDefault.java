package com.normerel.zalsalix.viewer5.handlers.w3x.save;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Annotates a single field with a custom default value. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SavedDefault {
	/**
	 * The default as text, applied to every field in the annotated declaration.
	 */
	String value();
}
