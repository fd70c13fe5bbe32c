/*
 * Test shadow for GLES20 that records every shader source passed to GL. A test makes chosen
 * shaders fail to compile by setting failing to a piece of their text.
 */
package com.obvalix.ripple;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric's GLES20 shadow, which also keeps the shader sources handed to GL and fails the
 * compile of a source that holds the text in failing.
 */
@Implements(GLES20.class)
public class GlRecorder extends ShadowGLES20 {
    /**
     * Static, so it holds the sources of every shader made in the JVM unless a test clears it.
     */
    public static final List<String> sources = new ArrayList<>();
    public static String failing = null;
    private static final Map<Integer, String> byShader = new HashMap<>();

    @Implementation
    protected static void glShaderSource(int shader, String source) {
        sources.add(source);
        byShader.put(shader, source);
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        String source = byShader.get(shader);
        // Every pname gets this answer, and ShaderProgram only asks for compile status. Example:
        // failing set to uMVPMatrix makes a shader that uses that name report 0, so
        // ShaderProgram.load returns false. A shader never sourced always reports 1.
        params[offset] = failing != null && source != null && source.contains(failing) ? 0 : 1;
    }
}
