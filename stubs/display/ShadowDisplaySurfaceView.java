package display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the phone's display, not the game's code. Robolectric's SurfaceView has no
 * surface, so this holder gives one: once the view is laid out it calls surfaceCreated and
 * surfaceChanged as a window does, hands out a canvas over a bitmap of the view's size at most
 * 60 times a second, and keeps a copy of each posted frame for screenshots.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
	private static final long FRAME_NANOS = 1_000_000_000L / 60;

	private final DisplayHolder holder = new DisplayHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		realView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				holder.resize(right - left, bottom - top);
			}
		});
	}

	/** A copy of the last posted frame, or null before the first. */
	public Bitmap getFrame() {
		return holder.copyFrame();
	}

	private static class DisplayHolder implements SurfaceHolder {
		private final List<Callback> callbacks = new ArrayList<>();
		private final Surface surface = new Surface() {
			@Override
			public boolean isValid() {
				return created;
			}
		};
		private volatile boolean created;
		private Bitmap buffer;
		private Bitmap frame;
		private long nextFrameNanos;

		void resize(int width, int height) {
			if (width <= 0 || height <= 0
					|| (buffer != null && buffer.getWidth() == width && buffer.getHeight() == height)) {
				return;
			}
			synchronized (this) {
				buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				frame = null;
			}
			if (!created) {
				created = true;
				for (Callback callback : new ArrayList<>(callbacks)) {
					callback.surfaceCreated(this);
				}
			}
			for (Callback callback : new ArrayList<>(callbacks)) {
				callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
			}
		}

		synchronized Bitmap copyFrame() {
			return frame == null ? null : frame.copy(Bitmap.Config.ARGB_8888, false);
		}

		@Override
		public Canvas lockCanvas() {
			// Paces the caller like a display's refresh.
			long wait = nextFrameNanos - System.nanoTime();
			if (wait > 0) {
				try {
					Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			nextFrameNanos = System.nanoTime() + FRAME_NANOS;
			synchronized (this) {
				return buffer == null ? null : new Canvas(buffer);
			}
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public Canvas lockHardwareCanvas() {
			return lockCanvas();
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			if (frame == null) {
				frame = Bitmap.createBitmap(buffer.getWidth(), buffer.getHeight(), Bitmap.Config.ARGB_8888);
			}
			new Canvas(frame).drawBitmap(buffer, 0, 0, null);
		}

		@Override
		public synchronized Rect getSurfaceFrame() {
			return buffer == null ? new Rect() : new Rect(0, 0, buffer.getWidth(), buffer.getHeight());
		}

		@Override
		public Surface getSurface() {
			return surface;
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
	}
}
