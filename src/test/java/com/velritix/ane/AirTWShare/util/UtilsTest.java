package com.velritix.ane.AirTWShare.util;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.velritix.ane.AirHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	private FREContext context;
	private Activity air;

	@Before
	public void setUp() throws Exception {
		context = AirHost.start("AirTWShare");
		air = context.getActivity();
	}

	@Test
	public void getVideoIdFindsTheIdInEachYouTubeLinkForm() {
		String id = "oL0p_q-U-ro";
		assertEquals(id, Utils.getVideoId("https://www.youtube.com/watch?v=oL0p_q-U-ro"));
		assertEquals(id, Utils.getVideoId("https://m.youtube.com/watch?feature=share&v=oL0p_q-U-ro&t=42"));
		assertEquals(id, Utils.getVideoId("https://youtu.be/oL0p_q-U-ro?si=abc"));
		assertEquals(id, Utils.getVideoId("https://www.youtube.com/embed/oL0p_q-U-ro?rel=0"));
		assertEquals(id, Utils.getVideoId("http://www.youtube.com/v/oL0p_q-U-ro"));
		assertEquals(id, Utils.getVideoId("https://youtube.com/shorts/oL0p_q-U-ro"));
		assertNull(Utils.getVideoId("http://www.kidsapp.example/news/1"));
		assertNull(Utils.getVideoId(null));
	}

	@Test
	public void formatDistGivesMetresBelowAKilometreElseKilometres() {
		assertEquals("0 m", Utils.formatDist(0.3f));
		assertEquals("850 m", Utils.formatDist(849.6f));
		assertEquals("1.0 km", Utils.formatDist(1000f));
		assertEquals("12.3 km", Utils.formatDist(12345f));
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void dpToPxScalesByTheScreenDensity() {
		assertEquals(48, Utils.dpToPx(16));
		assertEquals(0, Utils.dpToPx(0));
	}

	@Test
	public void aStoredNumericMemberIdCountsAsALoginThatStays() throws Exception {
		assertFalse(AirHost.call(context, "isLoggedIn").getAsBool());
		Utils.setMemberId(air, "abc");
		assertFalse(AirHost.call(context, "isLoggedIn").getAsBool());
		Utils.setMemberId(air, "  ");
		assertFalse(AirHost.call(context, "isLoggedIn").getAsBool());

		Utils.setMemberId(air, "1042");
		assertTrue(AirHost.call(context, "isLoggedIn").getAsBool());
		Utils.setMemberId(air, "");
		assertTrue("the login stays persisted", AirHost.call(context, "isLoggedIn").getAsBool());
	}
}
