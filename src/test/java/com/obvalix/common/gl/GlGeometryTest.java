/*
 * Builds a mesh and a sprite the way the effect does and checks their geometry. It reads their
 * buffers and projects points through their cameras. The checks cover mesh layout and winding,
 * that the frustum's z 0 plane fills the surface, a sprite's size in units, and how the two depth
 * modes place a sprite around the mesh. It sits in this package so it can reach the
 * package-private matrices.
 */
package com.obvalix.common.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;

import com.obvalix.common.gl.projection.ProjectionHelper;
import com.obvalix.ripple.Host;
import com.obvalix.ripple.effect.OverlaySprite;
import com.obvalix.ripple.effect.RippleRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

/** The shapes the effect draws, and the cameras that place them on the surface. */
@RunWith(RobolectricTestRunner.class)
public class GlGeometryTest {
    /**
     * Multiplies (x, y, z, 1) by matrix and divides by w, giving normalized device coordinates, in
     * which the surface spans -1..1.
     */
    private static float[] project(float[] matrix, float x, float y, float z) {
        float[] out = new float[4];
        Matrix.multiplyMV(out, 0, matrix, 0, new float[] {x, y, z, 1.0f}, 0);
        return new float[] {out[0] / out[3], out[1] / out[3], out[2] / out[3]};
    }

    @Test
    public void meshCoversTheSurfaceFacingTheCameraAndSpritesSitInFrontOrBehind() {
        RippleRenderer mesh = new RippleRenderer(RuntimeEnvironment.getApplication(), true, false);
        mesh.setProjection(GlTypes.ProjectionType.FRUSTUM, 400, 200);
        mesh.createShape(GlTypes.ShapeType.PLANE_MESH, 0.0f, 0.0f, 400, 200, 2);
        FloatBuffer vertices = Host.get(mesh, "vertexBuffer");
        ShortBuffer indices = Host.get(mesh, "indices");
        // A 2 x 2 mesh has 3 x 3 vertices of 5 floats each.
        assertEquals(9 * 5, vertices.capacity());
        float[] first = new float[5];
        float[] last = new float[5];
        vertices.get(first);
        // get(first) moved the position to 5; this jumps to the ninth vertex, the last one.
        vertices.position(8 * 5);
        vertices.get(last);
        assertEquals("top left, texture origin", "[-2.0, 1.0, 0.0, 0.0, 0.0]", Arrays.toString(first));
        assertEquals("bottom right", "[2.0, -1.0, 0.0, 1.0, 1.0]", Arrays.toString(last));
        assertEquals(2 * 2 * 6, indices.capacity());
        // Each group of three indices is one triangle; absolute gets leave the buffers' positions
        // alone.
        for (int t = 0; t < indices.capacity(); t += 3) {
            float[] a = {vertices.get(indices.get(t) * 5), vertices.get(indices.get(t) * 5 + 1)};
            float[] b = {vertices.get(indices.get(t + 1) * 5), vertices.get(indices.get(t + 1) * 5 + 1)};
            float[] c = {vertices.get(indices.get(t + 2) * 5), vertices.get(indices.get(t + 2) * 5 + 1)};
            // The 2D cross product is positive for a counter-clockwise turn in a y-up space.
            assertTrue("counter-clockwise", (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]) > 0);
        }

        // The mesh's top-right corner (2, 1) must land on the surface's corner (1, 1).
        float[] meshCorner = project(mesh.camera.getMatrix(), 2.0f, 1.0f, 0.0f);
        assertEquals(1.0f, meshCorner[0], 1e-4);
        assertEquals(1.0f, meshCorner[1], 1e-4);

        OverlaySprite sprite = new OverlaySprite(RuntimeEnvironment.getApplication(), true, false, GlTypes.BlendMode.TRANPARENT);
        sprite.setProjection(GlTypes.ProjectionType.ORTHO, 400, 200);
        sprite.createShape(GlTypes.ShapeType.PLANE, 0.0f, 0.0f, 64, 40, -1);
        // Float 9 is the top-right x: 32 px from the centre is 0.32 units.
        assertEquals(0.32f, ((FloatBuffer) Host.get(sprite, "vertexBuffer")).get(9), 1e-6);
        float front = project(sprite.camera.getMatrix(), 0, 0, 0)[2];
        float behind = project(sprite.camera.getMatrix(), 0, 0,
                ProjectionHelper.getOrthoZ(GlTypes.DepthMode.LOW_LEVEL_DEPTH))[2];
        // NDC depth is 0 for the front sprite, about 0.667 for the mesh and 0.9 for the back
        // sprite, so they order front sprite, mesh, back sprite.
        assertTrue(front < meshCorner[2] && meshCorner[2] < behind);
    }
}
