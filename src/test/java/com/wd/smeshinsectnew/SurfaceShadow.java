package com.wd.smeshinsectnew;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of a SurfaceView: Robolectric creates no surface, so this holder hands out a
 * canvas on a bitmap of the surface's size, locked from lockCanvas to unlockCanvasAndPost as a
 * surface is, and create() tells the callbacks about the surface as Android does after layout.
 */
@Implements(SurfaceView.class)
public class SurfaceShadow extends ShadowSurfaceView {
	/**
	 * One holder per view, so the game and the test see the same bitmaps.
	 */
	private final BitmapHolder holder = new BitmapHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	public BitmapHolder bitmapHolder() {
		return holder;
	}

	public static class BitmapHolder implements SurfaceHolder {
		private final List<Callback> callbacks = new ArrayList<Callback>();
		/**
		 * Held from lockCanvas to unlockCanvasAndPost, so betweenFrames never runs while a frame
		 * is drawn.
		 */
		private final ReentrantLock frame = new ReentrantLock();
		/**
		 * The game draws into back; a post copies it into front, which drawFrame shows, so only
		 * posted frames are drawn.
		 */
		private Bitmap back;
		private Bitmap front;
		/**
		 * Counted under this holder's monitor but read without it, hence volatile.
		 */
		private volatile int posted;

		/** Gives the view a surface of this size and calls its callbacks. */
		public void create(int width, int height) {
			synchronized (this) {
				back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				front = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
			// A copy, so a callback may add or remove callbacks while they are called.
			for (Callback callback : new ArrayList<Callback>(callbacks)) {
				callback.surfaceCreated(this);
				callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
			}
		}

		/** How many frames were posted. */
		public int posted() {
			return posted;
		}

		/** Runs the action between two frames of the drawing thread. */
		public void betweenFrames(Runnable action) {
			frame.lock();
			try {
				action.run();
			} finally {
				frame.unlock();
			}
		}

		/** Draws the last posted frame. */
		public synchronized void drawFrame(Canvas canvas, float left, float top) {
			if (front != null) {
				canvas.drawBitmap(front, left, top, null);
			}
		}

		@Override
		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// Locked before the check; with no surface yet it is released here, as no
			// unlockCanvasAndPost follows a null.
			frame.lock();
			synchronized (this) {
				if (back != null) {
					return new Canvas(back);
				}
			}
			frame.unlock();
			return null;
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			synchronized (this) {
				// The whole back bitmap is copied, whatever dirty rect was asked for.
				new Canvas(front).drawBitmap(back, 0, 0, null);
				posted++;
			}
			frame.unlock();
		}

		@Override
		public void addCallback(Callback callback) {
			callbacks.add(callback);
		}

		@Override
		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		@Override
		public Surface getSurface() {
			return null;
		}

		@Override
		public synchronized Rect getSurfaceFrame() {
			return back == null ? new Rect() : new Rect(0, 0, back.getWidth(), back.getHeight());
		}
	}
}
