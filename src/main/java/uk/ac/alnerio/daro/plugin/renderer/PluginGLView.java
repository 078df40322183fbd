package uk.ac.alnerio.daro.plugin.renderer;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * OpenGL ES 2.0 view of the viewer. init() configures it before setRenderer(); update() changes the
 * surface format when the tracker changes, and the EGL config follows on the next EGL context.
 */
public class PluginGLView extends GLSurfaceView {

	private boolean mTranslucent = false;
	private int mDepthSize = 16;
	private int mStencilSize = 0;

	public PluginGLView(Context context) {
		super(context);
	}

	/**
	 * @param flags no flag is defined; callers pass 0
	 * @param translucent whether the surface has an alpha channel (for a camera image behind it)
	 */
	public void init(int flags, boolean translucent, int depthSize, int stencilSize) {
		update(flags, translucent, depthSize, stencilSize);
		setEGLContextClientVersion(2);
		setEGLConfigChooser(new EGLConfigChooser() {
			@Override
			public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
				int[] spec = { EGL10.EGL_RED_SIZE, mTranslucent ? 8 : 5, EGL10.EGL_GREEN_SIZE, mTranslucent ? 8 : 6,
						EGL10.EGL_BLUE_SIZE, mTranslucent ? 8 : 5, EGL10.EGL_ALPHA_SIZE, mTranslucent ? 8 : 0,
						EGL10.EGL_DEPTH_SIZE, mDepthSize, EGL10.EGL_STENCIL_SIZE, mStencilSize,
						EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
				EGLConfig[] configs = new EGLConfig[1];
				int[] count = new int[1];
				if (!egl.eglChooseConfig(display, spec, configs, 1, count) || count[0] == 0)
					throw new IllegalArgumentException("No EGL config with translucent=" + mTranslucent + " depth=" + mDepthSize + " stencil=" + mStencilSize);
				return configs[0];
			}
		});
	}

	public void update(int flags, boolean translucent, int depthSize, int stencilSize) {
		mTranslucent = translucent;
		mDepthSize = depthSize;
		mStencilSize = stencilSize;
		getHolder().setFormat(translucent ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE);
	}
}
