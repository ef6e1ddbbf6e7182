// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps), with only the members this app
// calls. The real library is not served by Maven Central.
// Stand-in only: getMarkers() (what the renderer would show; tests may read it). getCameraPosition()
// is a real member that the app does not call.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map holding markers and a camera. Its view fills with a land colour and draws each marker's
 * icon, bottom centre on the marker's point, in a Web-Mercator projection around the camera
 * target (world width 256 * 2^zoom dp). A tap on an icon goes to the marker click listener, any
 * other tap to the map click listener; a drag pans the camera. Camera moves take effect at once;
 * the camera change listener (and an animation's callback) hears of them from the main looper,
 * after the caller has returned, as from the real map once the camera has settled.
 */
public class GoogleMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		/** A newer camera move came before this one had settled. */
		void onCancel();
	}

	private static final int LAND_COLOR = 0xFFEAE6DC;

	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
	private boolean myLocationEnabled;
	private OnMapClickListener mapClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private OnMarkerClickListener markerClickListener;
	private CancelableCallback pendingCallback;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MapView view;

	private final Runnable cameraSettled = new Runnable() {
		@Override
		public void run() {
			CancelableCallback callback = pendingCallback;
			pendingCallback = null;
			if (cameraChangeListener != null) {
				cameraChangeListener.onCameraChange(camera);
			}
			if (callback != null) {
				callback.onFinish();
			}
		}
	};

	GoogleMap() {
	}

	View createView(Context context) {
		view = new MapView(context);
		return view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void moveCamera(CameraUpdate update) {
		changeCamera(update, null);
	}

	public void animateCamera(CameraUpdate update) {
		changeCamera(update, null);
	}

	/**
	 * The stand-in does not animate: the camera is there at once, whatever durationMs says.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		changeCamera(update, callback);
	}

	private void changeCamera(CameraUpdate update, CancelableCallback callback) {
		if (pendingCallback != null) {
			CancelableCallback cancelled = pendingCallback;
			pendingCallback = null;
			cancelled.onCancel();
		}
		camera = update.apply(camera);
		pendingCallback = callback;
		redraw();
		// Moves made before the camera settles are reported once, with the last position.
		handler.removeCallbacks(cameraSettled);
		handler.post(cameraSettled);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		redraw();
		return marker;
	}

	public void clear() {
		for (Marker marker : markers) {
			marker.remove();
		}
		markers.clear();
		redraw();
	}

	/**
	 * Stand-in only: the markers on the map, in the order they were added.
	 */
	public List<Marker> getMarkers() {
		List<Marker> shown = new ArrayList<Marker>();
		for (Marker marker : markers) {
			if (marker.isVisible()) {
				shown.add(marker);
			}
		}
		return Collections.unmodifiableList(shown);
	}

	private void redraw() {
		if (view != null) {
			view.invalidate();
		}
	}

	/**
	 * The map as a person sees it.
	 */
	private class MapView extends View {
		private final int touchSlop;
		private float downX;
		private float downY;
		private PointF downCentre;
		private boolean panning;

		MapView(Context context) {
			super(context);
			touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		}

		private double worldSize() {
			return 256 * getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
		}

		private PointF toWorld(LatLng point) {
			double size = worldSize();
			double sin = Math.sin(Math.toRadians(point.latitude));
			double x = (point.longitude + 180) / 360 * size;
			double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
			return new PointF((float) x, (float) y);
		}

		private LatLng fromWorld(double x, double y) {
			double size = worldSize();
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
			return new LatLng(lat, x / size * 360 - 180);
		}

		private PointF toScreen(LatLng point) {
			PointF world = toWorld(point);
			PointF centre = toWorld(camera.target);
			return new PointF(getWidth() / 2f + world.x - centre.x, getHeight() / 2f + world.y - centre.y);
		}

		private LatLng fromScreen(float x, float y, PointF centre) {
			return fromWorld(centre.x + x - getWidth() / 2f, centre.y + y - getHeight() / 2f);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(LAND_COLOR);
			for (Marker marker : getMarkers()) {
				Bitmap icon = marker.getIconBitmap(getResources());
				PointF p = toScreen(marker.getPosition());
				canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), null);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				downCentre = toWorld(camera.target);
				panning = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
					panning = true;
				}
				if (panning) {
					// The point under the finger stays under it; listeners hear when it lifts.
					camera = new CameraPosition.Builder()
							.target(fromScreen(getWidth() / 2f + downX - event.getX(), getHeight() / 2f + downY - event.getY(), downCentre))
							.zoom(camera.zoom)
							.build();
					invalidate();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (panning) {
					moveCamera(CameraUpdateFactory.newLatLng(camera.target));
				} else {
					tap(event.getX(), event.getY());
				}
				return true;
			default:
				return true;
			}
		}

		private void tap(float x, float y) {
			List<Marker> shown = getMarkers();
			// The marker drawn last lies on top.
			for (int i = shown.size() - 1; i >= 0; i--) {
				Marker marker = shown.get(i);
				Bitmap icon = marker.getIconBitmap(getResources());
				PointF p = toScreen(marker.getPosition());
				if (x >= p.x - icon.getWidth() / 2f && x <= p.x + icon.getWidth() / 2f
						&& y >= p.y - icon.getHeight() && y <= p.y) {
					if (markerClickListener != null) {
						markerClickListener.onMarkerClick(marker);
					}
					return;
				}
			}
			if (mapClickListener != null) {
				mapClickListener.onMapClick(fromScreen(x, y, toWorld(camera.target)));
			}
		}
	}
}
