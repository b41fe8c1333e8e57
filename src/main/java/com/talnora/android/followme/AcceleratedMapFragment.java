/*
 * Renders one place's map in a custom View. Booths, notes, sponsor logos and the background image
 * are loaded from the databases and caches into fields. The camera (mCamX, mCamY, mCamSize) maps
 * place coordinates to the screen, and onDraw redraws everything from those fields on each
 * invalidate. Touches go through gesture detectors that pan, zoom, or turn a tap into place
 * coordinates for tapAt. Routes arrive asynchronously through IRoutingViewHandler.setRoute. The
 * host wrapper saves the camera and route in onPause and hands them back through setCameraRestart
 * and setSavedRoute before the next instance is created.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapLocation;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.DataTypes.PlaceWatermark;
import com.talnora.android.followme.DataTypes.RoutePoint;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The map of one place (argument "id", its places rowid), drawn on a Canvas as plain shapes: the
 * place's background image, its booths as rectangles in their colours (selected ones
 * highlighted; under a category filter only its exhibitors' booths are filled), the user's
 * placed map notes as markers, the route as a line, and "you are here" as a dot. Drag pans, pinch zooms. A tap selects the booth under it (the booth routes start from),
 * or else opens the sponsor whose logo is under it, or else picks the point as the interactive end
 * of a route; in move-note mode it moves the note. The place's watermarks show their sponsors' logos.
 *
 * Other arguments: "initialBoothId" or "initialBoothServerId" (else the saved "selectedBooth")
 * name the booth the map starts on; "booths" (a HashMap with "startBooth" and "endBooth") asks for
 * the route between two booths, "endRoutePointX"/"endRoutePointY" for the route from the initial
 * booth to that point; "showYouAreHere" shows the user's location when it lies on this place.
 * With only an "endBooth", "startRoutePointX"/"startRoutePointY" (a point picked on the place
 * "comingFromPlace") start the route.
 * AcceleratedMapWrapperFragment hosts it and keeps its camera and route between recreations.
 */
public class AcceleratedMapFragment extends Fragment implements IRoutingViewHandler {
	public static final String TAG = "AcceleratedMapFragment";
	private static final String CAPTION_CONTEXT = "Maps";
	/**
	 * HIGHLIGHT fills selected booths; ROUTE colours the route line and its end dots; NOTE colours
	 * the note markers.
	 */
	private static final int HIGHLIGHT = Color.rgb(255, 204, 0);
	private static final int ROUTE = Color.rgb(0, 153, 0);
	private static final int NOTE = Color.rgb(255, 140, 0);

	/**
	 * Stays null when the "id" rowid matches no place; onActivityCreated then returns early, and
	 * both onDraw and taps do nothing.
	 */
	Place mPlace;
	Booth mInitialBooth;
	/**
	 * True after a tap or focusOnBooth selects a booth, and false after clearSelectedBooths.
	 */
	boolean mAnyBoothSelected = false;
	/**
	 * Set only when the user's location lies on this place, matched by place serverId.
	 */
	MapLocation mCurrentMapLocation;
	/**
	 * Comes from the end-point arguments or a tap on empty map; drawn as a red dot.
	 */
	RoutePoint mInteractiveEndLocation;

	private final List<Booth> mBooths = new ArrayList<Booth>();
	/** Fill colour by booth rowid; a transparent booth (colour -2) has none. */
	private final Map<Long, Integer> mBoothColors = new HashMap<Long, Integer>();
	/**
	 * Booth rowids. A tap replaces the selection with one booth; focusOnBooth adds to it without
	 * clearing.
	 */
	private final Set<Long> mSelectedBooths = new HashSet<Long>();
	/** Placed map notes: rowid, x, y. */
	private final List<float[]> mNotes = new ArrayList<float[]>();
	/** The current sponsor's logo of each watermark, once loaded. */
	private final Map<PlaceWatermark, Bitmap> mSponsorLogos = new HashMap<PlaceWatermark, Bitmap>();
	/**
	 * Either kept by the host, delivered through setRoute, or still null; it is drawn only while
	 * non-null.
	 */
	private MapRoute mRoute;
	/**
	 * Null until the background image loads; it is stretched to placeWidth by placeHeight when
	 * drawn.
	 */
	private Bitmap mMapImage;
	/**
	 * While this is set, a tap moves that note instead of selecting anything; the tap then clears
	 * it.
	 */
	private Long mMoveNoteId;
	/**
	 * Read only in onActivityCreated, so it must be set before the fragment reaches that point.
	 */
	private boolean mFocusOnInitialBooth = false;
	private boolean mIsPaused = false;

	// The camera: the place point shown at the view's centre and the place width the view spans.
	private float mCamX, mCamY, mCamSize;
	/**
	 * While false, ensureCamera fits the whole place at the next draw or touch.
	 */
	private boolean mCameraSet = false;

	private MapView mMapView;

	/**
	 * Called by the host before the view exists; because it sets mCameraSet, ensureCamera keeps
	 * these values instead of refitting the place.
	 */
	public void setCameraRestart(float x, float y, float camSize) {
		mCamX = x;
		mCamY = y;
		mCamSize = camSize;
		mCameraSet = true;
	}

	/** The next tap on the map moves this userMapNotes row there. */
	public void setMoveNoteId(Long id) {
		mMoveNoteId = id;
	}

	public void setSavedRoute(MapRoute route) {
		mRoute = route;
	}

	/** The map opens centred on the initial booth, highlighted. */
	public void setFocusOnInitialBooth() {
		mFocusOnInitialBooth = true;
	}

	/** The tag the host adds this map under: one per place. */
	public String getFragmentId() {
		// For the place with rowid 7 this gives "AcceleratedMapFragment:7". It needs the arguments
		// to be set already.
		return TAG + ":" + getArguments().getLong("id");
	}

	public boolean isPaused() {
		return mIsPaused;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mMapView stays null until this runs, which is why the callbacks that can arrive earlier
		// check it before invalidating.
		mMapView = new MapView(getActivity());
		return mMapView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Context ctx = getActivity();
		Bundle args = getArguments();
		mPlace = Place.getPlaceMatching(ctx, " WHERE rowid = ?", new String[] { Long.toString(args.getLong("id")) });
		if (mPlace == null) {
			return;
		}
		// Booths, notes and logos are loaded before the first image request. The logo tasks get
		// the application context so they can finish after the fragment goes away.
		loadBooths(ctx);
		loadNotes(ctx);
		loadSponsorLogos(ctx.getApplicationContext());
		resetRenderer(null, false);

		// Precedence: initialBoothId, then initialBoothServerId, then the saved "selectedBooth"
		// preference. A present but null server id leaves no initial booth and does not fall
		// through to the preference.
		if (args.containsKey("initialBoothId")) {
			mInitialBooth = Booth.getBoothMatching(ctx, "WHERE rowid = ?", new String[] { Long.toString(args.getLong("initialBoothId")) });
		} else if (args.containsKey("initialBoothServerId")) {
			if (args.getString("initialBoothServerId") != null) {
				mInitialBooth = Booth.getBoothMatching(ctx, "WHERE serverId = ?", new String[] { args.getString("initialBoothServerId") });
			}
		} else if (ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).contains("selectedBooth")) {
			long rowid = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getLong("selectedBooth", 0);
			mInitialBooth = Booth.getBoothMatching(ctx, "WHERE rowid = ?", new String[] { Long.toString(rowid) });
		}
		// Focuses only when setFocusOnInitialBooth was called first and a booth was found.
		if (mFocusOnInitialBooth && mInitialBooth != null) {
			focusOnBooth(mInitialBooth);
		}

		if (args.getBoolean("showYouAreHere", false)) {
			MapLocation location = MapsLocationProvider.getInstance(ctx).getCurrentLocation();
			if (location != null && mPlace.serverId.equals(location.placeServerId)) {
				mCurrentMapLocation = location;
			}
		}

		// A route kept by the host is shown again rather than searched for again.
		if (mRoute == null) {
			@SuppressWarnings("unchecked")
			HashMap<String, Booth> routeBooths = (HashMap<String, Booth>) args.getSerializable("booths");
			// Only the first route source that applies is used: two booths, then a start point on
			// another place with an end booth, then the initial booth to a given point.
			if (routeBooths != null && routeBooths.get("startBooth") != null && routeBooths.get("endBooth") != null) {
				new FMDatabaseConveniences.GetRouteTask(this, routeBooths.get("startBooth"), routeBooths.get("endBooth"), false, CAPTION_CONTEXT).execute();
			} else if (routeBooths != null && routeBooths.get("endBooth") != null && args.containsKey("startRoutePointX")) {
				Place from = Place.getPlaceMatching(ctx, " WHERE rowid = ?", new String[] { Long.toString(args.getLong("comingFromPlace")) });
				RoutePoint start = new RoutePoint(null, from.serverId, args.getFloat("startRoutePointX"), args.getFloat("startRoutePointY"));
				new FMDatabaseConveniences.GetRouteTask(this, start, routeBooths.get("endBooth"), false, CAPTION_CONTEXT).execute();
			} else if (args.containsKey("endRoutePointX") && args.containsKey("endRoutePointY") && mInitialBooth != null) {
				mInteractiveEndLocation = new RoutePoint(null, mPlace.serverId, args.getFloat("endRoutePointX"), args.getFloat("endRoutePointY"));
				new FMDatabaseConveniences.GetRouteTask(this, mInitialBooth, mInteractiveEndLocation, false, CAPTION_CONTEXT).execute();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mIsPaused = false;
	}

	/** The host keeps the camera and route for the map it creates next. */
	@Override
	public void onPause() {
		// The camera is saved only once one exists; the route is handed over even when it is null.
		mIsPaused = true;
		if (getParentFragment() instanceof AcceleratedMapWrapperFragment) {
			AcceleratedMapWrapperFragment host = (AcceleratedMapWrapperFragment) getParentFragment();
			if (mCameraSet) {
				host.setCameraDetails(mCamX, mCamY, mCamSize);
			}
			host.setSavedRoute(mRoute);
		}
		super.onPause();
	}

	private void loadBooths(Context ctx) {
		// Both collections are cleared so that a reload never keeps stale booths or colours.
		mBooths.clear();
		mBoothColors.clear();
		Set<Long> shown = filteredBooths(ctx);
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, serverId, number, backgroundColor, x, y, width, height FROM booths WHERE placeId = ?", new String[] { Long.toString(mPlace.id) });
		while (c.moveToNext()) {
			Booth booth = new Booth();
			booth.rowid = c.getLong(0);
			booth.serverId = c.getString(1);
			booth.number = c.getString(2);
			booth.placeId = mPlace.id;
			booth.placeServerId = mPlace.serverId;
			booth.x = c.getFloat(4);
			booth.y = c.getFloat(5);
			booth.width = c.getFloat(6);
			booth.height = c.getFloat(7);
			Integer color = boothColor(c.getString(3));
			// A booth that is transparent or outside the filter gets no colour entry but is still
			// added to mBooths, so it is still outlined and can still be tapped.
			if (color != null && (shown == null || shown.contains(booth.rowid))) {
				mBoothColors.put(booth.rowid, color);
			}
			mBooths.add(booth);
		}
		c.close();
	}

	/**
	 * With a category filter chosen (PlacesFilterSelectionFragment: the subcategory, else the
	 * category, with its subcategories), the booths of its exhibitors; null without a filter.
	 */
	static Set<Long> filteredBooths(Context ctx) {
		// The subcategory wins over the category. Values of 0 or less mean no filter, which
		// returns null so that every booth is filled. For example, with no subcategory and
		// category 12, this collects the booths of exhibitors in category 12 or in any category
		// whose parentId is 12. A filter that matches no booths gives an empty set, so no booth is
		// filled.
		SharedPreferences filters = ShellUtils.getSharedPreferences(ctx, "FM_Filters", Context.MODE_PRIVATE);
		int category = filters.getInt(PlacesFilterSelectionFragment.SECONDARY_CATEGORY, -1);
		if (category <= 0) {
			category = filters.getInt(PlacesFilterSelectionFragment.PRIMARY_CATEGORY, -1);
		}
		if (category <= 0) {
			return null;
		}
		Set<Long> booths = new HashSet<Long>();
		String id = Integer.toString(category);
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT boothExhibitors.boothId FROM boothExhibitors "
				+ "INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = boothExhibitors.exhibitorId "
				+ "WHERE exhibitorCategories.categoryId = ? OR exhibitorCategories.categoryId IN (SELECT rowid FROM categories WHERE parentId = ?)", new String[] { id, id });
		while (c.moveToNext()) {
			booths.add(c.getLong(0));
		}
		c.close();
		return booths;
	}

	/** "#RRGGBB", or a colour number where -2 is a transparent booth; missing gives light gray. */
	static Integer boothColor(String value) {
		if (value == null || value.length() == 0) {
			return Color.LTGRAY;
		}
		try {
			// "#FF0000" goes through parseColor. "4294901760" is parsed as a long and cast to int,
			// which gives -65536, opaque red. "-2" gives null. Text such as "abc" throws
			// NumberFormatException, an IllegalArgumentException, so it falls back to light gray.
			int color = value.startsWith("#") ? Color.parseColor(value) : (int) Long.parseLong(value);
			return color == -2 ? null : color;
		} catch (IllegalArgumentException e) {
			return Color.LTGRAY;
		}
	}

	/** Picks each watermark's current sponsor and loads its logo; a shown logo is logged. */
	private void loadSponsorLogos(final Context ctx) {
		// prepareSponsors runs before getImageURL is read. A watermark without an image URL gets
		// no task and never enters mSponsorLogos.
		for (final PlaceWatermark watermark : mPlace.watermarks) {
			watermark.prepareSponsors(ctx);
			if (watermark.getImageURL() == null) {
				continue;
			}
			new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					return ImageCaching.imageForURL(ctx, watermark.getImageURL(), true);
				}

				@Override
				protected void onPostExecute(Bitmap logo) {
					if (logo != null) {
						// Only a loaded logo is stored and logged, so watermarkAt can hit only
						// watermarks whose logo is actually drawn.
						mSponsorLogos.put(watermark, logo);
						watermark.logSponsorLogoDisplayedStat(ctx);
						if (mMapView != null) {
							mMapView.invalidate();
						}
					}
				}
			}.execute();
		}
	}

	/** The sponsor's exhibitor, else its action URL; false when it has neither. */
	private boolean openSponsor(PlaceWatermark watermark) {
		// The exhibitor wins over the action URL. Its server id is URI-encoded into the app's own
		// "exhibitor" URL.
		if (watermark.getExhibitorServerId() != null) {
			watermark.logExhibitorClickStat(getActivity());
			PanesURILauncher.launchUri(getActivity(), Uri.parse(SyncEngine.urlscheme(getActivity()) + "://exhibitor?exhibitor=" + Uri.encode(watermark.getExhibitorServerId())), getParentFragment());
		} else if (watermark.getActionUrl() != null) {
			watermark.logActionUrlClickStat(getActivity());
			PanesURILauncher.launchUri(getActivity(), watermark.getActionUrl(), getParentFragment());
		} else {
			return false;
		}
		return true;
	}

	/** The shown sponsor logo's watermark at a point of the place, or null. */
	private PlaceWatermark watermarkAt(float x, float y) {
		// mSponsorLogos is a HashMap, so where logos overlap, which one a tap hits follows the
		// map's iteration order, not the drawing order.
		for (PlaceWatermark watermark : mSponsorLogos.keySet()) {
			if (watermark.getDefaultRect().contains(x, y)) {
				return watermark;
			}
		}
		return null;
	}

	private void loadNotes(Context ctx) {
		mNotes.clear();
		// Notes without coordinates are left out, so they are neither drawn nor movable here.
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, x, y FROM userMapNotes WHERE placeId = ? AND x IS NOT NULL AND y IS NOT NULL", new String[] { Long.toString(mPlace.id) });
		while (c.moveToNext()) {
			mNotes.add(new float[] { c.getLong(0), c.getFloat(1), c.getFloat(2) });
		}
		c.close();
	}

	/**
	 * Draws the map again with image as its background; a null image reads the place's image
	 * again from the cache (downloading it if needed). resetCamera shows the whole place.
	 */
	public void resetRenderer(Bitmap image, boolean resetCamera) {
		if (resetCamera) {
			mCameraSet = false;
		}
		// A given image, or a place with no image URL, is applied directly; in the second case
		// mMapImage becomes null and the background is cleared.
		if (image != null || mPlace == null || mPlace.backgroundImageURL == null) {
			mMapImage = image;
			if (mMapView != null) {
				mMapView.invalidate();
			}
			return;
		}
		final Context ctx = getActivity().getApplicationContext();
		final String url = mPlace.backgroundImageURL;
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return ImageCaching.imageForURL(ctx, url, true);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				mMapImage = bitmap;
				if (mMapView != null) {
					mMapView.invalidate();
				}
			}
		}.execute();
	}

	/** The booth of this place at a point of the place, or null. */
	Booth boothAt(float x, float y) {
		// The scan runs backwards so that, where booths overlap, the last-loaded booth, which is
		// drawn on top, wins. Edges count as inside.
		for (int i = mBooths.size() - 1; i >= 0; i--) {
			Booth b = mBooths.get(i);
			if (x >= b.x && x <= b.x + b.width && y >= b.y && y <= b.y + b.height) {
				return b;
			}
		}
		return null;
	}

	/** A tap at a point of the place. */
	void tapAt(float x, float y) {
		// Move-note mode comes first. The note's new place coordinates are written, the mode ends,
		// and notes are reloaded so the marker moves.
		if (mMoveNoteId != null) {
			ContentValues cv = new ContentValues();
			cv.put("x", x);
			cv.put("y", y);
			UserDatabase.getDatabase(getActivity()).update("userMapNotes", cv, "rowid = ?", new String[] { Long.toString(mMoveNoteId) });
			mMoveNoteId = null;
			loadNotes(getActivity());
		} else {
			Booth booth = boothAt(x, y);
			PlaceWatermark watermark = watermarkAt(x, y);
			// A booth wins over a sponsor logo. The tapped booth also becomes mInitialBooth, the
			// booth later routes start from.
			if (booth != null) {
				mSelectedBooths.clear();
				mSelectedBooths.add(booth.rowid);
				mAnyBoothSelected = true;
				mInitialBooth = booth;
			} else if (watermark == null || !openSponsor(watermark)) {
				mInteractiveEndLocation = new RoutePoint(null, mPlace.serverId, x, y);
			}
		}
		// Reached only from MapView's tap handling, so the view exists.
		mMapView.invalidate();
	}

	// IRoutingViewHandler

	@Override
	public Place getPlace() {
		return mPlace;
	}

	@Override
	public void setRoute(MapRoute route) {
		// A null route clears the drawn line on the next draw.
		mRoute = route;
		if (mMapView != null) {
			mMapView.invalidate();
		}
	}

	/** The route starts on another place: that place's map opens, showing the route. */
	@Override
	public void launchPlaceForRoute(Place place) {
		// The new wrapper is given the current route, so the other place's map can show the same
		// route.
		if (place == null || !(getActivity() instanceof FragmentLauncher)) {
			return;
		}
		AcceleratedMapWrapperFragment f = new AcceleratedMapWrapperFragment();
		Bundle args = new Bundle();
		args.putLong("id", place.id);
		f.setArguments(args);
		f.setSavedRoute(mRoute);
		((PanesActivity) getActivity()).addFragment(getParentFragment(), f);
	}

	/** Centres a booth of this place, highlighted; a booth of another place is left alone. */
	@Override
	public void focusOnBooth(Booth booth) {
		// The selection is added to, not replaced, so several booths can stay highlighted
		// together.
		if (mPlace == null || booth.placeId != mPlace.id) {
			return;
		}
		mSelectedBooths.add(booth.rowid);
		mAnyBoothSelected = true;
		mCamX = booth.getCenterX();
		mCamY = booth.getCenterY();
		// The span is six times the booth's larger side, capped at the place width. For example, a
		// 20×10 booth on a 1000-wide place gives min(1000, 120) = 120 place units across the view.
		mCamSize = Math.min(placeWidth(), Math.max(booth.width, booth.height) * 6);
		mCameraSet = true;
		if (mMapView != null) {
			mMapView.invalidate();
		}
	}

	@Override
	public void clearSelectedBooths() {
		mSelectedBooths.clear();
		mAnyBoothSelected = false;
		if (mMapView != null) {
			mMapView.invalidate();
		}
	}

	/** The renderer keeps no drawing of its own between frames: the map is just drawn again. */
	@Override
	public void clearCache() {
		if (mMapView != null) {
			mMapView.invalidate();
		}
	}

	/**
	 * Falls back from the place's width, to the image's width, to 1000; placeHeight below does the
	 * same for height.
	 */
	private float placeWidth() {
		if (mPlace != null && mPlace.width > 0) {
			return mPlace.width;
		}
		return mMapImage != null ? mMapImage.getWidth() : 1000;
	}

	private float placeHeight() {
		if (mPlace != null && mPlace.height > 0) {
			return mPlace.height;
		}
		return mMapImage != null ? mMapImage.getHeight() : 1000;
	}

	/** Draws the map and turns touches into camera moves and taps. */
	private class MapView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final GestureDetector gestures;
		private final ScaleGestureDetector scaling;

		MapView(Context ctx) {
			super(ctx);
			setBackgroundColor(Color.WHITE);
			gestures = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
					// dx is in view pixels, so dividing by scale converts it to place units.
					// Dragging right gives a negative dx, which moves the camera left, so the map
					// follows the finger.
					mCamX += dx / scale();
					mCamY += dy / scale();
					invalidate();
					return true;
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					if (mPlace != null) {
						tapAt(toPlaceX(e.getX()), toPlaceY(e.getY()));
					}
					return true;
				}
			});
			scaling = new ScaleGestureDetector(ctx, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					// Spreading two fingers gives a factor above 1, which shrinks the span and
					// zooms in. With a place width of 1000, maxZoom 4 keeps the span at 250 or
					// more, and minZoom 0.5 keeps it at 2000 or less.
					float size = mCamSize / detector.getScaleFactor();
					// The place's zoom limits, where it has them.
					if (mPlace.maxZoom > 0) {
						size = Math.max(size, placeWidth() / mPlace.maxZoom);
					}
					if (mPlace.minZoom > 0) {
						size = Math.min(size, placeWidth() / mPlace.minZoom);
					}
					mCamSize = size;
					invalidate();
					return true;
				}
			});
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// A touch can arrive before the first draw, so the camera is made here too, before any
			// gesture reads it.
			ensureCamera();
			scaling.onTouchEvent(event);
			// The scale detector sees every event; the event is consumed if the gesture detector
			// or the View's default handling takes it.
			return gestures.onTouchEvent(event) || super.onTouchEvent(event);
		}

		/** Without a camera the whole place fits the view. */
		private void ensureCamera() {
			if (!mCameraSet && getWidth() > 0 && getHeight() > 0) {
				mCamX = placeWidth() / 2;
				mCamY = placeHeight() / 2;
				// The span must fit both the width and the height scaled to the view's aspect. For
				// a 1000×500 place in a 400×400 view, max(1000, 500) = 1000; for a 1000×2000 place
				// it is max(1000, 2000) = 2000.
				mCamSize = Math.max(placeWidth(), placeHeight() * getWidth() / getHeight());
				mCameraSet = true;
			}
		}

		private float scale() {
			// View pixels per place unit; it assumes a non-zero mCamSize.
			return getWidth() / mCamSize;
		}

		private float toPlaceX(float viewX) {
			// For example, with view width 400, mCamX 500 and mCamSize 1000, scale is 0.4, so a
			// tap at x = 300 maps to 500 + 100 / 0.4 = 750.
			return mCamX + (viewX - getWidth() / 2f) / scale();
		}

		private float toPlaceY(float viewY) {
			return mCamY + (viewY - getHeight() / 2f) / scale();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (mPlace == null || getWidth() == 0) {
				return;
			}
			ensureCamera();
			float scale = scale();
			canvas.save();
			// These three steps put the place point (mCamX, mCamY) at the view's centre at the
			// current scale, which is the inverse of toPlaceX and toPlaceY.
			canvas.translate(getWidth() / 2f, getHeight() / 2f);
			canvas.scale(scale, scale);
			canvas.translate(-mCamX, -mCamY);

			if (mMapImage != null) {
				canvas.drawBitmap(mMapImage, null, new RectF(0, 0, placeWidth(), placeHeight()), paint);
			}
			for (Map.Entry<PlaceWatermark, Bitmap> logo : mSponsorLogos.entrySet()) {
				// The logo's alpha stays on the shared paint, but each later setColor sets the
				// alpha again from its colour.
				paint.setAlpha(Math.round(logo.getKey().opacity * 255));
				canvas.drawBitmap(logo.getValue(), null, logo.getKey().getDefaultRect(), paint);
			}

			// The line width is 2 view pixels expressed in place units, so strokes keep the same
			// on-screen width at any zoom. At scale 0.4 it is 5 place units.
			float line = 2 / scale;
			for (Booth booth : mBooths) {
				RectF r = new RectF(booth.x, booth.y, booth.x + booth.width, booth.y + booth.height);
				boolean selected = mSelectedBooths.contains(booth.rowid);
				// The highlight replaces a booth's own colour, and it fills even a booth marked as
				// transparent.
				Integer color = selected ? Integer.valueOf(HIGHLIGHT) : mBoothColors.get(booth.rowid);
				if (color != null) {
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(color);
					canvas.drawRect(r, paint);
				}
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(selected ? line * 3 : line);
				paint.setColor(selected ? Color.RED : Color.DKGRAY);
				canvas.drawRect(r, paint);
			}

			if (mRoute != null) {
				// Only the points on this place are drawn. The first and last of them get dots,
				// and a route with none of its points on this place draws nothing.
				List<RoutePoint> points = mRoute.getPointsOnPlace(mPlace.serverId);
				if (points.size() > 0) {
					Path path = new Path();
					path.moveTo(points.get(0).x, points.get(0).y);
					for (int i = 1; i < points.size(); i++) {
						path.lineTo(points.get(i).x, points.get(i).y);
					}
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(line * 3);
					paint.setColor(ROUTE);
					canvas.drawPath(path, paint);
					paint.setStyle(Paint.Style.FILL);
					canvas.drawCircle(points.get(0).x, points.get(0).y, line * 5, paint);
					canvas.drawCircle(points.get(points.size() - 1).x, points.get(points.size() - 1).y, line * 5, paint);
				}
			}

			// Notes, the interactive end and the user's location are drawn last, in that order, so
			// they sit above booths and the route.
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(NOTE);
			for (float[] note : mNotes) {
				canvas.drawRect(note[1] - line * 5, note[2] - line * 5, note[1] + line * 5, note[2] + line * 5, paint);
			}
			if (mInteractiveEndLocation != null) {
				paint.setColor(Color.RED);
				canvas.drawCircle(mInteractiveEndLocation.x, mInteractiveEndLocation.y, line * 5, paint);
			}
			if (mCurrentMapLocation != null) {
				paint.setColor(Color.BLUE);
				canvas.drawCircle(mCurrentMapLocation.x, mCurrentMapLocation.y, line * 6, paint);
			}
			canvas.restore();
		}
	}
}
