/*
 * Builds a GL program from one asset source compiled twice, once per stage, binds attributes to
 * GlQuad's slots before linking, and points the sampler uniforms at texture units on creation, so
 * it must run on a thread with a current GL context. The setters look up each uniform by name on
 * every call and write to whichever program is in use, so use must come first.
 */
package app.core.gl.util;

import android.content.Context;
import android.opengl.GLES20;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A program built from one asset that holds both stages: the vertex stage is compiled with VERTEX
 * defined and the fragment stage with FRAGMENT defined. Samplers named uTexture0 to uTexture7 read
 * texture units 0 to 7.
 */
public final class GlShader {
	private final int program;

	public GlShader(Context context, String assetPath) {
		String source;
		try (InputStream input = context.getAssets().open(assetPath)) {
			source = new String(input.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("Shader can't be read, path=" + assetPath, e);
		}
		// Each stage gets the same text with its own define in front, so the asset can pick stage
		// code with #ifdef VERTEX or #ifdef FRAGMENT.
		int vertexShader = compile(GLES20.GL_VERTEX_SHADER, "#define VERTEX\n" + source);
		int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, "#define FRAGMENT\n" + source);
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		// Attribute bindings only take effect at link, so they precede glLinkProgram; they tie
		// aPosition and aUv to the slots GlQuad.draw fills.
		GLES20.glBindAttribLocation(program, GlQuad.POSITION, "aPosition");
		GLES20.glBindAttribLocation(program, GlQuad.UV, "aUv");
		GLES20.glLinkProgram(program);
		// The program keeps the shaders it links; deleting them here frees them with it.
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
		int[] status = {0};
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] == 0) {
			throw new IllegalStateException("Shader link failed, path=" + assetPath + ", log=" + GLES20.glGetProgramInfoLog(program));
		}
		// glUniform writes to the program in use, so this program is made current first; a sampler
		// name the source lacks gets location -1, which GL ignores.
		GLES20.glUseProgram(program);
		for (int i = 0; i < 8; i++) {
			GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture" + i), i);
		}
	}

	private static int compile(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = {0};
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			throw new IllegalStateException("Shader compile failed, log=" + GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}

	private int location(String name) {
		return GLES20.glGetUniformLocation(program, name);
	}

	public final void use() {
		GLES20.glUseProgram(program);
	}

	/**
	 * count matrices read from value in column-major order, 16 floats each.
	 */
	public final void setUniformMatrix4(String name, float[] value, int count) {
		GLES20.glUniformMatrix4fv(location(name), count, false, value, 0);
	}

	/**
	 * Uploads count 3x3 matrices, 9 floats each, such as the one Rotation.getMatrix returns.
	 */
	public final void setUniformMatrix(String name, float[] value, int count) {
		GLES20.glUniformMatrix3fv(location(name), count, false, value, 0);
	}

	public final void setUniformVector2(String name, float[] value, int count) {
		GLES20.glUniform2fv(location(name), count, value, 0);
	}

	public final void setUniformVector3(String name, float[] value, int count) {
		GLES20.glUniform3fv(location(name), count, value, 0);
	}

	/**
	 * count vec4 values.
	 */
	public final void setUniformArray(String name, float[] value, int count) {
		GLES20.glUniform4fv(location(name), count, value, 0);
	}

	public final void setUniformFloat(String name, float value) {
		GLES20.glUniform1f(location(name), value);
	}

	public final void release() {
		GLES20.glDeleteProgram(program);
	}
}
