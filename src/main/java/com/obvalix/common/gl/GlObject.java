/*
 * Base of every drawn object. It keeps the surface size and a Camera, builds the shape's vertex
 * data in GL units centred on the surface, and holds a Texture and a ShaderProgram. Each frame,
 * render() resets glState and a subclass may place the object. applyAndDraw() then uploads camera
 * x model as uMVPMatrix with the program in use, runs updateFrame() and calls the subclass's
 * draw(). A shader must be set before the first shown render, and setTexture must come before
 * updateTexture. setTexture, updateTexture and the PLANE_MESH path of createShape all make GL
 * calls.
 */
package com.obvalix.common.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Base of everything drawn: a shape in GL units centred on the origin, a texture, a program and
 * the camera for the surface. render() is the per-frame entry; subclasses place the object in
 * glState and end in applyAndDraw(), which draws only while the object is shown.
 */
public abstract class GlObject {
    protected Context context;
    /**
     * Stays null until setShader; applyAndDraw uses it without a check, so a shown object needs
     * one before its first render.
     */
    protected ShaderProgram shader = null;
    /**
     * Model matrix, reset to identity at the start of every render().
     */
    protected GlState glState = new GlState();
    protected Camera camera = new Camera();
    protected Texture texture = null;
    /** PLANE: positions, three floats a vertex. */
    protected FloatBuffer vertexBuffer = null;
    /** PLANE: texture coordinates, two floats a vertex. */
    protected FloatBuffer texCoordBuffer = null;
    /** PLANE_MESH: the vertex buffer object, then the index buffer object. */
    protected int[] buffers = new int[2];
    /**
     * PLANE_MESH: six indices for each cell, also uploaded into buffers[1].
     */
    protected ShortBuffer indices = null;
    /** Floats a PLANE_MESH vertex: position, then texture coordinates. */
    protected int stride;
    /**
     * When false, a mesh vertex holds only x, y and z, and texture coordinates are not written.
     */
    protected boolean hasTexCoords;
    /** The surface's size in pixels. */
    protected int width = 0;
    protected int height = 0;
    /**
     * Starts as DEFAULT_DEPTH, which ProjectionHelper.getOrthoZ turns into z 0.
     */
    protected GlTypes.DepthMode layerDepth = GlTypes.DepthMode.DEFAULT_DEPTH;
    protected GlTypes.BlendMode blendMode;

    /**
     * Only applyAndDraw reads it; render() still resets glState while the object is hidden.
     */
    private boolean visible = true;
    /**
     * Size of the last bitmap uploaded; both stay 0 until a texture is set, so getBounds reports 0
     * x 0 before that.
     */
    private int textureWidth = 0;
    private int textureHeight = 0;
    /**
     * Reused by every applyAndDraw, so frames allocate no matrix.
     */
    private final float[] mvpMatrix = new float[16];

    public GlObject(Context context, boolean hasTexCoords, boolean hasNormals, GlTypes.BlendMode blendMode) {
        this.context = context;
        this.hasTexCoords = hasTexCoords;
        // Example: with texture coordinates a mesh vertex is x, y, z, s, t, which is 5 floats;
        // without them it is 3.
        this.stride = hasTexCoords ? 5 : 3;
        this.blendMode = blendMode;
    }

    public GlObject(Context context, boolean hasTexCoords, boolean hasNormals) {
        this(context, hasTexCoords, hasNormals, GlTypes.BlendMode.SOLID);
    }

    /**
     * Takes the surface size and sets up the camera. This object's program is left in use, so
     * uniforms can be set right after.
     */
    public void setProjection(GlTypes.ProjectionType type, int width, int height) {
        this.width = width;
        this.height = height;
        camera.setProjection(type, width, height);
        if (shader != null) {
            shader.use();
        }
    }

    /**
     * w x h pixels centred on (x, y). PLANE: a four-vertex triangle strip in vertexBuffer and
     * texCoordBuffer. PLANE_MESH: meshSize x meshSize cells of indexed triangles in buffers.
     */
    public void createShape(GlTypes.ShapeType type, float x, float y, float w, float h, int meshSize) {
        // Example: 400 x 200 at (0, 0) gives left -2, right 2, bottom -1 and top 1. A 64 x 40
        // sprite at (0, 0) gives ±0.32 and ±0.2.
        float left = CoordUtil.pixelsToUnits(x - 0.5f * w);
        float right = CoordUtil.pixelsToUnits(x + 0.5f * w);
        float bottom = CoordUtil.pixelsToUnits(y - 0.5f * h);
        float top = CoordUtil.pixelsToUnits(y + 0.5f * h);
        if (type == GlTypes.ShapeType.PLANE) {
            // Strip order bottom-left, bottom-right, top-left, top-right makes two triangles;
            // meshSize is not read on this path.
            vertexBuffer = toBuffer(new float[] {
                left, bottom, 0.0f, right, bottom, 0.0f, left, top, 0.0f, right, top, 0.0f
            });
            // Bitmaps are uploaded top row first, so t 0 is the top edge.
            texCoordBuffer = toBuffer(new float[] {
                0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f
            });
            // PLANE makes no GL calls. The mesh path below calls glGenBuffers and so needs a
            // current context.
            return;
        }
        // A row has one more vertex than it has cells; meshSize 2 gives a 3 x 3 grid of 9
        // vertices.
        int side = meshSize + 1;
        float[] vertices = new float[side * side * stride];
        for (int row = 0; row < side; row++) {
            for (int col = 0; col < side; col++) {
                // Rows run top to bottom: row 0 is at y top with t 0, matching the top-row-first
                // upload. So the first vertex is (left, top) with texture (0, 0), and z at i + 2
                // keeps the array's default 0.
                int i = (row * side + col) * stride;
                float s = (float) col / meshSize;
                float t = (float) row / meshSize;
                vertices[i] = left + s * (right - left);
                vertices[i + 1] = top - t * (top - bottom);
                if (hasTexCoords) {
                    vertices[i + 3] = s;
                    vertices[i + 4] = t;
                }
            }
        }
        // Six indices for each cell, two triangles; meshSize 2 gives 24.
        short[] cells = new short[meshSize * meshSize * 6];
        for (int row = 0, n = 0; row < meshSize; row++) {
            for (int col = 0; col < meshSize; col++) {
                // The (short) casts keep the low 16 bits, so every vertex number fits only while
                // side x side stays at or below 65536.
                short topLeft = (short) (row * side + col);
                // Example, first cell of a 3 x 3 grid: topLeft is 0 and bottomLeft is 3, giving
                // the triangles 3, 4, 0 and 0, 4, 1.
                short bottomLeft = (short) (topLeft + side);
                // Counter-clockwise as seen from the camera.
                cells[n++] = bottomLeft;
                cells[n++] = (short) (bottomLeft + 1);
                cells[n++] = topLeft;
                cells[n++] = topLeft;
                cells[n++] = (short) (bottomLeft + 1);
                cells[n++] = (short) (topLeft + 1);
            }
        }
        // vertexBuffer also keeps the interleaved mesh data, next to the copy that glBufferData
        // places in buffers[0].
        vertexBuffer = toBuffer(vertices);
        // Two bytes per short, in native byte order for GL.
        indices = ByteBuffer.allocateDirect(cells.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        indices.put(cells).position(0);
        // buffers[0] receives the interleaved vertices and buffers[1] the indices; every call
        // generates new buffer names.
        GLES20.glGenBuffers(2, buffers, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
        // Size is in bytes, 4 per float: a 3 x 3 grid with texture coordinates is 45 floats, so
        // 180 bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.length * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[1]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, cells.length * 2, indices, GLES20.GL_STATIC_DRAW);
        // Unbinding clears both targets, so later draws that pass client-side arrays are not read
        // as offsets into these buffer objects.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    private static FloatBuffer toBuffer(float[] values) {
        // Direct, native-order memory, as the GLES20 bindings take for client data; position 0
        // makes reads start at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public void setShader(ShaderProgram shader) {
        this.shader = shader;
        // bindUniforms runs at once, with the new program already in the field, so the hook always
        // sees the program just set.
        bindUniforms();
    }

    /**
     * A new texture filled from bitmap.
     */
    public void setTexture(Bitmap bitmap, boolean recycle) {
        // Every call generates a new GL texture name, so it must run on the GL thread.
        texture = new Texture();
        updateTexture(bitmap);
    }

    /**
     * Refills the texture from bitmap.
     */
    public void updateTexture(Bitmap bitmap) {
        // texture must already exist from setTexture; the size recorded below is what getBounds
        // reports afterwards.
        texture.upload(bitmap);
        textureWidth = bitmap.getWidth();
        textureHeight = bitmap.getHeight();
    }

    /**
     * The texture image's size, before any shape exists.
     */
    public PlaneBounds getBounds() {
        return new PlaneBounds(textureWidth, textureHeight);
    }

    public void setDepthMode(GlTypes.DepthMode mode) {
        layerDepth = mode;
    }

    public void show() {
        visible = true;
    }

    public void hide() {
        visible = false;
    }

    public void onResume() {
    }

    /**
     * Per-frame entry: no placement of its own.
     */
    public void render() {
        // Reset first, so placements from earlier frames never pile up; subclasses that override
        // render() reset, transform, then call applyAndDraw.
        glState.loadIdentity();
        applyAndDraw();
    }

    /**
     * Per-frame hook, run with this object's program in use just before draw().
     */
    public void updateFrame() {
    }

    /**
     * Nothing happens while hidden. Otherwise uploads camera x glState, then draws.
     */
    protected void applyAndDraw() {
        // A hidden object skips even the program switch and updateFrame, so its per-frame hook
        // pauses with it.
        if (!visible) {
            return;
        }
        // The program must be in use before the uniform upload below, because glUniform writes to
        // the current program.
        shader.use();
        // Camera is on the left and model on the right: the model matrix moves vertices first,
        // then the camera projects them.
        Matrix.multiplyMM(mvpMatrix, 0, camera.getMatrix(), 0, glState.getMatrix(), 0);
        GLES20.glUniformMatrix4fv(shader.getMatrixHandle(), 1, false, mvpMatrix, 0);
        updateFrame();
        draw();
    }

    protected abstract void bindUniforms();

    /**
     * The raw GL draw of the shape.
     */
    public abstract void draw();
}
