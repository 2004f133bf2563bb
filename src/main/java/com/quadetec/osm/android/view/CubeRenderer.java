/*
 * Renders a solid cube whose orientation follows a quaternion. The constructor builds the 36
 * vertices once into a direct buffer. rotate turns each quaternion into a 4x4 matrix, and
 * onDrawFrame multiplies that matrix in on the GL thread each frame. mMatrix serves as the lock
 * both sides share.
 */
package com.quadetec.osm.android.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a cube with one colour per face, turned by the rotation quaternion that CubeActivity
 * hands over from each data frame (x, y, z, then the scalar part).
 */
public class CubeRenderer implements GLSurfaceView.Renderer {

    private static final float[] FACE_COLORS = {
            0.92f, 0.41f, 0.32f,  0.37f, 0.81f, 0.69f,  0.19f, 0.47f, 0.93f,
            0.68f, 0.56f, 0.00f,  0.60f, 0.60f, 0.60f,  0.95f, 0.95f, 0.95f};

    private FloatBuffer mVertices;
    private final float[] mMatrix = new float[16];

    public CubeRenderer(Context context) {
        // 6 faces of 2 triangles, x, y, z per corner
        float[] corners = {-1, -1, 1, 1, -1, 1, 1, 1, 1, -1, 1, 1};
        // Maps (corner x, corner y, sign) onto x, y, z. Axis 0 gives the faces at z = ±1, axis 1
        // the faces at x = ±1, and axis 2 the faces at y = ±1.
        int[][] faces = {{0, 1, 2}, {2, 1, 0}, {0, 2, 1}};
        float[] v = new float[6 * 6 * 3];
        int n = 0;
        for (int axis = 0; axis < 3; axis++) {
            for (int sign = -1; sign <= 1; sign += 2) {
                // Corners 0,1,2 and 0,2,3 split each square face into two triangles.
                for (int corner : new int[] {0, 1, 2, 0, 2, 3}) {
                    float[] p = {corners[corner * 3], corners[corner * 3 + 1], sign};
                    for (int k = 0; k < 3; k++) {
                        v[n++] = p[faces[axis][k]];
                    }
                }
            }
        }
        // GL reads these floats outside the Java heap, so the buffer must be direct and in native
        // byte order. position(0) then rewinds it after the put.
        mVertices = ByteBuffer.allocateDirect(v.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mVertices.put(v).position(0);
        // The identity quaternion gives the identity matrix, so the cube starts unturned. Cells 3,
        // 7, 11, 12, 13 and 14 are never written and stay 0.
        rotate(new float[] {0, 0, 0, 1});
    }

    /**
     * Takes the rotation of the next frame as a quaternion: x, y, z, w.
     */
    public void rotate(float[] rotate) {
        float x = rotate[0], y = rotate[1], z = rotate[2], w = rotate[3];
        // The lock is held while all nine cells change, so a frame drawn at the same time never
        // mixes two rotations.
        synchronized (mMatrix) {
            // column-major rotation matrix of a unit quaternion
            mMatrix[0] = 1 - 2 * (y * y + z * z);
            mMatrix[1] = 2 * (x * y + w * z);
            mMatrix[2] = 2 * (x * z - w * y);
            mMatrix[4] = 2 * (x * y - w * z);
            mMatrix[5] = 1 - 2 * (x * x + z * z);
            mMatrix[6] = 2 * (y * z + w * x);
            mMatrix[8] = 2 * (x * z + w * y);
            mMatrix[9] = 2 * (y * z - w * x);
            mMatrix[10] = 1 - 2 * (x * x + y * y);
            mMatrix[15] = 1;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glClearColor(1f, 1f, 1f, 1f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Math.max(height, 1) keeps the aspect ratio finite for a zero-height surface. The cube,
        // moved to z = -6, spans depth 5 to 7, which lies inside the 1 to 20 clip range.
        GLU.gluPerspective(gl, 45f, (float) width / Math.max(height, 1), 1f, 20f);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glTranslatef(0f, 0f, -6f);
        synchronized (mMatrix) {
            gl.glMultMatrixf(mMatrix, 0);
        }
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertices);
        // Face f uses vertices 6f to 6f + 5 and colour triple f. Depth testing, with the depth
        // buffer cleared each frame, hides the far faces.
        for (int face = 0; face < 6; face++) {
            gl.glColor4f(FACE_COLORS[face * 3], FACE_COLORS[face * 3 + 1], FACE_COLORS[face * 3 + 2], 1f);
            gl.glDrawArrays(GL10.GL_TRIANGLES, face * 6, 6);
        }
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
}
