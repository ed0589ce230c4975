/*
 * Holds the shader programs for MDX drawing. The three geoset programs are compiled together on
 * the first geosets call, which then picks one by skinning type; the particle program is compiled
 * on the first particles call. The vertex sources share bone fetching and a finish step that moves
 * UVs and projects the position. Every fragment source shares the fog function, whose uniforms fog
 * fills from the scene's settings. dispose frees whatever was built.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.normerel.zalsalix.viewer5.FogSettings;
import com.normerel.zalsalix.viewer5.gl.WebGL;

/**
 * The programs that draw MDX models for one viewer: geosets by vertex groups, by extended vertex
 * groups and by skin, and the particles, ribbons and splats of emitters. Bones come from a float
 * texture, four texels a matrix, as {@link MdxShadowCaster} reads them. Built on first use.
 */
final class MdxShaders {
	/**
	 * Shared vertex prelude. fetchMatrix puts the bone's first texel at u_boneBase plus four per
	 * bone, splits that index into a row and a column scaled by u_vectorSize and u_rowSize, and
	 * adds half a step to sample texel centres. It reads four neighbouring texels as the matrix
	 * columns. finish shifts the UV so that rotation turns about (0.5, 0.5), rotates it by the
	 * quaternion u_uvRot in the v + 2q×(q×v + w·v) form, then scales and translates it.
	 */
	private static final String BONES = "    uniform mat4 u_VP;\r\n"
			+ "    uniform sampler2D u_boneMap;\r\n"
			+ "    uniform float u_vectorSize;\r\n"
			+ "    uniform float u_rowSize;\r\n"
			+ "    uniform float u_boneBase;\r\n"
			+ "    uniform vec3 u_uvTrans;\r\n"
			+ "    uniform vec4 u_uvRot;\r\n"
			+ "    uniform vec3 u_uvScale;\r\n"
			+ "    attribute vec3 a_position;\r\n"
			+ "    attribute vec3 a_normal;\r\n"
			+ "    attribute vec2 a_uv;\r\n"
			+ "    attribute vec4 a_bones;\r\n"
			+ "    varying vec3 v_normal;\r\n"
			+ "    varying vec2 v_uv;\r\n"
			+ "    varying vec3 v_position;\r\n"
			+ "    mat4 fetchMatrix(float bone) {\r\n"
			+ "      float texel = u_boneBase + bone * 4.0;\r\n"
			+ "      float row = floor(texel * u_vectorSize);\r\n"
			+ "      float column = (texel - row / u_vectorSize) * u_vectorSize + 0.5 * u_vectorSize;\r\n"
			+ "      row = row * u_rowSize + 0.5 * u_rowSize;\r\n"
			+ "      return mat4(texture2D(u_boneMap, vec2(column, row)),\r\n"
			+ "                  texture2D(u_boneMap, vec2(column + u_vectorSize, row)),\r\n"
			+ "                  texture2D(u_boneMap, vec2(column + u_vectorSize * 2.0, row)),\r\n"
			+ "                  texture2D(u_boneMap, vec2(column + u_vectorSize * 3.0, row)));\r\n"
			+ "    }\r\n"
			+ "    void finish(vec4 position, vec4 normal) {\r\n"
			+ "      vec3 uv = vec3(a_uv - 0.5, 0.0);\r\n"
			+ "      uv += 2.0 * cross(u_uvRot.xyz, cross(u_uvRot.xyz, uv) + u_uvRot.w * uv);\r\n"
			+ "      v_uv = (uv.xy + 0.5) * u_uvScale.xy + u_uvTrans.xy;\r\n"
			+ "      v_normal = normalize(normal.xyz);\r\n"
			+ "      v_position = position.xyz;\r\n"
			+ "      gl_Position = u_VP * vec4(position.xyz, 1.0);\r\n"
			+ "    }\r\n";

	/**
	 * Bone indices count from 1 here, so 0 marks an empty slot and is skipped. The used bones'
	 * transforms are summed and the sum is divided by a_boneNumber, which is held at 1 or more so
	 * that a vertex with no bones never divides by zero. EXTENDED_BONES adds four more slots. The
	 * normal sum stays undivided because finish normalizes it. Example: slots 3 and 5 with
	 * a_boneNumber 2 average the matrices at indices 2 and 4.
	 */
	private static final String VERTEX_GROUPS = BONES
			+ "    #ifdef EXTENDED_BONES\r\n"
			+ "    attribute vec4 a_extendedBones;\r\n"
			+ "    #endif\r\n"
			+ "    attribute float a_boneNumber;\r\n"
			+ "    void main() {\r\n"
			+ "      vec4 position = vec4(a_position, 1.0);\r\n"
			+ "      vec4 normal = vec4(a_normal, 0.0);\r\n"
			+ "      vec4 p = vec4(0.0);\r\n"
			+ "      vec4 n = vec4(0.0);\r\n"
			+ "      for (int i = 0; i < 4; i++) {\r\n"
			+ "        if (a_bones[i] > 0.0) {\r\n"
			+ "          mat4 bone = fetchMatrix(a_bones[i] - 1.0);\r\n"
			+ "          p += bone * position;\r\n"
			+ "          n += bone * normal;\r\n"
			+ "        }\r\n"
			+ "      }\r\n"
			+ "      #ifdef EXTENDED_BONES\r\n"
			+ "      for (int i = 0; i < 4; i++) {\r\n"
			+ "        if (a_extendedBones[i] > 0.0) {\r\n"
			+ "          mat4 bone = fetchMatrix(a_extendedBones[i] - 1.0);\r\n"
			+ "          p += bone * position;\r\n"
			+ "          n += bone * normal;\r\n"
			+ "        }\r\n"
			+ "      }\r\n"
			+ "      #endif\r\n"
			+ "      finish(p / max(a_boneNumber, 1.0), n);\r\n"
			+ "    }";

	/**
	 * Skin indices count from 0 and every slot is fetched. The four matrices are blended by
	 * a_weights before transforming, so weights that sum to 1 keep the vertex's scale.
	 */
	private static final String VERTEX_SKIN = BONES
			+ "    attribute vec4 a_weights;\r\n"
			+ "    void main() {\r\n"
			+ "      mat4 bone = fetchMatrix(a_bones[0]) * a_weights[0];\r\n"
			+ "      bone += fetchMatrix(a_bones[1]) * a_weights[1];\r\n"
			+ "      bone += fetchMatrix(a_bones[2]) * a_weights[2];\r\n"
			+ "      bone += fetchMatrix(a_bones[3]) * a_weights[3];\r\n"
			+ "      finish(bone * vec4(a_position, 1.0), bone * vec4(a_normal, 0.0));\r\n"
			+ "    }";

	/** Fog by the scene's settings: style, start, end and density in u_fogParams. */
	private static final String FOG = "    uniform vec4 u_fogColor;\r\n"
			+ "    uniform vec4 u_fogParams;\r\n"
			+ "    uniform vec3 u_eyePos;\r\n"
			+ "    varying vec3 v_position;\r\n"
			+ "    vec3 fog(vec3 color, bool unfogged) {\r\n"
			+ "      if (unfogged || (u_fogParams.x < 0.5)) {\r\n"
			+ "        return color;\r\n"
			+ "      }\r\n"
			+ "      float distance = length(v_position - u_eyePos);\r\n"
			+ "      float amount;\r\n"
			+ "      if (u_fogParams.x < 1.5) {\r\n"
			+ "        amount = clamp((distance - u_fogParams.y) / max(u_fogParams.z - u_fogParams.y, 1.0), 0.0, 1.0);\r\n"
			+ "      } else if (u_fogParams.x < 2.5) {\r\n"
			+ "        amount = 1.0 - exp(-u_fogParams.w * distance);\r\n"
			+ "      } else {\r\n"
			+ "        amount = 1.0 - exp(-pow(u_fogParams.w * distance, 2.0));\r\n"
			+ "      }\r\n"
			+ "      return mix(color, u_fogColor.rgb, amount * u_fogColor.a);\r\n"
			+ "    }\r\n";

	/**
	 * Filter mode 1 cuts out texels under three quarters alpha; the modulating modes (5 and 6) are
	 * neither lit nor fogged.
	 */
	private static final String FRAGMENT = FOG
			+ "    uniform sampler2D u_texture;\r\n"
			+ "    uniform vec4 u_vertexColor;\r\n"
			+ "    uniform vec4 u_geosetColor;\r\n"
			+ "    uniform float u_layerAlpha;\r\n"
			+ "    uniform float u_filterMode;\r\n"
			+ "    uniform bool u_unshaded;\r\n"
			+ "    uniform bool u_unfogged;\r\n"
			+ "    varying vec3 v_normal;\r\n"
			+ "    varying vec2 v_uv;\r\n"
			+ "    void main() {\r\n"
			+ "      vec4 color = texture2D(u_texture, v_uv) * u_vertexColor * u_geosetColor;\r\n"
			+ "      color.a *= u_layerAlpha;\r\n"
			+ "      if ((u_filterMode > 0.5) && (u_filterMode < 1.5) && (color.a < 0.75)) {\r\n"
			+ "        discard;\r\n"
			+ "      }\r\n"
			+ "      bool modulated = u_filterMode > 4.5;\r\n"
			+ "      if (!u_unshaded && !modulated) {\r\n"
			+ "        color.rgb *= 0.4 + 0.6 * clamp(dot(normalize(v_normal), vec3(-0.3, -0.3, 0.9)), 0.0, 1.0);\r\n"
			+ "      }\r\n"
			+ "      gl_FragColor = vec4(fog(color.rgb, u_unfogged || modulated), color.a);\r\n"
			+ "    }";

	/**
	 * Particles arrive already placed in world space, so this step only projects them and passes
	 * UV, color and position on for fog.
	 */
	private static final String PARTICLE_VERTEX = "    uniform mat4 u_VP;\r\n"
			+ "    attribute vec3 a_position;\r\n"
			+ "    attribute vec2 a_uv;\r\n"
			+ "    attribute vec4 a_color;\r\n"
			+ "    varying vec2 v_uv;\r\n"
			+ "    varying vec4 v_color;\r\n"
			+ "    varying vec3 v_position;\r\n"
			+ "    void main() {\r\n"
			+ "      v_uv = a_uv;\r\n"
			+ "      v_color = a_color;\r\n"
			+ "      v_position = a_position;\r\n"
			+ "      gl_Position = u_VP * vec4(a_position, 1.0);\r\n"
			+ "    }";

	/** u_alphaTest cuts out texels under three quarters alpha, as alpha keyed particles do. */
	private static final String PARTICLE_FRAGMENT = FOG
			+ "    uniform sampler2D u_texture;\r\n"
			+ "    uniform bool u_alphaTest;\r\n"
			+ "    uniform bool u_unfogged;\r\n"
			+ "    varying vec2 v_uv;\r\n"
			+ "    varying vec4 v_color;\r\n"
			+ "    void main() {\r\n"
			+ "      vec4 color = texture2D(u_texture, v_uv) * v_color;\r\n"
			+ "      if (u_alphaTest && (color.a < 0.75)) {\r\n"
			+ "        discard;\r\n"
			+ "      }\r\n"
			+ "      gl_FragColor = vec4(fog(color.rgb, u_unfogged), color.a);\r\n"
			+ "    }";

	private final WebGL webGL;
	/**
	 * These stay null until the first geosets call, and particles stays null until the first
	 * particles call.
	 */
	private ShaderProgram groups;
	private ShaderProgram extendedGroups;
	private ShaderProgram skin;
	private ShaderProgram particles;

	MdxShaders(final WebGL webGL) {
		this.webGL = webGL;
	}

	/**
	 * Any skinning type other than Skin and ExtendedVertexGroups gets the plain vertex-group
	 * program.
	 */
	ShaderProgram geosets(final SkinningType skinningType) {
		if (this.groups == null) {
			this.groups = this.webGL.createShaderProgram(VERTEX_GROUPS, FRAGMENT);
			// The same source with EXTENDED_BONES defined at its top, which switches on the second
			// bone attribute and its loop.
			this.extendedGroups = this.webGL.createShaderProgram("#define EXTENDED_BONES\r\n" + VERTEX_GROUPS, FRAGMENT);
			this.skin = this.webGL.createShaderProgram(VERTEX_SKIN, FRAGMENT);
		}
		switch (skinningType) {
		case Skin:
			return this.skin;
		case ExtendedVertexGroups:
			return this.extendedGroups;
		default:
			return this.groups;
		}
	}

	ShaderProgram particles() {
		if (this.particles == null) {
			this.particles = this.webGL.createShaderProgram(PARTICLE_VERTEX, PARTICLE_FRAGMENT);
		}
		return this.particles;
	}

	/**
	 * Sets the scene's fog on the program: style (0 for none), start, end and density, and the
	 * color.
	 */
	static void fog(final ShaderProgram shader, final FogSettings fog, final float eyeX, final float eyeY,
			final float eyeZ) {
		// The style goes in as its enum ordinal, which the shader compares against 0.5, 1.5 and
		// 2.5, so the enum's order decides between none, linear, exponential and squared
		// exponential. Linear fog is (distance - start) / max(end - start, 1), clamped to [0, 1].
		// For example, start 100 and end 300 at distance 200 give 0.5. The amount is then scaled
		// by maxOpacity, which is sent as the color's alpha.
		shader.setUniformf("u_fogParams", fog.style.ordinal(), fog.start, fog.end, fog.density);
		shader.setUniformf("u_fogColor", fog.color.r, fog.color.g, fog.color.b, fog.maxOpacity);
		shader.setUniformf("u_eyePos", eyeX, eyeY, eyeZ);
	}

	void dispose() {
		for (final ShaderProgram program : new ShaderProgram[] { this.groups, this.extendedGroups, this.skin,
				this.particles }) {
			// A null entry is a program that was never asked for.
			if (program != null) {
				program.dispose();
			}
		}
	}
}
