/*
 * Hosts the player on Android. onCreate reads the display density into Settings, runs Initializer,
 * sets orientation and fullscreen, then creates the sound, resource and mesh managers and the
 * GameDisplayEngine once and passes them to a GameSurfaceView, which becomes the content view. A
 * static instance field exposes the running activity. The ProgressDialog shown during onCreate
 * stays in loadingDialog until dismissLoadingDialog, which onPause and onStop also call. Pause and
 * resume are forwarded to the sound manager and the surface view, and resume also calls
 * gameLoop.update before the surface resumes.
 */
package com.zenrotec.coppercubeplayer;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

public class CopperCubePlayerActivity extends Activity {

	private GLSurfaceView surfaceView;
	private GameDisplayEngine gameLoop;
	private ResourceManager textureManager;
	private SoundManager soundController;
	private MeshCache meshCache;
	
	/**
	 * Set in onCreate, so it holds the most recently created activity.
	 */
	public static CopperCubePlayerActivity instance;
	
	Dialog loadingDialog;
	
	/**
	 * Static and only ever set to true here, so showLoadingDialog posts its runnable at most once
	 * across all activity instances.
	 */
	private static boolean loadingShown = false;
	public final void showLoadingDialog()
	{
		if (!loadingShown)
		{
			loadingShown = true;
			runOnUiThread(new LowMemoryDialogRunnable(this));
		}
	}
	
	public final void setLoadingMessage(String message)
	{
		// Only a ProgressDialog gets the new text, and the change is posted to the UI thread
		// because Android dialogs must be changed there.
		if (loadingDialog!= null &&loadingDialog instanceof ProgressDialog)
		{
			runOnUiThread(new ProgressMessageRunnable(this, message));
		}
	}
	
	public final void dismissLoadingDialog()
	{
		if (this.loadingDialog != null)
		{
			this.loadingDialog.dismiss();
			// Clearing the field turns later calls into no-ops, since both onPause and onStop call
			// this.
			this.loadingDialog = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfiguration) {
		System.out.println("CCB-EVENT - Configuration changed!");
		super.onConfigurationChanged(newConfiguration);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("CCB-EVENT - On Create");
		super.onCreate(savedInstanceState);
				
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// inverseDensity is the inverse of the display density, e.g. density 2.0 gives 0.5.
		Settings.scale = displayMetrics.scaledDensity;
		Settings.inverseDensity = 1.0f / displayMetrics.density;
				
		(new Initializer(null, null, null, null)).initialize(this);
		// Settings.windowed selects portrait; otherwise the screen is locked to landscape.
		setRequestedOrientation(Settings.windowed ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// Android requires requestWindowFeature before setContentView, which runs at the end of
		// onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		instance = this;
		Settings.logEnabled = "generic".equals(Build.DEVICE);
		
		// Each manager is created only while its field is still null, so an existing one is kept.
		if (soundController == null)
		{
			soundController = new SoundManager();
		}

		if (textureManager == null)
		{
			textureManager = new ResourceManager();
		}
		
		if (meshCache == null)
		{
			meshCache = new MeshCache();
		}

		// The loading dialog and the engine are created together, and the engine gets the full
		// display size in pixels.
		if (gameLoop == null)
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			this.loadingDialog = progressDialog;
			
			progressDialog.setMessage("Loading...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			Display display = getWindowManager().getDefaultDisplay();
			int screenW = display.getWidth();
			int screenH = display.getHeight();
						
			gameLoop = new GameDisplayEngine(screenW, screenH, textureManager, soundController, meshCache);
		}

		surfaceView = new GameSurfaceView(this, gameLoop, textureManager, soundController, this);
		setContentView(surfaceView);
	}

	@Override
	protected void onDestroy() {
		if (soundController != null)
		{
			soundController.stopAll();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		System.out.println("CCB-EVENT - On Pause");
		dismissLoadingDialog();
		super.onPause();
		
		if (soundController != null)
		{
			soundController.setPaused(true);
		}
		
		// GLSurfaceView must be told about pause and resume by its activity so that its render
		// thread stops and restarts with it.
		surfaceView.onPause();
	}
	
	@Override
	protected void onResume() {
		System.out.println("CCB-EVENT - On Resume");
		super.onResume();
		
		if (soundController != null)
		{
			soundController.setPaused(false);
		}
		
		if (gameLoop != null)
		{
			// The engine update runs before the surface resumes drawing.
			gameLoop.update();
		}
		
		surfaceView.onResume();
	}
	
	@Override
	protected void onStop() {
		System.out.println("CCB-EVENT - On Stop");
		dismissLoadingDialog();
		super.onStop();
	}

}
