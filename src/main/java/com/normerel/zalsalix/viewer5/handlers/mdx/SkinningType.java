/*
 * A plain enum of three constants that carry no fields or methods of their own.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

/**
 * How a geoset's vertices follow the bones: by vertex groups of up to four bones, of up to eight,
 * or by a skin of four weighted bones a vertex.
 */
public enum SkinningType {
	VertexGroups, ExtendedVertexGroups, Skin;
}
