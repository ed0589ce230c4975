/*
 * Draws a model instance's shadow by rendering its batch groups with one of eight shader programs,
 * each of which moves every vertex along the light onto either a flat plane at a given height or
 * the terrain read from a height texture, and fills the surviving fragments white. A frame counter
 * is compared with each ProgramState, so a program rewrites its view-projection and height-map
 * uniforms on its first use after beginFrame. Light, ground height, cutout and bone-map uniforms
 * are sent only when they differ from that program's cache. The draw method builds the programs
 * through prepare on first call, while GL blend, cull and depth state are left to prepareState.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.normerel.zalsalix.viewer5.gl.DataTexture;
import com.normerel.zalsalix.viewer5.gl.WebGL;

import java.util.List;

/**
 * Projects a model's silhouette along the light onto the ground and discards
 * whatever lies too far beneath it.
 *
 * <p>The ground is read from the terrain's height texture. Each vertex either
 * drops straight onto a flat ground plane, or marches along the light in fixed
 * steps until it meets the sampled ground, and the silhouette falls at that
 * crossing.</p>
 */
public final class MdxShadowCaster {
    /**
     * Texture unit the height map is read from.
     */
    private static final int HEIGHT_UNIT = 5;

    /**
     * How far below the ground the marched span reaches.
     */
    private static final int SHADOW_DEPTH = 256;

    /**
     * How far below the ground hull may sit before it is discarded.
     */
    private static final int BURIED = 4;

    /**
     * The fixed iteration count of the marching step; flat ground never iterates.
     */
    private static final int MARCH_STEPS = 6;

    /**
     * Selector passed to flatten for straight projection onto u_groundZ; any other selector is
     * taken as the marching step count and written into the shader text, which is how MARCH_STEPS
     * reaches the shader.
     */
    private static final int FLAT = -1;

    /**
     * Texture unit the packed bone map is bound to.
     */
    private static final int BONE_UNIT = 15;

    /**
     * Cached uniform state of one shadow program, so redundant uniform writes are skipped.
     */
    static final class ProgramState {
        /**
         * Bone map size last sent as u_rowSize and u_vectorSize; compared with the texture's
         * current size, so a resized texture refits the uniforms even when it is the same object.
         */
        private int boneHeight;
        /**
         * Packed bone texture whose uniforms this program last received; null after forget, which
         * forces a refit on the next packed draw.
         */
        private DataTexture boneTexture;
        /**
         * Texel offset last sent as u_boneBase; NaN equals nothing, so the next packed draw writes
         * it.
         */
        private float boneBase;
        private int boneWidth;
        /**
         * Compiled by prepare and null until then; drawGroups reads it directly, so prepare must
         * run first.
         */
        private ShaderProgram program;

        /** Whether the cutout threshold is on; -1 until first written. */
        private int cutout;
        /**
         * Frame this program last wrote its per-frame uniforms in; -1 sits below the caster's
         * counter, which starts at 0, so the first use writes them.
         */
        private int frame = -1;
        private float groundZ;
        /**
         * Only lightX is reset to NaN, which is enough because the light test in drawGroups trips
         * when any component differs, and x != NaN holds for every x.
         */
        private float lightX;
        private float lightY;
        private float lightZ;

        /** The shadow mesh last bound with this program. */
        ShadowMesh mesh;

        /**
         * Seeds the caches with values no real input matches, so every uniform is written on first
         * use: NaN fails every equality test and -1 is neither 0 nor 1.
         */
        public ProgramState() {
            lightX = Float.NaN;
            groundZ = Float.NaN;
            cutout = -1;
            boneBase = Float.NaN;
        }

        /**
         * Drops the cached values so each is rewritten on next use; frame is kept, so per-frame
         * uniforms are not resent, and boneWidth and boneHeight may stay old because clearing
         * boneTexture already forces the refit.
         */
        private void forget() {
            lightX = Float.NaN;
            groundZ = Float.NaN;
            cutout = -1;
            boneTexture = null;
            boneBase = Float.NaN;
            mesh = null;
        }

        /**
         * Maps the flag to 1 or 0 and writes u_cutout only when that differs from the cache, so
         * the first call always writes; the program must already be in use, since the uniform goes
         * to the bound program.
         */
        public void setCutout(final ShaderProgram program, final boolean cutout) {
            if (this.cutout != (cutout ? 1 : 0)) {
                this.cutout = cutout ? 1 : 0;
                program.setUniformi("u_cutout", cutout ? 1 : 0);
            }
        }
    }

    /**
     * Fragments more than BURIED units under the ground are discarded, as are texels with alpha
     * under 0.6 when u_cutout is on; everything else is written as opaque white, leaving a white
     * silhouette mask.
     */
    private static final String FRAGMENT = "    uniform sampler2D u_texture;\r\n"
            + "    uniform bool u_cutout;\r\n"
            + "    varying vec2 v_uv;\r\n"
            + "    varying float v_height;\r\n"
            + "    void main() {\r\n"
            + "      if (v_height < -4.0) {\r\n"
            + "        discard;\r\n"
            + "      }\r\n"
            + "      if (u_cutout && (texture2D(u_texture, v_uv).a < 0.6)) {\r\n"
            + "        discard;\r\n"
            + "      }\r\n"
            + "      gl_FragColor = vec4(1.0);\r\n"
            + "    }";

    /**
     * The shared vertex prelude: uniforms, the ground height lookup and the bone matrix fetch.
     */
    private static final String VERTEX_COMMON = "    uniform mat4 u_vp;\r\n"
            + "    uniform vec3 u_light;\r\n"
            + "    uniform float u_groundZ;\r\n"
            + "    uniform sampler2D u_heights;\r\n"
            + "    uniform vec2 u_heightPixel;\r\n"
            + "    uniform vec2 u_heightOrigin;\r\n"
            + "    attribute vec3 a_position;\r\n"
            + "    attribute vec2 a_uv;\r\n"
            + "    varying vec2 v_uv;\r\n"
            + "    varying float v_height;\r\n"
            + "    float groundAt(vec2 xy) {\r\n"
            + "      return texture2D(u_heights, (xy - u_heightOrigin) * (u_heightPixel / 128.0) + u_heightPixel * 0.5).r * 128.0;\r\n"
            + "    }\r\n"
            + "    uniform sampler2D u_boneMap;\r\n"
            + "    uniform float u_vectorSize;\r\n"
            + "    uniform float u_rowSize;\r\n"
            + "    uniform float u_boneBase;\r\n"
            + "    mat4 fetchMatrix(float column, float row) {\r\n"
            + "      // The matrices start at texel u_boneBase of a texture that may hold many instances; its width is a\r\n"
            + "      // power of two or the matrices fit its first row, so the divisions are exact.\r\n"
            + "      float texel = u_boneBase + column * 4.0;\r\n"
            + "      row = floor(texel * u_vectorSize);\r\n"
            + "      column = (texel - row / u_vectorSize) * u_vectorSize;\r\n"
            + "      row *= u_rowSize;\r\n"
            + "      // Add in half texel to sample in the middle of the texel.\r\n"
            + "      // Otherwise, since the sample is directly on the boundry, small floating point errors can cause the sample to get the wrong pixel.\r\n"
            + "      // This is mostly noticable with NPOT textures, which the bone maps are.\r\n"
            + "      column += 0.5 * u_vectorSize;\r\n"
            + "      row += 0.5 * u_rowSize;\r\n"
            + "      return mat4(texture2D(u_boneMap, vec2(column, row)),\r\n"
            + "                  texture2D(u_boneMap, vec2(column + u_vectorSize, row)),\r\n"
            + "                  texture2D(u_boneMap, vec2(column + u_vectorSize * 2.0, row)),\r\n"
            + "                  texture2D(u_boneMap, vec2(column + u_vectorSize * 3.0, row)));\r\n"
            + "    }\r\n";

    /**
     * Turns off blending, face culling, depth testing and depth writes, so shadow triangles land
     * whatever their winding or overlap; draw does not set any of these, so this has to run before
     * the shadow draws.
     */
    public static void prepareState(final GL20 gl) {
        gl.glDisable(GL20.GL_BLEND);
        gl.glDisable(GL20.GL_CULL_FACE);
        gl.glDisable(GL20.GL_DEPTH_TEST);
        gl.glDepthMask(false);
    }

    /**
     * Each vertex is moved by every bone listed in a_bones, plus a_extendedBones when
     * EXTENDED_BONES is defined, with 1-based indices where 0 means no bone, and the sum is
     * divided by a_boneNumber. For bones 3 and 7 with a_boneNumber 2, the result averages matrices
     * 2 and 6; a vertex with a_boneNumber 0 stays at the origin.
     */
    private static String vertexGroups(final int flatSelector) {
        return VERTEX_COMMON + "    attribute vec4 a_bones;\r\n"
                + "    #ifdef EXTENDED_BONES\r\n"
                + "    attribute vec4 a_extendedBones;\r\n"
                + "    #endif\r\n"
                + "    attribute float a_boneNumber;\r\n"
                + "    void main() {\r\n"
                + "      vec3 position = vec3(0.0);\r\n"
                + "      if (a_boneNumber > 0.0) {\r\n"
                + "        vec4 position4 = vec4(a_position, 1.0);\r\n"
                + "        vec4 p = vec4(0.0);\r\n"
                + "        for (int i = 0; i < 4; i++) {\r\n"
                + "          if (a_bones[i] > 0.0) {\r\n"
                + "            p += fetchMatrix(a_bones[i] - 1.0, 0.0) * position4;\r\n"
                + "          }\r\n"
                + "        }\r\n"
                + "        #ifdef EXTENDED_BONES\r\n"
                + "        for (int i = 0; i < 4; i++) {\r\n"
                + "          if (a_extendedBones[i] > 0.0) {\r\n"
                + "            p += fetchMatrix(a_extendedBones[i] - 1.0, 0.0) * position4;\r\n"
                + "          }\r\n"
                + "        }\r\n"
                + "        #endif\r\n"
                + "        position = p.xyz / a_boneNumber;\r\n"
                + "      }\r\n" + flatten(flatSelector);
    }

    /**
     * Used with a shadow mesh: one matrix, indexed 0-based by a_bones[0], moves each vertex, and
     * the other bone slots are ignored.
     */
    private static String vertexRigid(final int flatSelector) {
        return VERTEX_COMMON + "    attribute vec4 a_bones;\r\n"
                + "    void main() {\r\n"
                + "      vec3 position = vec3(fetchMatrix(a_bones[0], 0.0) * vec4(a_position, 1.0));\r\n"
                + flatten(flatSelector);
    }

    /**
     * The four bone matrices are blended by a_weights before the vertex is transformed, so weights
     * 0.75 and 0.25 put the vertex three quarters of the way toward the first bone's result.
     */
    private static String vertexSkin(final int flatSelector) {
        return VERTEX_COMMON + "    attribute vec4 a_bones;\r\n"
                + "    attribute vec4 a_weights;\r\n"
                + "    void main() {\r\n"
                + "      mat4 bone = mat4(0.0);\r\n"
                + "      bone += fetchMatrix(a_bones[0], 0.0) * a_weights[0];\r\n"
                + "      bone += fetchMatrix(a_bones[1], 0.0) * a_weights[1];\r\n"
                + "      bone += fetchMatrix(a_bones[2], 0.0) * a_weights[2];\r\n"
                + "      bone += fetchMatrix(a_bones[3], 0.0) * a_weights[3];\r\n"
                + "      vec3 position = vec3(bone * vec4(a_position, 1.0));\r\n"
                + flatten(flatSelector);
    }

    /**
     * One cache per program, each also holding its compiled program; prepare fills all of them and
     * drawGroups picks one per group.
     */
    private final ProgramState extended = new ProgramState();
    /**
     * Height map layout, holding texel width, texel height, origin x and origin y; setTerrain
     * fills it and a program receives it on its first use in a frame.
     */
    private final float[] heightRow = new float[4];
    private final ProgramState flatExtended = new ProgramState();
    private final ProgramState flatGroups = new ProgramState();
    private final ProgramState flatSkin = new ProgramState();
    private final ProgramState flatSkinMesh = new ProgramState();
    private final ProgramState groups = new ProgramState();

    private final ProgramState skin = new ProgramState();

    private final ProgramState skinMesh = new ProgramState();
    private int frame;
    /**
     * Texture last bound on BONE_UNIT across all programs, since a binding belongs to the unit
     * rather than to a program; null forces the next packed draw to bind.
     */
    private DataTexture boundBoneTexture;

    /**
     * The program is chosen from the HD flag, whether a shadow mesh exists, the skinning type and
     * flat ground; group kinds other than BatchGroup are passed over.
     */
    private void drawGroups(final WebGL gl, final MdxComplexInstance instance, final List<GenericGroup> groups,
                            final Matrix4 vp, final Vector3 light, final float groundZ, final boolean flat,
                            final boolean complete) {
        for (int group = 0, l = groups.size(); group < l; group++) {
            final GenericGroup genericGroup = groups.get(group);
            if (!(genericGroup instanceof BatchGroup batchGroup)) {
                continue;
            }

            final MdxModel model = instance.model;
            ProgramState programState;
            ShadowMesh mesh = null;
            // HD groups draw through the model's shadow mesh when it has one.
            if (batchGroup.hd) {
                mesh = model.shadowMesh(complete);
                if (mesh != null) {
                    programState = flat ? this.flatSkinMesh : this.skinMesh;
                } else {
                    programState = flat ? this.flatSkin : this.skin;
                }
            } else {
                // Non-HD groups use the extended program only for ExtendedVertexGroups; every
                // other skinning type uses the four-bone vertex-group program.
                programState = batchGroup.skinningType == SkinningType.ExtendedVertexGroups
                        ? flat ? this.flatExtended : this.extended
                        : flat ? this.flatGroups : this.groups;
            }

            final ShaderProgram shader = programState.program;
            gl.useShaderProgram(shader);
            // On its first use in a frame, a program drops its caches and gets the
            // view-projection, height sampler unit, texel size, origin and diffuse unit 0; these
            // are not resent later that frame, so a new vp or setTerrain mid-frame reaches it only
            // after the next beginFrame.
            if (programState.frame != this.frame) {
                programState.frame = this.frame;
                programState.forget();

                shader.setUniformMatrix("u_vp", vp);
                shader.setUniformi("u_heights", HEIGHT_UNIT);
                // groundAt scales world offsets by texel size over 128, so one texel spans 128
                // world units, adds half a texel to sample at centres, and multiplies red by 128.
                // With a 256-texel width and an x offset of 1280, u is 10/256 + 0.5/256, the
                // centre of texel 10.
                shader.setUniformf("u_heightPixel", heightRow[0], heightRow[1]);
                shader.setUniformf("u_heightOrigin", heightRow[2], heightRow[3]);
                shader.setUniformi("u_texture", 0);
            }

            if ((light.x != programState.lightX) || (light.y != programState.lightY) || (light.z != programState.lightZ)) {
                programState.lightX = light.x;
                programState.lightY = light.y;
                programState.lightZ = light.z;
                shader.setUniformf("u_light", light.x, light.y, light.z);
            }

            if (groundZ != programState.groundZ) {
                programState.groundZ = groundZ;
                shader.setUniformf("u_groundZ", groundZ);
            }

            if (mesh == null) {
                batchGroup.renderShadow(instance, shader);
                // The fallback binds its own state, so the cached uniforms and bone binding can no longer be trusted.
                programState.forget();
                this.boundBoneTexture = null;
            } else {
                final DataTexture boneTexture = instance.packedBoneTexture();
                if (boneTexture != null) {
                    // The bind is skipped when the same texture is already on BONE_UNIT from an
                    // earlier draw this frame, even under another program.
                    if (boneTexture != this.boundBoneTexture) {
                        this.boundBoneTexture = boneTexture;
                        boneTexture.bind(BONE_UNIT);
                    }
                    // Refit the bone map uniforms when the texture or its size changed.
                    if ((boneTexture != programState.boneTexture)
                            || (boneTexture.getWidth() != programState.boneWidth)
                            || (boneTexture.getHeight() != programState.boneHeight)) {
                        programState.boneTexture = boneTexture;
                        programState.boneWidth = boneTexture.getWidth();
                        programState.boneHeight = boneTexture.getHeight();

                        // fetchMatrix reads four consecutive texels starting at u_boneBase + 4 *
                        // bone, wrapping rows at the texture width. With width 8, base 12 and bone
                        // 1, the start is texel 16, which is row 2, column 0, and columns come
                        // from texels 16 to 19; the row argument is recomputed, so callers pass
                        // 0.0.
                        shader.setUniformi("u_boneMap", BONE_UNIT);
                        shader.setUniformf("u_vectorSize", 1f / programState.boneWidth);
                        shader.setUniformf("u_rowSize", 1f / programState.boneHeight);
                    }
                    // Instances sharing one texture differ in offset, so this is checked on every
                    // draw, separately from the texture refit.
                    final float boneBase = instance.packedBoneBase();
                    if (boneBase != programState.boneBase) {
                        programState.boneBase = boneBase;
                        shader.setUniformf("u_boneBase", boneBase);
                    }
                } else if (instance.bindBones(shader)) {
                    programState.boneTexture = null;
                    programState.boneBase = Float.NaN;
                    this.boundBoneTexture = null;
                } else {
                    continue;
                }
                batchGroup.renderShadowMesh(instance, shader, mesh, programState);
            }
        }
    }

    /**
     * Ends the vertex shader: flat ground projects each vertex straight onto {@code u_groundZ}; otherwise the
     * vertex steps along the light until it meets the sampled ground, leaving the crossing's distance in
     * {@code hit}.
     */
    private static String flatten(final int flatSelector) {
        // v_height keeps the height over the plane for the fragment cut, and the vertex slides
        // back along u_light by height / u_light.z, landing on the plane. With light (1, 0, 2) and
        // a vertex 10 above, x moves by -5; a vertex below keeps its xy and is only raised to
        // u_groundZ.
        if (flatSelector == FLAT) {
            return "      v_height = position.z - u_groundZ;\r\n"
                    + "      position.xy -= u_light.xy * (max(position.z - u_groundZ, 0.0) / u_light.z);\r\n"
                    + "      position.z = u_groundZ;\r\n"
                    + "      v_uv = a_uv;\r\n"
                    + "      gl_Position = u_vp * vec4(position, 1.0);\r\n"
                    + "    }";
        }
        // span is the light distance down to 256 below u_groundZ, split into STEPS strides, and
        // the first sign change of height over the sampled ground is interpolated linearly. With
        // stride 10, 4 above at step 1 and 2 below at step 2, hit is 10 * (1 + 4/6), about 16.7; a
        // vertex already on or under the ground stays put, and one that never crosses moves the
        // full span. The replace turns STEPS.0 into a float literal such as 6.0 and STEPS into the
        // loop bound.
        return ("      float span = (position.z - u_groundZ + 256.0) / u_light.z;\r\n"
                + "      float stride = span / STEPS.0;\r\n"
                + "      float previous = position.z - groundAt(position.xy);\r\n"
                + "      v_height = previous;\r\n"
                + "      float hit = previous <= 0.0 ? 0.0 : span;\r\n"
                + "      if (previous > 0.0) {\r\n"
                + "        for (int i = 1; i <= STEPS; i++) {\r\n"
                + "          vec3 q = position - u_light * (stride * float(i));\r\n"
                + "          float above = q.z - groundAt(q.xy);\r\n"
                + "          if (above <= 0.0) {\r\n"
                + "            hit = stride * (float(i) - 1.0 + previous / (previous - above));\r\n"
                + "            break;\r\n"
                + "          }\r\n"
                + "          previous = above;\r\n"
                + "        }\r\n"
                + "      }\r\n"
                + "      position.xy -= u_light.xy * hit;\r\n"
                + "      position.z = groundAt(position.xy);\r\n"
                + "      v_uv = a_uv;\r\n"
                + "      gl_Position = u_vp * vec4(position, 1.0);\r\n"
                + "    }").replace("STEPS", Integer.toString(flatSelector));
    }

    /**
     * Unit that the programs point u_heights at; nothing here binds a texture there, so the height
     * map has to be bound on this unit before drawing.
     */
    public static int heightUnit() {
        return HEIGHT_UNIT;
    }

    /**
     * Records a new frame: every program rebinds its per-frame uniforms on next use.
     */
    public void beginFrame() {
        this.frame++;
        // Forgets the bone binding because the caster cannot tell whether another texture was
        // bound on that unit between frames.
        this.boundBoneTexture = null;
    }

    /**
     * Draws the model's shadow, cast along the light onto the ground.
     */
    public void draw(final WebGL gl, final MdxComplexInstance instance, final Matrix4 vp, final Vector3 light,
                     final float groundZ, final boolean flat, final boolean complete) {
        prepare(gl);
        final MdxModel model = instance.model;
        // Both passes share the same caches, so uniforms written during the opaque pass carry over
        // to the translucent one.
        drawGroups(gl, instance, model.opaqueGroups, vp, light, groundZ, flat, complete);
        drawGroups(gl, instance, model.translucentGroups, vp, light, groundZ, flat, complete);
    }

    /**
     * Builds the shader programs on first use.
     */
    public void prepare(final WebGL gl) {
        // All eight programs are created together, so checking one is enough; the FLAT programs
        // project onto the plane, and the rest march MARCH_STEPS strides over the height map.
        if (this.groups.program == null) {
            this.groups.program = gl.createShaderProgram(vertexGroups(MARCH_STEPS), FRAGMENT);
            this.extended.program = gl.createShaderProgram("#define EXTENDED_BONES\r\n" + vertexGroups(MARCH_STEPS), FRAGMENT);
            this.skin.program = gl.createShaderProgram(vertexSkin(MARCH_STEPS), FRAGMENT);
            this.skinMesh.program = gl.createShaderProgram(vertexRigid(MARCH_STEPS), FRAGMENT);
            this.flatGroups.program = gl.createShaderProgram(vertexGroups(FLAT), FRAGMENT);
            this.flatExtended.program = gl.createShaderProgram("#define EXTENDED_BONES\r\n" + vertexGroups(FLAT), FRAGMENT);
            this.flatSkin.program = gl.createShaderProgram(vertexSkin(FLAT), FRAGMENT);
            this.flatSkinMesh.program = gl.createShaderProgram(vertexRigid(FLAT), FRAGMENT);
        }
    }

    /**
     * Sets the height map's texel size and origin for the ground lookup.
     */
    public void setTerrain(final int width, final int height, final float originX, final float originY) {
        // Stores reciprocals so the shader multiplies instead of dividing; a width of 512 gives
        // about 0.00195, and a width or height of 0 would yield infinity.
        heightRow[0] = 1f / width;
        heightRow[1] = 1f / height;
        heightRow[2] = originX;
        heightRow[3] = originY;
    }
}
