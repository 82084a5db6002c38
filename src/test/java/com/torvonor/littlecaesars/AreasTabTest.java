/*
 * Signs in with TestSupport.signedInStart, opens the Areas tab and creates an area. It checks the
 * map's site markers and starting zoom, the radius and place-count labels as the zoom changes, and
 * which of the Home and Work choices is highlighted. The helpers read a label's text and the solid
 * colour of a view's GradientDrawable background.
 */
package com.torvonor.littlecaesars;

import static com.torvonor.littlecaesars.TestSupport.tap;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 18: the Areas tab and creating an area on the map. */
@RunWith(AppTestRunner.class)
public class AreasTabTest {
	@Before
	public void setUp() {
		TestSupport.signedInStart();
	}

	private static String text(CreateAreaActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Throws ClassCastException if the background is not a GradientDrawable.
	 */
	private static int colour(View v) {
		return ((GradientDrawable) v.getBackground()).getColor().getDefaultColor();
	}

	@Test
	public void createAreaShowsSitesRadiusAndPlacesAsTheMapMoves() throws Exception {
		AreasListActivity areas = Tabs.open(R.id.areas_image, AreasListActivity.class);
		tap(areas.findViewById(R.id.createAreaTxt));
		CreateAreaActivity screen = TestSupport.follow(CreateAreaActivity.class).get();
		final GoogleMap map = ShowMapTest.map(screen);
		// Eight site markers and the camera at zoom 15 mark the screen as ready.
		TestSupport.waitFor("sites on the map, camera on the user",
				() -> map.getMarkers().size() == 8 && map.getCameraPosition().zoom == 15);
		assertEquals("Corner Slice Pizza - Times Square", map.getMarkers().get(0).getTitle());

		long now = SystemClock.uptimeMillis();
		// A touch-down on the map overlay hides the adjust-boundary text and shows the radius and
		// place count.
		screen.findViewById(R.id.touchableView).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(View.GONE, screen.findViewById(R.id.adjustBoundaryTxt).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.placesDistanceLayout).getVisibility());

		// 176 px below the centre: 636 m at zoom 15, 159 m at zoom 17 (mdpi)
		LatLng here = map.getCameraPosition().target;
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(here, 15));
		// 636 m is about 0.395 miles, shown rounded as 0.4; all 8 sites lie inside.
		assertEquals("0.4 miles", text(screen, R.id.radiusTxt));
		assertEquals("8 places", text(screen, R.id.numPlacesTxt));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(here, 17));
		// 159 m is about 521.7 ft, shown as 522; only one site lies inside.
		assertEquals("522 ft", text(screen, R.id.radiusTxt));
		assertEquals("1 places", text(screen, R.id.numPlacesTxt));

		View home = screen.findViewById(R.id.homeTxt);
		View work = screen.findViewById(R.id.workTxt);
		home.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		work.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Touching Work after Home leaves Home white and gives Work the highlight, so only the
		// last touched of the two stays chosen.
		assertEquals(0xFFFFFFFF, colour(home));
		assertEquals(0xFFBBDEFB, colour(work));
	}
}
