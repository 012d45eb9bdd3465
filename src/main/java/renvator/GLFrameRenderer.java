/*
 * update, on the caller's thread, copies a frame's three planes into direct buffers under the
 * object lock and asks the surface to redraw. onDrawFrame, on the GL thread, uploads those buffers
 * under the same lock into three textures and draws a full-view quad that the shader converts to
 * RGB. onSurfaceCreated must run first, since it builds the program and textures that every draw
 * uses. onPlayStart is reported once, on the first update.
 */
package renvator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

/**
 * Draws I420 frames with OpenGL ES 2.0: the Y, U and V planes go into three luminance textures
 * and one fragment shader turns them into RGB over the whole view.
 */
public class GLFrameRenderer implements GLSurfaceView.Renderer {

    /**
     * Passes position and texture coordinate through with no transform, since positions are
     * already in clip space.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = aTexCoord;\n"
            + "}\n";

    /**
     * Each luminance texture returns byte/255 in .r, so subtracting 0.5 centres U and V the way
     * subtracting 128 does on bytes.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D tex_y;\n"
            + "uniform sampler2D tex_u;\n"
            + "uniform sampler2D tex_v;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  float y = texture2D(tex_y, vTexCoord).r;\n"
            + "  float u = texture2D(tex_u, vTexCoord).r - 0.5;\n"
            + "  float v = texture2D(tex_v, vTexCoord).r - 0.5;\n"
            + "  gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n"
            + "}\n";

    /**
     * Index i names the sampler bound to texture unit i.
     */
    private static final String[] SAMPLERS = {"tex_y", "tex_u", "tex_v"};

    private final ISimplePlayer mCallback;
    private final GLSurfaceView mTargetSurface;
    /**
     * The corners are bottom-left, bottom-right, top-left, top-right, the order a four-vertex
     * triangle strip needs.
     */
    private final FloatBuffer mVertices = floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
    /**
     * t is 1 at the bottom, so the first row of each plane appears at the top of the view.
     */
    private final FloatBuffer mTexCoords = floats(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f);
    private final int[] mTextures = new int[3];
    private int mProgram;

    /**
     * These are guarded by this: written in update and read in onDrawFrame.
     */
    private ByteBuffer y, u, v;
    private int mVideoWidth, mVideoHeight;
    /**
     * Touched only by update, outside the lock.
     */
    private boolean mStarted;

    public GLFrameRenderer(ISimplePlayer callback, GLSurfaceView surface) {
        mCallback = callback;
        mTargetSurface = surface;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);
        // Rows are w or w/2 bytes wide, so a 350-wide frame has 175-byte chroma rows; the default
        // alignment of 4 would read them skewed.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glGenTextures(3, mTextures, 0);
        for (int texture : mTextures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            // These textures have no mipmaps, so the min filter must be a non-mipmap one or GLES
            // treats them as incomplete.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The frame is stretched to the whole view; aspect ratio is not kept.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(mProgram);
        // Holding the lock while uploading stops update from replacing the buffers mid-upload.
        synchronized (this) {
            // Until the first frame arrives, draws show only the cleared black screen.
            if (y == null) {
                return;
            }
            ByteBuffer[] planes = {y, u, v};
            for (int i = 0; i < 3; i++) {
                // Chroma planes are half size each way: 640x480 gives 320x240.
                int w = i == 0 ? mVideoWidth : mVideoWidth / 2;
                int h = i == 0 ? mVideoHeight : mVideoHeight / 2;
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[i]);
                // The whole texture is re-specified each frame, which also handles size changes.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
                        GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planes[i]);
                // Sampler i is bound to texture unit i.
                GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, SAMPLERS[i]), i);
            }
        }
        int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, mVertices);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, mTexCoords);
        GLES20.glEnableVertexAttribArray(texCoord);
        // Four strip vertices make two triangles covering the view.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Copies one I420 frame (the first w*h bytes of ydata, (w/2)*(h/2) of udata and vdata) and asks
     * for a redraw. The first frame also reports onPlayStart.
     */
    public void update(byte[] ydata, byte[] udata, byte[] vdata, int w, int h) {
        // A 640x480 frame gives 307200 and 76800, and an odd width of 641 still gives 320*240 for
        // chroma.
        int ySize = w * h;
        int uvSize = (w / 2) * (h / 2);
        synchronized (this) {
            // Buffers are reallocated only on the first frame or a size change.
            if (y == null || w != mVideoWidth || h != mVideoHeight) {
                y = ByteBuffer.allocateDirect(ySize);
                u = ByteBuffer.allocateDirect(uvSize);
                v = ByteBuffer.allocateDirect(uvSize);
                mVideoWidth = w;
                mVideoHeight = h;
            }
            y.clear();
            // flip sets the limit to the data size and the position to 0, so GL reads from the
            // start. A source array shorter than the size throws IndexOutOfBoundsException.
            y.put(ydata, 0, ySize).flip();
            u.clear();
            u.put(udata, 0, uvSize).flip();
            v.clear();
            v.put(vdata, 0, uvSize).flip();
        }
        if (!mStarted) {
            mStarted = true;
            // Runs on the thread that called update.
            mCallback.onPlayStart();
        }
        // Wakes the GL thread to call onDrawFrame.
        mTargetSurface.requestRender();
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer floats(float... values) {
        // The buffer is direct and in native order, 4 bytes per float, as glVertexAttribPointer
        // needs. The position is reset so GL reads from the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
