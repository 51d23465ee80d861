/*
 * Tests AddressLookup against a LocalGeocodeServer that each test starts and then stops. Its URL
 * is set through the static setGeocodeUrl before any lookup, so online requests go to that server.
 * One test relies on Robolectric's Geocoder knowing no address, which sends geocode to the online
 * path. The other turns the platform geocoder off and also calls geocodeOnline directly.
 */
package app.util;

import static org.junit.Assert.*;

import android.location.*;

import geocoder.LocalGeocodeServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class AddressLookupTest {

	private LocalGeocodeServer server;

	@Before
	public void setUp() throws Exception {
		server = new LocalGeocodeServer();
		// The URL is static state, so it is set before every test to point at the server just
		// started.
		AddressLookup.setGeocodeUrl(server.getUrl());
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	@Test
	public void geocoderWithoutAnswerFallsBackToOnlineGeocoder() {
		// Robolectric's Geocoder is present and knows no address
		List<Address> addresses = new AddressLookup().geocode(RuntimeEnvironment.getApplication(), 48.8566, 2.3522, 1);
		assertEquals(1, addresses.size());
		Address address = addresses.get(0);
		assertEquals("Paris", address.getLocality());
		assertEquals("Avenue Anatole France 5", address.getAddressLine(0));
		assertEquals(48.8584, address.getLatitude(), 1e-6);
		assertEquals(2.2945, address.getLongitude(), 1e-6);
	}

	@Test
	public void onlineGeocoderNearestPlaceOrZeroResults() throws Exception {
		// With the shadow reporting no Geocoder, geocode has only the online lookup left to
		// produce London.
		ShadowGeocoder.setIsPresent(false);
		List<Address> addresses = new AddressLookup().geocode(RuntimeEnvironment.getApplication(), 51.45, -0.2, 1);
		assertEquals("London", addresses.get(0).getLocality());
		assertEquals("Sydney", AddressLookup.geocodeOnline(-33.9, 151.1, 3).get(0).getLocality());
		// A point with no nearby place gives an empty list rather than null, since isEmpty is
		// called on the result.
		assertTrue(AddressLookup.geocodeOnline(0.0, -30.0, 1).isEmpty());
	}
}
