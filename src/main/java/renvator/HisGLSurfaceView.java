/*
 * Sets up an OpenGL ES 2.0 surface that hands drawing to a GLFrameRenderer and redraws only on
 * request. The view also serves as that renderer's player callback, but both callback hooks do
 * nothing.
 */
package renvator;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class HisGLSurfaceView extends GLSurfaceView implements ISimplePlayer {

    public GLFrameRenderer render;
    public HisGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // This must come before setRenderer, because the ES version is fixed once the render
        // thread starts.
        setEGLContextClientVersion(2);

        // The view passes itself twice.
        render = new GLFrameRenderer(this,this);

        setRenderer(render);

        //设置渲染模式
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void onPlayStart() {

    }

    @Override
    public void onReceiveState(int state) {

    }
}
