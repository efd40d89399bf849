/*
 * Hosts the engine's OpenGL ES 2.0 view and forwards lifecycle and touch input to native code
 * through GaJNI. The constructor installs an ES 2 context factory, an RGB565 config chooser with
 * 16-bit depth, and a renderer. The renderer calls nativeInit once per process, nativeResize on
 * every surface change, and nativeRender each frame, paced to mSleepTime. Static flags shared by
 * the UI thread and the GL thread coordinate this: isPassDraw holds back drawing from pause until
 * the next surface change, and isCallResume makes the next drawn frame call nativeResume. While
 * paused, a BackgroundThread may keep calling nativeRender(true) at a lower rate until onResume
 * stops and joins it.
 */
package com.syranor.EngineV4s.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;

import com.syranor.EngineV4s.GaApp;
import com.syranor.EngineV4s.GaJNI;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView 클래스확장
 * 스레드 생성하여 백그라운드 렌더 기능을 담당
 */
public class GaGLSurfaceView extends GLSurfaceView {		
		
	private static String TAG = "GaGLSurfaceView";
	//터치 관련 플래그
	private final static int TOUCH_NONE = 0;
	/**
	 * Action codes passed to GaJNI.nativeTouch; pointer-down and pointer-up events reuse
	 * TOUCH_DOWN and TOUCH_UP.
	 */
	private final static int TOUCH_DOWN = 1;
	private final static int TOUCH_MOVE = 2;
	private final static int TOUCH_UP = 3;
	private final static int TOUCH_CANCEL = 4;
	/**
	 * Static, so nativeInit runs once per process even if the surface or this view is recreated;
	 * the first onSurfaceCreated clears it.
	 */
	private static boolean isFirstInit = true;
	/**
	 * Starts true, so the first drawn frame also calls nativeResume; onResume sets it again and
	 * onDrawFrame clears it on the GL thread.
	 */
	private static boolean isCallResume = true;	
	
	/**
	 * Static, so a new view's constructor stops and joins a thread left by an earlier view; it
	 * stays non-null from startBackground until stopBackground, even after the thread's loop has
	 * ended.
	 */
	public static BackgroundThread mBackgroundThread = null;
	/**
	 * Frame budget in milliseconds for onDrawFrame: a frame whose render took 10 ms sleeps 23 ms,
	 * keeping the GL thread near 30 frames per second.
	 */
	public static int mSleepTime = 33;
	/**
	 * True from startup, and again from onPause, until onSurfaceChanged clears it; while it is
	 * true, onDrawFrame does nothing.
	 */
	private static boolean isPassDraw=true;
	private GaRenderer _renderer;
	
	public GaGLSurfaceView(Context context) {
		super(context);
		/** OpenGLES 2.0 컨택스트사용 */
		setEGLContextClientVersion(2);
		// ContextFactory asks EGL for a client version 2 context, matching the version set above.
		setEGLContextFactory(new ContextFactory());		
		
		//EGLConfigChooser 설정
		boolean flagRGBA8888 = false;
		int zDepth = 16;
		int stencilDepth = 0;
		// flagRGBA8888 is false here, so the 5-6-5 chooser below is the one used.
		if (flagRGBA8888) {
			/** ARGB8888 설정 */
		    setEGLConfigChooser( new ConfigChooser(8, 8, 8, 8, zDepth, stencilDepth) );
		}else{
		    // ConfigChooser wants exactly these colour sizes and at least 16 depth bits, and
		    // returns null if no config fits.
		    setEGLConfigChooser( new ConfigChooser(5, 6, 5, 0, zDepth, stencilDepth) );
		}	
		
		/* 렌더러 설정 */
		_renderer = new GaRenderer(context);
		setRenderer( _renderer );
		setDebugFlags(DEBUG_CHECK_GL_ERROR | DEBUG_LOG_GL_CALLS);
		
		//백그라운드작업 쓰레드 초기화
		stopBackground();
	}
	
	@Override
	public void onPause() {
		// Raised before super.onPause so the GL thread draws nothing more once pausing starts.
		isPassDraw = true;
		super.onPause();
		// The background thread starts only after the GL thread is paused and native pause has
		// run, with a timeout in seconds taken from GaJNI.
		GaJNI.nativePause();
		//백그라운드작업 쓰레드 생성및 시작
		startBackground(GaJNI.getBackgroundRunTimeout());
	}
	
	@Override
	public void onResume() {
		//백그라운드 쓰레드 종료
		stopBackground();
		// stopBackground above has already joined the background thread, so its nativeRender calls
		// have ended before the GL thread resumes rendering.
		super.onResume();
		// nativeResume 콜함수 플래그
		isCallResume = true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int actionType = TOUCH_NONE;
		int actionIdx = -1;
		// Masking drops the pointer index bits, so pointer-down and pointer-up events match their
		// cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK ) {
		case MotionEvent.ACTION_DOWN:
			actionType = TOUCH_DOWN;
			break;
		case MotionEvent.ACTION_MOVE:
			actionType = TOUCH_MOVE;
			break;
		case MotionEvent.ACTION_UP:
			actionType = TOUCH_UP;
			break;
		case MotionEvent.ACTION_CANCEL:
			actionType = TOUCH_CANCEL;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			actionType = TOUCH_DOWN;
			// For pointer events, the index of the pointer that changed sits above
			// ACTION_POINTER_INDEX_SHIFT: a second finger going down gives action 0x0105, and
			// shifting by 8 yields index 1.
			actionIdx = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			actionType = TOUCH_UP;
			actionIdx = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			break;
		default:
			break;
		}
		
		// Pointer down and up report only the changed pointer. Every other action, including
		// unlisted ones sent as TOUCH_NONE, reports each current pointer with its id and position.
		if( actionIdx >= 0 ){
			GaJNI.nativeTouch( actionType, event.getPointerId(actionIdx), event.getX(actionIdx), event.getY(actionIdx) );
		}else{
			int pointerCount = event.getPointerCount();
			for (int i = 0; i < pointerCount; ++i) {
				GaJNI.nativeTouch( actionType, event.getPointerId(i), event.getX(i), event.getY(i) );
			}		
		}
		
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
	}
	
	/**
	 * Runs on the GL thread; mRenderFlag keeps the last value nativeRender returned.
	 */
	class GaRenderer implements GLSurfaceView.Renderer {
		private Context context;
		public int mRenderFlag;
		public GaRenderer(Context context){
			this.context = context;
		}
		
		/**서페이스 생성할 때 호출되는 함수*/
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// Sizes come from the display metrics, not the surface; onSurfaceChanged later passes
			// the real surface size.
			int width = context.getResources().getDisplayMetrics().widthPixels;
            int height = context.getResources().getDisplayMetrics().heightPixels;

            int orientation = GaApp._myActivity.getWindowManager().getDefaultDisplay().getRotation();
            ApplicationInfo appInfo = context.getApplicationInfo();
            String apkFilePath = appInfo.sourceDir;
            String apppPath = appInfo.dataDir;
            String storagePath = context.getFilesDir().getAbsolutePath();
            String externalStoragePath = "";
            // External paths stay empty strings when the directory is null or the lookup throws,
            // so init still proceeds.
            try{
	            if(Environment.getExternalStorageDirectory() != null)
	            {
	            	externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
	            }
            }catch(Exception e)
            {
            	
            }
            String cacheStoragePath = context.getCacheDir().getAbsolutePath();
            String externalCacheStoragePath = "";
            try{
	            if(context.getExternalCacheDir() != null)
	            {
	            	externalCacheStoragePath = context.getExternalCacheDir().getAbsolutePath();
	            }
            }catch(Exception e)
            {
            	
            }            
            
            if( GaApp.debug ) Log.i( "CJLEE", "onSurfaceCreated width:" + width + ", height:" + height + ", orientation:" + orientation + ", isFirstInit:" + isFirstInit );
            // After the first surface, a recreated surface skips init, and only onSurfaceChanged's
            // nativeResize reaches native code.
            if( isFirstInit )
            {
            	isFirstInit = false;
            	GaJNI.nativeInit(apkFilePath, apppPath, storagePath, externalStoragePath, cacheStoragePath, externalCacheStoragePath, width, height, orientation);
            }
            
		}
		/**서페이스 사이즈가 변경될 때 호출되는 함수*/
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			int orientation = GaApp._myActivity.getWindowManager().getDefaultDisplay().getRotation();
			if( GaApp.debug ) Log.i( "CJLEE", "onSurfaceChanged width:" + width + ", height:" + height + ", orientation:" + orientation );
			// Runs on every surface change, and drawing resumes only after it.
			GaJNI.nativeResize( width, height, orientation );
			//pass draw flag
	    	isPassDraw = false;
		}
		/**각 프레임을 연산할 때, 그리고 그리는 동작을 할 때 호출되는 함수*/
		public void onDrawFrame(GL10 gl) {
			//pass draw
			if( isPassDraw )
				return;

			/** GaCore 요청하여 프레임을 업데이트 할 때...*/
			if ( isCallResume ){
				// nativeResume runs here on the GL thread, on the first drawn frame after
				// onResume, rather than on the UI thread.
				GaJNI.nativeResume();
				isCallResume = false;
			}
			
			long startTime = System.currentTimeMillis();
			mRenderFlag = GaJNI.nativeRender(isPassDraw);
			
			// A pending screenshot name makes this frame's framebuffer be saved right after
			// rendering, while the GL context is current.
			if( GaUtil._screenShotName != null )
	    	{
	    		GaUtil.saveFrameBuffer(gl);
	    	}
			
			long nowTime = System.currentTimeMillis();
			long delayTime = nowTime - startTime;
			// Sleeps out the rest of mSleepTime. A frame over budget gets no sleep, and neither
			// does a negative difference caused by a clock change.
			if ( delayTime < mSleepTime && delayTime >=0) {
				try{
					Thread.sleep(mSleepTime - delayTime);
				}catch(Exception e){
					
				}				
			}
		}
		
	    /**
	     * Compares the class name of the first running task's top activity with the class name in
	     * the application info.
	     */
	    public boolean checkTopActivity(){   
	    	ActivityManager manager = (ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE);   
	    	ComponentName cn = manager.getRunningTasks(1).get(0).topActivity;   
	    	if (cn.getClassName().equals(this.context.getApplicationInfo().className))   
	    		return true;   
	    	else   
	    		return false;   
	    }		
	}
	
	
	/**백그라운드돌리는 쓰레드 */
	public class BackgroundThread extends Thread {
		/**
		 * Cleared by stopBackground; the loop checks it once per iteration, after the sleep.
		 */
		private boolean mRun = true;
		/**
		 * In milliseconds. startBackground replaces this value with its own argument times 1000,
		 * and a value of 0 or less means no limit.
		 */
		private long mTimeOut = GaJNI.getBackgroundRunTimeout()*1000; // 백그라운드 러닝 제한시간 밀리세컨
		/**
		 * Milliseconds per background frame: a rate of 10 gives 100 ms; a rate of 0 makes this
		 * division throw.
		 */
		private int mUpdateTime = 1000/GaJNI.getBackgroundRunFrameRate(); // 백그라운드 러닝 프레임
		
		BackgroundThread() {			
			
		}

		@Override
		public void run() {
			long startThreadTime = System.currentTimeMillis();
			while (mRun) {
				
				// Same pacing scheme as onDrawFrame, with mUpdateTime as the budget instead of
				// mSleepTime.
				long startTime = System.currentTimeMillis();
				GaJNI.nativeRender(true);				
				
				long nowTime = System.currentTimeMillis();
				long delayTime = nowTime - startTime;
				if ( delayTime < mUpdateTime && delayTime >=0) {
					try{
						Thread.sleep(mUpdateTime - delayTime);
					}catch(Exception e){
						
					}			
				}
				
				if ( GaApp.debug ) Log.i("BackgroundThread", "starting tid=" + this.getId() + "  mUpdateTime : " + mUpdateTime + " timeout : " + (startTime - startThreadTime));				
				// Elapsed time is taken at each iteration's start: with a 60 s timeout, the loop
				// ends after the first iteration that begins more than 60000 ms after run started.
				if( mTimeOut > 0 && (startTime - startThreadTime) > mTimeOut ){			
					break;
				}
			}
		}	
	}
	
	public void startBackground(long secTimeout){
		if( GaApp.debug ) Log.i( "Thread", "startBackground" );
		// A thread is created only if none is held and native code allows background running; a
		// thread whose loop has timed out still blocks a new one until stopBackground.
		if( mBackgroundThread == null && GaJNI.isBackgroundRun() ){ 
			if( GaApp.debug ) Log.i( "Thread", "startBackground GaUtil.isBackgroundRun()" );
			mBackgroundThread = new BackgroundThread();
			// Overrides the field initializer, so secTimeout sets the limit rather than the GaJNI
			// value read at construction.
			mBackgroundThread.mTimeOut = 1000*secTimeout;
			mBackgroundThread.start();			
			
			// Priority is raised after start, so the first iterations may run at the default
			// priority.
			mBackgroundThread.setPriority(Thread.MAX_PRIORITY);			
		}
	}
	
	public void stopBackground(){
		if( GaApp.debug ) Log.i( "Thread", "stopBackground" );
		if( mBackgroundThread != null ){
			if( GaApp.debug ) Log.i( "Thread", "stopBackground mBackgroundThread != null" );
			// The thread sees this only after its current render and sleep, so stopping can take
			// up to one render plus mUpdateTime.
			mBackgroundThread.mRun = false;		
			
			// 완전 종료 기다림
			try {
				// Joining ensures no background nativeRender is still running when control returns
				// to onResume.
				mBackgroundThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}		
			
			// The field is cleared even if the join was interrupted.
			mBackgroundThread = null;
		}
	}
	
    /** OpenGLES버전에따라 Context 형성하는 함수 - OpenGLES 2.0 중 하나를 선택할 수 있음 */
    private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            Log.w(TAG, "creating OpenGL ES 2.0 context");
            // Attribute list of key-value pairs ending in EGL_NONE, asking for a client version 2
            // context.
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
            return context;
        }

        public void destroyContext(EGL10 egl, EGLDisplay display,EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {

        public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
            mRedSize = r;
            mGreenSize = g;
            mBlueSize = b;
            mAlphaSize = a;
            mDepthSize = depth;
            mStencilSize = stencil;
        }

        /**
         * Minimal spec: at least 4 bits per colour channel and ES 2 renderable; the second
         * chooseConfig picks the exact sizes.
         */
        private static int EGL_OPENGL_ES2_BIT = 4;
        private static int[] s_configAttribs2 =
            {
                EGL10.EGL_RED_SIZE, 4,
                EGL10.EGL_GREEN_SIZE, 4,
                EGL10.EGL_BLUE_SIZE, 4,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };

        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

            /* Get the number of minimally matching EGL configurations
            */
            int[] num_config = new int[1];
            // This first call passes no array and only reads the count of matching configs into
            // num_config.
            egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);

            int numConfigs = num_config[0];

            // If no config is ES 2 renderable with 4-bit channels, surface setup fails with this
            // exception.
            if (numConfigs <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            }

            /* Allocate then read the array of minimally matching EGL configs
            */
            EGLConfig[] configs = new EGLConfig[numConfigs];
            egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);

            /* Now return the "best" one
            */
            return chooseConfig(egl, display, configs);
        }

        /**
         * Returns the first config, in EGL's order, whose depth and stencil reach the requested
         * sizes and whose colour sizes match exactly. For 5-6-5-0 with depth 16, an 8-8-8-8 config
         * is skipped, while a 5-6-5-0 one with 24 depth bits is accepted. Returns null when none
         * qualifies.
         */
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display,
                EGLConfig[] configs) {
            for(EGLConfig config : configs) {
                int d = findConfigAttrib(egl, display, config,
                        EGL10.EGL_DEPTH_SIZE, 0);
                int s = findConfigAttrib(egl, display, config,
                        EGL10.EGL_STENCIL_SIZE, 0);

                // We need at least mDepthSize and mStencilSize bits
                if (d < mDepthSize || s < mStencilSize)
                    continue;

                // We want an *exact* match for red/green/blue/alpha
                int r = findConfigAttrib(egl, display, config,
                            EGL10.EGL_RED_SIZE, 0);
                int g = findConfigAttrib(egl, display, config,
                            EGL10.EGL_GREEN_SIZE, 0);
                int b = findConfigAttrib(egl, display, config,
                            EGL10.EGL_BLUE_SIZE, 0);
                int a = findConfigAttrib(egl, display, config,
                            EGL10.EGL_ALPHA_SIZE, 0);

                if (r == mRedSize && g == mGreenSize && b == mBlueSize && a == mAlphaSize) {
                    return config;
                }
            }
            return null;
        }

        /**
         * Queries one attribute into the shared mValue buffer and returns defaultValue if the
         * query fails; callers pass 0, so a failed depth query passes only a request of 0 bits.
         */
        private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {

            if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
                return mValue[0];
            }
            return defaultValue;
        }

        protected int mRedSize;
        protected int mGreenSize;
        protected int mBlueSize;
        protected int mAlphaSize;
        protected int mDepthSize;
        protected int mStencilSize;
        /**
         * One-element output buffer reused by every findConfigAttrib call.
         */
        private int[] mValue = new int[1];
    }

}
