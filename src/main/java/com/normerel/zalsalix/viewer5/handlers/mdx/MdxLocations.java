/*
 * Looks up a fixed set of uniform and vertex attribute locations from a libGDX ShaderProgram by
 * name and keeps them as final ints, so callers can read them without querying the program again.
 * For a CachedShaderProgram the result is stored on the program itself and reused until the
 * program's link count changes. Any other program gets a fresh lookup on every call. Two mutable
 * ground-fog fields travel with the locations but are not filled in here.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.normerel.zalsalix.viewer5.gl.CachedShaderProgram;

final class MdxLocations {
	/**
	 * Link count of the program when these locations were fetched; of() compares it with the
	 * program's current count to spot a relink, after which stored locations may no longer be
	 * valid. Uncached programs always get 0 and it is never compared.
	 */
	private final int links;

	/**
	 * Uniform locations: a name the program lacks yields -1 rather than an error, because the
	 * lookup is non-pedantic.
	 */
	final int mvp;
	final int vp;
	final int mv;
	final int lightTexture;
	final int lightCount;
	final int lightTextureHeight;
	final int hasBones;
	final int boneMap;
	final int vectorSize;
	final int rowSize;
	final int boneBase;
	final int texture;
	final int vertexColor;
	final int geosetColor;
	final int layerAlpha;
	final int filterMode;
	final int unshaded;
	final int unfogged;
	final int uvTrans;
	final int uvRot;
	final int uvScale;
	final int diffuseMap;
	final int normalsMap;
	final int ormMap;
	final int emissiveMap;
	final int teamColorMap;
	final int environmentMap;
	final int iblParams;
	final int tone;
	final int unlit;
	final int eyePos;
	final int fogColor;
	final int fogParams;
	final int fogHeight;
	final int groundFog;
	final int groundFogOfWarMap;
	final int groundMapping;
	final int fogTexel;

	/**
	 * Attribute locations: libGDX returns -1 for attributes the program does not declare.
	 */
	final int position;
	final int normal;
	final int uv;
	final int bones;
	final int boneNumber;
	final int extendedBones;
	final int tangent;
	final int weights;

	/**
	 * Not set by this class, so they start as false and null until other code assigns them.
	 */
	boolean groundFogOn;
	float[] groundFogPlacement;

	/**
	 * Private so that instances come from of(), which decides whether a stored instance can be
	 * reused.
	 */
	private MdxLocations(final ShaderProgram program, final int links) {
		this.links = links;

		this.mvp = uniform(program, "u_mvp");
		this.vp = uniform(program, "u_VP");
		this.mv = uniform(program, "u_MV");
		this.lightTexture = uniform(program, "u_lightTexture");
		this.lightCount = uniform(program, "u_lightCount");
		this.lightTextureHeight = uniform(program, "u_lightTextureHeight");
		this.hasBones = uniform(program, "u_hasBones");
		this.boneMap = uniform(program, "u_boneMap");
		this.vectorSize = uniform(program, "u_vectorSize");
		this.rowSize = uniform(program, "u_rowSize");
		this.boneBase = uniform(program, "u_boneBase");
		this.texture = uniform(program, "u_texture");
		this.vertexColor = uniform(program, "u_vertexColor");
		this.geosetColor = uniform(program, "u_geosetColor");
		this.layerAlpha = uniform(program, "u_layerAlpha");
		this.filterMode = uniform(program, "u_filterMode");
		this.unshaded = uniform(program, "u_unshaded");
		this.unfogged = uniform(program, "u_unfogged");
		this.uvTrans = uniform(program, "u_uvTrans");
		this.uvRot = uniform(program, "u_uvRot");
		this.uvScale = uniform(program, "u_uvScale");
		this.diffuseMap = uniform(program, "u_diffuseMap");
		this.normalsMap = uniform(program, "u_normalsMap");
		this.ormMap = uniform(program, "u_ormMap");
		this.emissiveMap = uniform(program, "u_emissiveMap");
		this.teamColorMap = uniform(program, "u_teamColorMap");
		this.environmentMap = uniform(program, "u_environmentMap");
		this.iblParams = uniform(program, "u_iblParams");
		this.tone = uniform(program, "u_tone");
		this.unlit = uniform(program, "u_unlit");
		this.eyePos = uniform(program, "u_eyePos");
		this.fogColor = uniform(program, "u_fogColor");
		this.fogParams = uniform(program, "u_fogParams");
		this.fogHeight = uniform(program, "u_fogHeight");
		this.groundFog = uniform(program, "u_groundFog");
		this.groundFogOfWarMap = uniform(program, "u_groundFogOfWarMap");
		this.groundMapping = uniform(program, "u_groundMapping");
		this.fogTexel = uniform(program, "u_fogTexel");

		this.position = program.getAttributeLocation("a_position");
		this.normal = program.getAttributeLocation("a_normal");
		this.uv = program.getAttributeLocation("a_uv");
		this.bones = program.getAttributeLocation("a_bones");
		this.boneNumber = program.getAttributeLocation("a_boneNumber");
		this.extendedBones = program.getAttributeLocation("a_extendedBones");
		this.tangent = program.getAttributeLocation("a_tangent");
		this.weights = program.getAttributeLocation("a_weights");
	}

	/**
	 * On the first call the holder is null, so locations are fetched and stored. If they were
	 * fetched at link count 1 and the program has since been relinked to count 2, the counts
	 * differ and the stored holder is replaced.
	 */
	public static MdxLocations of(final ShaderProgram program) {
		if (program instanceof CachedShaderProgram) {
			final CachedShaderProgram cached = (CachedShaderProgram) program;
			final MdxLocations holder = (MdxLocations) cached.getHolder();

			// Reuse the cached locations unless the program was relinked since they were fetched
			if ((holder != null) && (holder.links == cached.getLinks())) {
				return holder;
			}

			final MdxLocations locations = new MdxLocations(program, cached.getLinks());
			cached.setHolder(locations);

			return locations;
		}

		// Plain programs have nowhere to store the result, so each call repeats all the lookups.
		return new MdxLocations(program, 0);
	}

	private static int uniform(final ShaderProgram program, final String name) {
		// Passing false turns off pedantic mode, so a missing uniform gives -1 instead of
		// throwing.
		return program.fetchUniformLocation(name, false);
	}
}
