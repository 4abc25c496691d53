package com.syrevel.ikascope.view.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.syrevel.ikascope.helper.SharedPreferencesHelper;
import com.syrevel.ikascope.model.DataViewHelper;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * The graph surface: an OpenGL ES 2 view drawn by a GLRenderer, only when the renderer asks for a
 * frame. Touch events go to the renderer.
 */
public class IkaGLSurfaceView extends GLSurfaceView {

    private GLRenderer renderer;

    public IkaGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run once before the view is shown. With antialiasing on, a multisampled config is asked
     * for.
     */
    public void init(DataViewHelper dvh) {
        // GLSurfaceView takes the client version and the config chooser only before setRenderer.
        setEGLContextClientVersion(2);
        if (SharedPreferencesHelper.getAntialiasing(getContext())) {
            setEGLConfigChooser(new MultisampleConfigChooser());
        }
        this.renderer = new GLRenderer(getContext(), this, dvh);
        setRenderer(this.renderer);
        // This is set after setRenderer, so frames are drawn only on requestRender.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public GLRenderer renderer() {
        return this.renderer;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // init must have run first, because renderer is null until then.
        return this.renderer.onTouchEvent(event);
    }

    /**
     * RGB 888 with 4 samples per pixel; a device without such a config gets one without samples.
     */
    private static class MultisampleConfigChooser implements GLSurfaceView.EGLConfigChooser {

        /**
         * This is the EGL bit for OpenGL ES 2, which EGL10 does not define.
         */
        private static final int EGL_OPENGL_ES2_BIT = 4;

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            int[] count = new int[1];
            EGLConfig[] configs = new EGLConfig[1];
            int[] multisample = {
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_SAMPLE_BUFFERS, 1,
                    EGL10.EGL_SAMPLES, 4,
                    EGL10.EGL_NONE
            };
            if (egl.eglChooseConfig(display, multisample, configs, 1, count) && count[0] > 0) {
                return configs[0];
            }
            int[] plain = {
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE
            };
            // The plain attributes omit EGL_SAMPLE_BUFFERS, so the config gets no multisampling.
            egl.eglChooseConfig(display, plain, configs, 1, count);
            return configs[0];
        }
    }
}
