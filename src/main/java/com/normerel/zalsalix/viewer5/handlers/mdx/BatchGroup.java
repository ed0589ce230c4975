/*
 * Draws the batches a group lists for one instance; the group's object array holds indices into
 * model.batches. render sets the geoset program's shared uniforms once and binds the model's
 * vertex and index buffers. Then, per batch, it binds layer state, texture, colours, UV transform
 * and vertex attributes before drawing the triangles. renderShadow and renderShadowMesh reuse the
 * same skinning setup for silhouettes; renderShadowMesh draws from a shared welded mesh whose
 * binding the caller's ProgramState tracks. render and renderShadow finish by disabling the
 * attributes they may have enabled.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.normerel.zalsalix.viewer5.Scene;
import com.normerel.zalsalix.viewer5.Texture;
import com.normerel.zalsalix.viewer5.gl.DrawState;

/**
 * Batches of a model that draw one after the other with one program: all HD or not, of one
 * skinning type. Each batch binds its layer's texture and blending and draws its geoset's
 * triangles, unless the geoset or layer is invisible at the instance's frame.
 */
public class BatchGroup extends GenericGroup {
	/** Geosets and layers fainter than this are not drawn. */
	private static final float HIDDEN = 0.01f;
	/**
	 * Identity UV transform for layers without a valid texture animation: no offset, identity
	 * quaternion, unit scale.
	 */
	private static final float[] NO_TRANSLATION = { 0, 0, 0 };
	private static final float[] NO_ROTATION = { 0, 0, 0, 1 };
	private static final float[] NO_SCALE = { 1, 1, 1 };

	public final MdxModel model;
	public final boolean hd;
	public final SkinningType skinningType;

	public BatchGroup(final MdxModel model, final boolean hd, final SkinningType skinningType) {
		this.model = model;
		this.hd = hd;
		this.skinningType = skinningType;
	}

	/**
	 * Draws the batches with the view-projection matrix; the bones place them in the world.
	 */
	@Override
	public void render(final MdxComplexInstance instance, final Matrix4 mvp) {
		final MdxModel model = this.model;
		final GL20 gl = model.viewer.gl;
		// The program is chosen by the group's skinning type, so every batch in the group must
		// share that type.
		final ShaderProgram shader = model.handler.shaders(model.viewer).geosets(this.skinningType);
		model.viewer.webGL.useShaderProgram(shader);
		final MdxLocations locations = MdxLocations.of(shader);
		shader.setUniformMatrix(locations.vp, mvp);
		// Bones are bound once per instance; each batch's bone attributes index into them.
		instance.bindBones(shader);
		final float[] vertexColor = instance.vertexColor;
		shader.setUniformf(locations.vertexColor, vertexColor[0], vertexColor[1], vertexColor[2], vertexColor[3]);
		final Scene scene = instance.scene;
		MdxShaders.fog(shader, scene.fogSettings, scene.camera.location.x, scene.camera.location.y,
				scene.camera.location.z);
		shader.setUniformi(locations.texture, 0);
		gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, model.arrayBuffer);
		gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, model.elementBuffer);
		for (final int index : getObjectArray()) {
			final Batch batch = model.batches.get(index);
			final Geoset geoset = batch.geoset;
			final Layer layer = batch.layer;
			final float geosetAlpha = instance.geosetColors[(geoset.index * 4) + 3];
			final float layerAlpha = instance.layerAlphas[layer.index];
			// Visibility uses the product of geoset, layer and instance alpha: 0.5 * 0.5 * 0.03 =
			// 0.0075 is under 0.01, so that batch is skipped.
			if ((geosetAlpha * layerAlpha * vertexColor[3]) < HIDDEN) {
				continue;
			}
			layer.bind(gl);
			// This runs after layer.bind, so the additive blend and disabled depth writes replace
			// whatever the layer set.
			if (instance.additiveOverrideMeshMode) {
				DrawState.blend(gl, true);
				DrawState.blendFunc(gl, GL20.GL_SRC_ALPHA, GL20.GL_ONE);
				DrawState.depthMask(gl, false);
			}
			// The instance maps each layer to a texture index, which getTexture resolves.
			bindTexture(instance, instance.getTexture(instance.layerTextures[layer.index]), 0);
			final int color = geoset.index * 4;
			// geosetColors holds four floats per geoset, so geoset 3 starts at 12.
			shader.setUniformf(locations.geosetColor, instance.geosetColors[color], instance.geosetColors[color + 1],
					instance.geosetColors[color + 2], geosetAlpha);
			shader.setUniformf(locations.layerAlpha, layerAlpha);
			shader.setUniformf(locations.filterMode, layer.filterMode);
			shader.setUniformi(locations.unshaded, layer.unshaded ? 1 : 0);
			shader.setUniformi(locations.unfogged, layer.unfogged ? 1 : 0);
			final int animation = layer.textureAnimationId;
			// Ids outside the model's animations, such as -1, fall back to the identity transform.
			final boolean animated = (animation >= 0) && (animation < model.textureAnimations.size());
			final float[] uv = instance.textureAnimationValues;
			// Each animation takes ten floats: translation 3, rotation quaternion 4, scale 3, so
			// animation 2 starts at 20. These are read only when animated is true.
			final int at = animation * 10;
			if (animated) {
				shader.setUniformf(locations.uvTrans, uv[at], uv[at + 1], uv[at + 2]);
				shader.setUniformf(locations.uvRot, uv[at + 3], uv[at + 4], uv[at + 5], uv[at + 6]);
				shader.setUniformf(locations.uvScale, uv[at + 7], uv[at + 8], uv[at + 9]);
			}
			else {
				shader.setUniformf(locations.uvTrans, NO_TRANSLATION[0], NO_TRANSLATION[1], NO_TRANSLATION[2]);
				shader.setUniformf(locations.uvRot, NO_ROTATION[0], NO_ROTATION[1], NO_ROTATION[2], NO_ROTATION[3]);
				shader.setUniformf(locations.uvScale, NO_SCALE[0], NO_SCALE[1], NO_SCALE[2]);
			}
			// Offsets are byte offsets into model.arrayBuffer; stride 0 means tightly packed data.
			attribute(shader, locations.position, 3, GL20.GL_FLOAT, false, geoset.positionOffset);
			attribute(shader, locations.normal, 3, GL20.GL_FLOAT, false, geoset.normalOffset);
			bindSkin(shader, geoset, layer, locations.uv, locations.bones, locations.boneNumber,
					locations.extendedBones, locations.weights);
			// faceOffset is a byte offset into the element buffer, whose indices are 16-bit.
			gl.glDrawElements(GL20.GL_TRIANGLES, geoset.elements, GL20.GL_UNSIGNED_SHORT, geoset.faceOffset);
		}
		// Disabling every location leaves no array enabled for whatever program draws next.
		disable(shader, locations.position, locations.normal, locations.uv, locations.bones, locations.boneNumber,
				locations.extendedBones, locations.weights);
	}

	/**
	 * Draws the batches' silhouettes with the shadow program the caster chose, from the model's
	 * own buffers and the instance's own bones; layers that cut out draw with their texture.
	 */
	public void renderShadow(final MdxComplexInstance instance, final ShaderProgram shader) {
		final MdxModel model = this.model;
		final GL20 gl = model.viewer.gl;
		instance.bindBones(shader);
		// Locations are looked up by name on each call because the caster supplies the program.
		// Attributes the program lacks come back negative, and attribute() skips them.
		final int position = shader.getAttributeLocation("a_position");
		final int uv = shader.getAttributeLocation("a_uv");
		final int bones = shader.getAttributeLocation("a_bones");
		final int boneNumber = shader.getAttributeLocation("a_boneNumber");
		final int extendedBones = shader.getAttributeLocation("a_extendedBones");
		final int weights = shader.getAttributeLocation("a_weights");
		final int cutout = shader.fetchUniformLocation("u_cutout", false);
		gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, model.arrayBuffer);
		gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, model.elementBuffer);
		for (final int index : getObjectArray()) {
			final Batch batch = model.batches.get(index);
			final Geoset geoset = batch.geoset;
			// Layers with filterMode above 2 cast no shadow, and geosets under the hidden
			// threshold are skipped. Layer alpha plays no part here.
			if ((instance.geosetColors[(geoset.index * 4) + 3] < HIDDEN) || (batch.layer.filterMode > 2)) {
				continue;
			}
			// filterMode 0 draws a solid silhouette; modes 1 and 2 bind the texture and set
			// u_cutout so the program can cut by it.
			final boolean cut = batch.layer.filterMode != 0;
			shader.setUniformi(cutout, cut ? 1 : 0);
			if (cut) {
				bindTexture(instance, instance.getTexture(instance.layerTextures[batch.layer.index]), 0);
			}
			attribute(shader, position, 3, GL20.GL_FLOAT, false, geoset.positionOffset);
			bindSkin(shader, geoset, batch.layer, uv, bones, boneNumber, extendedBones, weights);
			gl.glDrawElements(GL20.GL_TRIANGLES, geoset.elements, GL20.GL_UNSIGNED_SHORT, geoset.faceOffset);
		}
		disable(shader, position, uv, bones, boneNumber, extendedBones, weights);
	}

	/**
	 * Draws the batches' parts of the model's welded shadow mesh, whose buffers stay bound while
	 * the program state keeps the mesh.
	 */
	public void renderShadowMesh(final MdxComplexInstance instance, final ShaderProgram shader, final ShadowMesh mesh,
			final MdxShadowCaster.ProgramState programState) {
		final GL20 gl = this.model.viewer.gl;
		// Buffers and attributes are set up only when the mesh changes, so consecutive groups on
		// the same mesh draw without rebinding.
		if (programState.mesh != mesh) {
			programState.mesh = mesh;
			gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, mesh.vertexBuffer);
			gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, mesh.indexBuffer);
			for (final String name : new String[] { "a_position", "a_uv", "a_bones" }) {
				final int location = shader.getAttributeLocation(name);
				if (location >= 0) {
					shader.enableVertexAttribute(location);
				}
			}
			mesh.bind(shader);
		}
		for (final int index : getObjectArray()) {
			final Batch batch = this.model.batches.get(index);
			// A negative first or a zero count means the batch has no part in the mesh.
			if ((mesh.first[index] < 0) || (mesh.count[index] == 0)
					|| (instance.geosetColors[(batch.geoset.index * 4) + 3] < HIDDEN)) {
				continue;
			}
			programState.setCutout(shader, mesh.cutout[index]);
			if (mesh.cutout[index]) {
				bindTexture(instance, instance.getTexture(instance.layerTextures[batch.layer.index]), 0);
			}
			// first counts indices, so multiplying by 2 gives the byte offset into 16-bit indices.
			gl.glDrawElements(GL20.GL_TRIANGLES, mesh.count[index], GL20.GL_UNSIGNED_SHORT, mesh.first[index] * 2);
		}
	}

	private static void bindTexture(final MdxComplexInstance instance, final Texture texture, final int unit) {
		instance.model.viewer.webGL.bindTexture(texture, unit);
		// A null texture is still passed to bindTexture; only a real one is marked drawn.
		if (texture != null) {
			texture.markDrawn();
		}
	}

	/** The UV set of the layer and the bones of the geoset, by its skinning. */
	private static void bindSkin(final ShaderProgram shader, final Geoset geoset, final Layer layer, final int uv,
			final int bones, final int boneNumber, final int extendedBones, final int weights) {
		if (geoset.uvSets > 0) {
			// A layer asking for a UV set the geoset lacks gets the last one: coordId 2 on a
			// geoset with 2 sets uses set 1.
			final int set = Math.min(layer.coordId, geoset.uvSets - 1);
			// Each set holds two floats, 8 bytes, per vertex, so set 1 starts vertices * 8 bytes
			// after uvOffset.
			attribute(shader, uv, 2, GL20.GL_FLOAT, false, geoset.uvOffset + (set * geoset.vertices * 8));
		}
		if (geoset.skinningType == SkinningType.Skin) {
			// Skin vertices interleave 4 bone bytes and 4 weight bytes in an 8-byte stride; the
			// weights are normalized to 0..1.
			attribute(shader, bones, 4, GL20.GL_UNSIGNED_BYTE, false, 8, geoset.skinOffset);
			attribute(shader, weights, 4, GL20.GL_UNSIGNED_BYTE, true, 8, geoset.skinOffset + 4);
		}
		else {
			// The other skinning types read bone indices with the geoset's own stride. Extended
			// groups take four more bytes at +4, and each vertex has one bone-count byte.
			attribute(shader, bones, 4, GL20.GL_UNSIGNED_BYTE, false, geoset.skinStride, geoset.skinOffset);
			if (geoset.skinningType == SkinningType.ExtendedVertexGroups) {
				attribute(shader, extendedBones, 4, GL20.GL_UNSIGNED_BYTE, false, 8, geoset.skinOffset + 4);
			}
			attribute(shader, boneNumber, 1, GL20.GL_UNSIGNED_BYTE, false, 1, geoset.boneNumberOffset);
		}
	}

	private static void attribute(final ShaderProgram shader, final int location, final int size, final int type,
			final boolean normalize, final int offset) {
		attribute(shader, location, size, type, normalize, 0, offset);
	}

	static void attribute(final ShaderProgram shader, final int location, final int size, final int type,
			final boolean normalize, final int stride, final int offset) {
		// A negative location means the program lacks that attribute, so it is left alone.
		if (location >= 0) {
			shader.enableVertexAttribute(location);
			shader.setVertexAttribute(location, size, type, normalize, stride, offset);
		}
	}

	static void disable(final ShaderProgram shader, final int... locations) {
		for (final int location : locations) {
			if (location >= 0) {
				shader.disableVertexAttribute(location);
			}
		}
	}
}
