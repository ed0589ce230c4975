package com.normerel.zalsalix.viewer5.gl;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.BufferUtils;

import java.nio.IntBuffer;

/**
 * Structured report for a shader failure (compile or link). The report lists
 * both stage compile logs, the link log, the program log passed in, the GL
 * version strings and the device limits:
 *
 * <pre>
 * Vertex shader: failed, log: ...
 * Fragment shader: compiled, log: (empty)
 * Link: failed, log: ...
 * Program log: ...
 * GL: ... / ... / GLSL ...
 * Limits: MAX_VERTEX_UNIFORM_VECTORS=..., MAX_FRAGMENT_UNIFORM_VECTORS=..., …
 * </pre>
 */
public class ShaderFailure extends IllegalStateException {
	/**
	 * LIMITS and LIMIT_NAMES are parallel: entry i of one names entry i of the other, so a new
	 * limit goes into both at the same index.
	 */
	private static final int[] LIMITS = { GL20.GL_MAX_VERTEX_UNIFORM_VECTORS, GL20.GL_MAX_FRAGMENT_UNIFORM_VECTORS,
			GL20.GL_MAX_VARYING_VECTORS, GL20.GL_MAX_VERTEX_ATTRIBS, GL20.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS,
			GL20.GL_MAX_TEXTURE_IMAGE_UNITS, GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS, };
	private static final String[] LIMIT_NAMES = { "MAX_VERTEX_UNIFORM_VECTORS", "MAX_FRAGMENT_UNIFORM_VECTORS",
			"MAX_VARYING_VECTORS", "MAX_VERTEX_ATTRIBS", "MAX_VERTEX_TEXTURE_IMAGE_UNITS", "MAX_TEXTURE_IMAGE_UNITS",
			"MAX_COMBINED_TEXTURE_IMAGE_UNITS", };

	public ShaderFailure(final String report) {
		super(report);
	}

	/**
	 * Name of the first stack frame outside ShaderFailure and WebGL.
	 */
	private static String caller() {
		// The first frames belong to this class and to WebGL, so they are skipped. If every frame
		// is one of those, "?" is returned.
		for (final StackTraceElement element : new Throwable().getStackTrace()) {
			final String className = element.getClassName();
			if (!className.equals(ShaderFailure.class.getName()) && !className.equals(WebGL.class.getName())) {
				// The package is dropped, so "a.b.Foo" with method "draw" becomes "Foo.draw".
				return className.substring(className.lastIndexOf('.') + 1) + "." + element.getMethodName();
			}
		}
		return "?";
	}

	/**
	 * Compiles one stage and appends its status and log. Returns the shader, or 0
	 * (after deleting it) when the compile status reports a failure.
	 */
	private static int compile(final GL20 gl, final int type, final String source, final String label,
			final StringBuilder out) {
		final int shader = gl.glCreateShader(type);
		gl.glShaderSource(shader, source);
		gl.glCompileShader(shader);
		final IntBuffer status = BufferUtils.newIntBuffer(1);
		gl.glGetShaderiv(shader, GL20.GL_COMPILE_STATUS, status);
		final boolean compiled = status.get(0) != 0;
		out.append(label).append(": ").append(compiled ? "compiled" : "failed").append(", log: ")
				.append(orNone(gl.glGetShaderInfoLog(shader))).append('\n');
		if (!compiled) {
			gl.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}

	/**
	 * The source's own `#define` lines, joined with ", ", identify the
	 * permutation.
	 */
	private static String defines(final String source) {
		final StringBuilder out = new StringBuilder();
		for (final String line : source.split("\n")) {
			final String trimmed = line.trim();
			if (trimmed.startsWith("#define ")) {
				if (out.length() > 0) {
					out.append(", ");
				}
				// For example, "  #define SKIN 1" yields "SKIN 1".
				out.append(trimmed.substring("#define ".length()).trim());
			}
		}
		return out.toString();
	}

	private static String orNone(final String log) {
		return (log == null || log.trim().isEmpty()) ? "(empty)" : log.trim();
	}

	/**
	 * Recompiles the stages on the spot for individual logs and builds the
	 * complete report. linkLog is quoted as the program log.
	 */
	public static String describe(final GL20 gl, final String vertexSource, final String fragmentSource,
			final String linkLog) {
		final StringBuilder out = new StringBuilder();
		out.append("Bad shader ").append(caller());
		// Only the vertex source is scanned, so defines that appear only in the fragment source do
		// not show in the header.
		final String permutation = defines(vertexSource);
		if (!permutation.isEmpty()) {
			out.append(" [").append(permutation).append(']');
		}
		out.append('\n');

		// Both stages always compile, so a failing vertex shader does not hide the fragment log.
		final int vertex = compile(gl, GL20.GL_VERTEX_SHADER, vertexSource, "Vertex shader", out);
		final int fragment = compile(gl, GL20.GL_FRAGMENT_SHADER, fragmentSource, "Fragment shader", out);
		// Linking is only tried when both stages compiled, because compile returns 0 for a stage
		// that failed.
		if (vertex != 0 && fragment != 0) {
			final int program = gl.glCreateProgram();
			gl.glAttachShader(program, vertex);
			gl.glAttachShader(program, fragment);
			gl.glLinkProgram(program);
			final IntBuffer status = BufferUtils.newIntBuffer(1);
			gl.glGetProgramiv(program, GL20.GL_LINK_STATUS, status);
			out.append("Link: ").append(status.get(0) != 0 ? "ok" : "failed").append(", log: ")
					.append(orNone(gl.glGetProgramInfoLog(program))).append('\n');
			gl.glDeleteProgram(program);
		}
		// Every shader created here is deleted before returning, whether or not the link ran.
		if (vertex != 0) {
			gl.glDeleteShader(vertex);
		}
		if (fragment != 0) {
			gl.glDeleteShader(fragment);
		}

		out.append("Program log: ").append(orNone(linkLog)).append('\n');
		out.append("GL: ").append(gl.glGetString(GL20.GL_VERSION)).append(" / ")
				.append(gl.glGetString(GL20.GL_RENDERER)).append(" / GLSL ")
				.append(gl.glGetString(GL20.GL_SHADING_LANGUAGE_VERSION)).append('\n');

		// Device limits; -1 marks a limit the driver did not report
		final IntBuffer value = BufferUtils.newIntBuffer(16);
		for (int index = 0; index < LIMITS.length; index++) {
			// clear resets the buffer position to 0, and the -1 preset is the value left when the
			// driver writes nothing.
			value.clear();
			value.put(0, -1);
			gl.glGetIntegerv(LIMITS[index], value);
			out.append(index == 0 ? "Limits: " : ", ").append(LIMIT_NAMES[index]).append('=').append(value.get(0));
		}

		// Drain errors queued by the diagnostic calls
		while (gl.glGetError() != GL20.GL_NO_ERROR) {
		}
		return out.toString();
	}

	/**
	 * A shader source with `n:` line numbers under the given header.
	 */
	public static String numbered(final String header, final String source) {
		final StringBuilder out = new StringBuilder(header).append(":\n");
		// A limit of -1 keeps trailing empty lines, so "a\nb\n" gives three numbered lines and the
		// count matches the source.
		final String[] lines = source.split("\n", -1);
		for (int index = 0; index < lines.length; index++) {
			// Stripping '\r' keeps CRLF sources from putting carriage returns into the output.
			out.append(index + 1).append(": ").append(lines[index].replace("\r", "")).append('\n');
		}
		return out.toString();
	}
}
