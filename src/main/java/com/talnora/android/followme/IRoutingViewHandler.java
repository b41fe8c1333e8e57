package com.talnora.android.followme;

import android.content.Context;

import com.talnora.android.followme.DataTypes.Booth;
import com.talnora.android.followme.DataTypes.MapRoute;
import com.talnora.android.followme.DataTypes.Place;

/**
 * The map view that a route is found for (FMDatabaseConveniences.GetRouteTask reports to it).
 */
public interface IRoutingViewHandler {
	Context getContext();

	/** The place the view shows, or null. */
	Place getPlace();

	void setRoute(MapRoute route);

	/** Opens the place a route starts on, when the view shows another place. */
	void launchPlaceForRoute(Place place);

	void focusOnBooth(Booth booth);

	void clearSelectedBooths();

	void clearCache();
}
