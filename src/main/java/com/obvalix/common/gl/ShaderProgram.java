/*
 * Reads two GLSL sources from raw resources, compiles and links them, and caches the handles of
 * the shared inputs. This lets GlObject upload its matrix without a lookup every frame. load must
 * succeed on the GL thread before use() does anything. Failures are logged and reported as false
 * instead of thrown.
 */
package com.obvalix.common.gl;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A GL program built from a vertex and a fragment shader in res/raw. The shaders name their
 * inputs aPosition, aTexCoord and uMVPMatrix.
 */
public class ShaderProgram {
    private static final String TAG = "ShaderProgram";

    private final Context context;
    private int program = 0;
    /**
     * These are -1 until a load succeeds, and stay -1 after one if the program has no active input
     * of that name, as GL reports.
     */
    private int positionHandle = -1;
    private int texCoordHandle = -1;
    private int matrixHandle = -1;

    public ShaderProgram(Context context, boolean cached) {
        this.context = context;
    }

    public boolean load(int vertexShaderId, int fragmentShaderId) {
        return load(vertexShaderId, fragmentShaderId, false);
    }

    /**
     * Compiles and links the two sources. Returns false, and keeps no program, when either fails.
     */
    public boolean load(int vertexShaderId, int fragmentShaderId, boolean lightweight) {
        int vertexShader;
        int fragmentShader;
        try {
            // The vertex source is compiled before the fragment source is even read; a read
            // failure of either one returns false.
            vertexShader = compile(GLES20.GL_VERTEX_SHADER, readRaw(vertexShaderId));
            fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, readRaw(fragmentShaderId));
        } catch (IOException e) {
            Log.e(TAG, "load() - cannot read shader: " + e);
            return false;
        }
        // compile returns 0, GL's name for no shader, on a failed compile, so by now the log
        // already holds the reason.
        if (vertexShader == 0 || fragmentShader == 0) {
            return false;
        }
        int linked = GLES20.glCreateProgram();
        GLES20.glAttachShader(linked, vertexShader);
        GLES20.glAttachShader(linked, fragmentShader);
        GLES20.glLinkProgram(linked);
        int[] status = new int[1];
        GLES20.glGetProgramiv(linked, GLES20.GL_LINK_STATUS, status, 0);
        // Link status 0 means failure: the program object is deleted and the program field keeps
        // its earlier value.
        if (status[0] == 0) {
            Log.e(TAG, "load() - link failed: " + GLES20.glGetProgramInfoLog(linked));
            GLES20.glDeleteProgram(linked);
            return false;
        }
        // Handles are fetched only after a successful link, because GL reports locations only for
        // linked programs.
        program = linked;
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        matrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        return true;
    }

    private int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "compile() - failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    private String readRaw(int id) throws IOException {
        try (InputStream in = context.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream; 4096-byte chunks collect a source of any
            // length.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            // Sources are decoded as UTF-8.
            return out.toString("UTF-8");
        }
    }

    public void use() {
        // Before any successful load, program is 0, which GL takes as no program in use.
        GLES20.glUseProgram(program);
    }

    public int getUniformLocation(String name) {
        // Queried from GL on every call; it returns -1 when the linked program has no active
        // uniform of that name.
        return GLES20.glGetUniformLocation(program, name);
    }

    public int getPositionHandle() {
        return positionHandle;
    }

    public int getTexCoordHandle() {
        return texCoordHandle;
    }

    int getMatrixHandle() {
        return matrixHandle;
    }
}
