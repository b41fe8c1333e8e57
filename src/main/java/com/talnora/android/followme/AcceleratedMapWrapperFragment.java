/*
 * Shows an interactive map by hosting a map child fragment that is added one second after resume
 * and removed on pause. When the view is built, loadPlace reads the place row, routing
 * availability and the initial booth choice from the database and preferences. The saved
 * arguments, route, camera position and move-note id given through the setters are handed to each
 * new child. A local "mapImageUpdated" broadcast for the shown place makes the current child reset
 * its renderer. The action bar gets either a filter button or a routing button, depending on
 * features and place data.
 */
package com.talnora.android.followme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.Place;
import com.talnora.android.followme.orshow.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;

import java.util.List;

public class AcceleratedMapWrapperFragment extends TimedFragment {
	public static final String TAG = "AcceleratedMapWrapperFragment";
	public static final String CAPTION_CONTEXT = "Maps";
	private ImageView filter;
	/**
	 * Set false in onResume and true in onPause; the delayed child creation checks it, so a pause
	 * within the one-second delay cancels that creation.
	 */
	private boolean mIsPaused = false;
	private boolean mIsHidden = false;
	private Bundle mSavedArgs = null;
	private MapRoute mSavedRoute = null;
	private AcceleratedMapFragment mCurrentFragment = null;
	private Float mRestartX = null;
	private Float mRestartY = null;
	private Float mRestartCamSize = null;
	/**
	 * Used once: cleared after it is handed to a new child, so a later resume does not enter
	 * move-note mode again.
	 */
	private Long mMoveNoteId = null;
	private Place mPlace = null;
	private boolean mMapHasRouting = false;
	/**
	 * Set by loadPlace when any initial booth is found, and cleared after the next child is built,
	 * so the focus on that booth happens once.
	 */
	private boolean mHasInitialBooth = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Interactive Map");
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Register mMessageReceiver to receive messages.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("mapImageUpdated"));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregister the receiver.
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}
	// handler for received Intents for the "mapImageUpdated" event 
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if(intent.getAction().equals("mapImageUpdated")){
	    		final Bundle extras = intent.getExtras();
				// Reacts only when the broadcast's placeId matches the shown place's serverId and
				// a child currently exists.
				if(mPlace != null && mPlace.serverId.equals(extras.getString("placeId")) && mCurrentFragment != null){
					mCurrentFragment.resetRenderer(null, false);
				}
	    	}
	    }
	};
	

	
	public AcceleratedMapWrapperFragment() {
		fragmentTag = TAG;
		this.leftPaneFragment = false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		parentView = super.onCreateView(inflater, container, savedInstanceState, R.layout.accelerated_map);
		disableCustomBackground();
		// Kept for later child creation; setSavedArgs can replace these arguments before the next
		// resume.
		mSavedArgs = getArguments();
		loadPlace(mSavedArgs);
		return parentView;
	}
	
	@Override
	public void onResume() {
		Log.d("AccMapWrapperFragment", "onResume - hidden: " + ( mIsHidden ? "yes" : "no" ));
		mIsPaused = false;
		// Only schedules the child; it is added about a second later, if the fragment is not
		// paused by then.
		createWrappedFragment();
		
		updateFilterIcon();
		
		super.onResume();
	}
	
	@Override
	public void onStop() {
		Log.d("AccMapWrapperFragment", "onStop");
		super.onStop();
	}
	
	@Override
	public void onPause() {
		Log.d("AccMapWrapperFragment", "onPause - hidden: " + ( mIsHidden ? "yes" : "no" ));
		// With skipIfAlreadyPaused true, a child that reports itself paused is left in place.
		removeWrappedFragment(true);
		mIsPaused = true;
		super.onPause();
	}
	
	/**
	 * args must be non-null. Without "id", mPlace stays empty and mMapHasRouting keeps its earlier
	 * value.
	 */
	public void loadPlace(Bundle args) {
		mPlace = new Place();
		if (args.containsKey("id")) {
			mPlace.id = args.getLong("id");
			Cursor placeCursor = FMDatabase.getDatabase(getActivity()).rawQuery("SELECT backgroundImage, backgroundImageScale, offsetX, offsetY, width, height, serverId, name, equatorialCorrection, scale, locationTechnology, contentType, minZoomLevel, maxZoomLevel, type FROM places WHERE rowid = ?", new String[] {Long.toString(mPlace.id)});
			placeCursor.moveToFirst();
			mPlace.backgroundImageURL = placeCursor.getString(0);
			mPlace.backgroundImageScale = placeCursor.getFloat(1);
			// A stored scale of 0 or below is replaced by 1.
			if (mPlace.backgroundImageScale <= 0) {
				mPlace.backgroundImageScale = 1;
			}
			mPlace.offsetX = placeCursor.getFloat(2);
			mPlace.offsetY = placeCursor.getFloat(3);
			mPlace.width = placeCursor.getFloat(4);
			mPlace.height = placeCursor.getFloat(5);
			mPlace.serverId = placeCursor.getString(6);
			mPlace.locationTechnology = placeCursor.getString(10);
			// A NULL correction is stored as -1; NULL min and max zoom below become 0.
			if(!placeCursor.isNull(8))
			    mPlace.equatorialCorrection = placeCursor.getFloat(8);
			else
			    mPlace.equatorialCorrection = -1;
			mPlace.scale = placeCursor.getFloat(9);
			mPlace.contentType = placeCursor.getString(placeCursor.getColumnIndex("contentType"));
			mPlace.minZoom = (!placeCursor.isNull(12) ? placeCursor.getFloat(12) : 0);
			mPlace.maxZoom = (!placeCursor.isNull(13) ? placeCursor.getFloat(13) : 0);
			mPlace.type = placeCursor.getString(14);
			
			placeCursor.close();
			if (mPlace.backgroundImageURL != null) {
				// Replaces the remote image URL with a local cached path in the background; until
				// the task ends, the field still holds the URL.
				new AsyncTask<Void, Integer, Object>() {
					@Override
					protected Object doInBackground(Void... params) {
						mPlace.backgroundImageURL = ImageCaching.localPathForURL(getActivity(), mPlace.backgroundImageURL, true);
						return null;
					}
					
				}.execute();
			}
			// Routing is on only when a routeConnections row starts or ends at this place's
			// serverId and the "mapRouting" feature is enabled, which defaults to off.
			mMapHasRouting = (FMDatabase.queryHasResults(activity, "SELECT rowid FROM routeConnections WHERE startPlaceId = ? OR endPlaceId = ? LIMIT 1", new String[] {mPlace.serverId, mPlace.serverId} ) && SyncEngine.isFeatureEnabled(activity, "mapRouting", false));

		}
		
		// Help topics apply only to "dynamic" places: a hit-list origin wins over routing, and the
		// general maps topic is the fallback.
		if ( "dynamic".equalsIgnoreCase(mPlace.type) ) {
			if( args != null && args.getBoolean("fromHitList", false) ) {
				helpManager.trigger("ch_tmpl_quicklist_map");
			} else if ( mMapHasRouting ) {
				helpManager.trigger("ch_tmpl_map_routing");
			} else {
				helpManager.trigger("ch_tmpl_maps");
			}
		}
		
		// Booth precedence: initialBoothId, then a lookup of initialBoothServerId (null or
		// unmatched gives no booth), then the stored selectedBooth preference. Only the resulting
		// flag is kept.
		Long boothId = null;
		if ( args.containsKey("initialBoothId") ) {
			boothId = args.getLong("initialBoothId");
		} else if ( args.containsKey("initialBoothServerId") ) {
			if(args.getString("initialBoothServerId") == null){
				
			} else {
				Cursor boothCursor = FMDatabase.getDatabase(getActivity()).rawQuery("SELECT rowid FROM booths WHERE serverId = ?", new String[] { args.getString("initialBoothServerId") });
				if(boothCursor.moveToFirst()){
					boothId = boothCursor.getLong(0);
				}
				boothCursor.close();
			}
		} else if ( ShellUtils.getSharedPreferences(getActivity(), "Prefs", Context.MODE_PRIVATE).contains("selectedBooth")) {
			boothId = ShellUtils.getSharedPreferences(getActivity(), "Prefs", Context.MODE_PRIVATE).getLong("selectedBooth", 0);
		}
		if ( boothId != null ) {
			mHasInitialBooth = true;
		}
	}
	private void updateFilterIcon() {
		if ( filter != null ) {
			Drawable itemIcon;
			// The filter counts as active when the stored primary category is above 0. The tag
			// records that state alongside the icon.
			if (ShellUtils.getSharedPreferences(activity, "FM_Filters", Context.MODE_PRIVATE).getInt(PlacesFilterSelectionFragment.PRIMARY_CATEGORY, 0) > 0) {
				itemIcon = Utils.getActionBarFilterSelectedDrawable(activity);
				filter.setTag(R.id.theme_override_key, true);
				
			} else {
				itemIcon = Utils.getActionBarFilterUnSelectedDrawable(activity);
				filter.setTag(R.id.theme_override_key, false);
			}
    		filter.setImageDrawable(itemIcon);
			defaultBar.invalidateMenu();
		}
	}
	
	protected void populateActionBarMenuItems(final List<View> menuItems) {
		// Acts only when mPlace is non-null and its type is null or "dynamic".
		if (mPlace != null && (mPlace == null || mPlace.type == null || mPlace.type.equals("dynamic") )) {
			// The filter button needs the "mapFilters" feature (default on), exactly one exhibit
			// map, existing categories, and content of type "exhibits" or none. Otherwise a
			// routing button is offered if the place has routing.
			if ( SyncEngine.isFeatureEnabled(activity, "mapFilters", true) && PlacesListFragment.getExhibitMapsCount(activity) == 1 && PlacesFilterSelectionFragment.hasCategories(activity) && (mPlace.contentType == null || mPlace.contentType.equals("exhibits"))) {
				filter = new ImageView(activity);
				filter.setClickable(true);
				updateFilterIcon();
				filter.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Fragment f = new PlacesFilterSelectionFragment();
						Bundle args = new Bundle();
						args.putString("context", CAPTION_CONTEXT);
						f.setArguments(args);
						if (activity != null && activity instanceof FragmentLauncher ) {
							((PanesActivity)activity).addFragment(AcceleratedMapWrapperFragment.this, f);	
							
						} 	
					}
				});
				menuItems.add(filter);
			} else if ( mMapHasRouting ) {
				ImageView routing = new ImageView(activity);
				routing.setClickable(true);
				routing.setImageDrawable(Utils.getActionBarDrawable(activity, R.drawable.search_ab));
				routing.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The map child comes a second after resume; until then the tap does nothing.
						if ( mCurrentFragment == null ) return;
						Fragment f = new ExhibitorSearchFragment();
						// The arguments are copied, so the routing extras added below do not
						// change this fragment's own arguments.
						Bundle args = new Bundle(getArguments());
						// If the child has an initial booth and either some booth is selected or a
						// current location is known, that booth is saved as selectedBooth and the
						// route starts from it. Otherwise, a point the user set interactively
						// becomes the route's start.
						if ( mCurrentFragment.mInitialBooth != null && (mCurrentFragment.mAnyBoothSelected || mCurrentFragment.mCurrentMapLocation != null)) {
							SharedPreferences prefs = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE);
							prefs.edit().putLong("selectedBooth", mCurrentFragment.mInitialBooth.rowid).commit();
							args.putBoolean("routing", true);
						} else if ( mCurrentFragment.mInteractiveEndLocation != null ) {
							args.putBoolean("routing", true);
							args.putFloat("startRoutePointX", mCurrentFragment.mInteractiveEndLocation.x);
							args.putFloat("startRoutePointY", mCurrentFragment.mInteractiveEndLocation.y);
							
						}
						System.gc();
						// Tells the search screen which place it was opened from, using the
						// child's place row id.
						args.putLong("comingFromPlace", mCurrentFragment.mPlace.id);
						f.setArguments(args);

						if (activity != null && activity instanceof FragmentLauncher ) {
							((PanesActivity)activity).addFragment(AcceleratedMapWrapperFragment.this, f);	
						}
					}
				});
				menuItems.add(routing);
			}
		}
	}
	
	public void setHidden(boolean hidden) {
		mIsHidden = hidden;
	}
	
	/**
	 * The Handler posts to the thread that calls this, the main thread from onResume. The run
	 * first removes any existing child, with no paused check, then builds a new one from the saved
	 * state. Failures are reported silently, not raised.
	 */
	private void createWrappedFragment() {
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
		@Override
		public void run() {
			try {
				if(!mIsPaused){
					removeWrappedFragment(false);
					if ( mCurrentFragment == null ) {
						FragmentTransaction ft = getChildFragmentManager().beginTransaction();
						mCurrentFragment = new AcceleratedMapFragment();
						mCurrentFragment.setArguments(mSavedArgs);
						// The camera restart is applied only when all three values have been set
						// through setCameraDetails.
						if (mRestartX != null && mRestartY != null && mRestartCamSize != null ) {
							mCurrentFragment.setCameraRestart(mRestartX, mRestartY, mRestartCamSize);
						}
						if ( mMoveNoteId != null ) {
							mCurrentFragment.setMoveNoteId(mMoveNoteId);
							mMoveNoteId = null;
							Toast.makeText(getActivity(), SyncEngine.localizeString(getActivity(), "Move Note Explaination", "Tap a new location to move the note.", "Maps"), Toast.LENGTH_LONG).show();
						}
						mCurrentFragment.setSavedRoute(mSavedRoute);
						if ( mHasInitialBooth ) {
							// Focusing defaults to true when the argument is absent.
							if(mSavedArgs.getBoolean("focusOnInitialBooth", true)) {
								mCurrentFragment.setFocusOnInitialBooth();
							}
							mHasInitialBooth = false;
						}
						// The child's id is used as its tag, so removeWrappedFragment can find it
						// again by tag.
						ft.add(R.id.map_content, mCurrentFragment, mCurrentFragment.getFragmentId());
						ft.commit();
					}
				}
			} catch(Exception ex){
				ex.printStackTrace();
				FMApplication.handleSilentException(ex);				
			}
		}}, 1000);
	}
	
	private void removeWrappedFragment(boolean skipIfAlreadyPaused) {
		// When skipIfAlreadyPaused is false, any existing child is removed. When it is true, the
		// child is removed only if it is not paused.
		if ( mCurrentFragment != null && (!skipIfAlreadyPaused || (skipIfAlreadyPaused && !mCurrentFragment.isPaused())) ) {
			FragmentManager fm = getChildFragmentManager();
			Fragment f = fm.findFragmentByTag(mCurrentFragment.getFragmentId());
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(f);
			// Allows the removal even after the host's state is saved, which a plain commit would
			// reject with an exception.
			ft.commitAllowingStateLoss();
			mCurrentFragment = null;
		}
	}
	
	/**
	 * These setters take effect when the next child is created, which follows the next resume.
	 */
	public void setSavedArgs(Bundle args) {
		mSavedArgs = args;
	}
	
	public void setSavedRoute(MapRoute r) {
		mSavedRoute = r;
	}
	
	public void setCameraDetails(float x, float y, float camSize){
		mRestartX = x;
		mRestartY = y;
		mRestartCamSize = camSize;
	}
	
	public void setMoveNoteId(Long id) {
		mMoveNoteId = id;
	}
	
}
