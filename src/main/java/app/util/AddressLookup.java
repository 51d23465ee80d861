/*
 * Turns a latitude/longitude pair into a list of Address objects. geocode first asks the platform
 * Geocoder, and when that gives nothing it starts a LookupTask whose background thread calls
 * geocodeOnline. It then polls the task's done flag every 500 ms, for up to ten checks (about five
 * seconds), and returns null if the task has not finished. geocodeOnline sends an HTTP GET to the
 * URL held in the static geocodeUrl field, parses the JSON reply and maps each result into an
 * Address. That URL is shared by all callers, so setGeocodeUrl changes every later online lookup.
 */
package app.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressLookup {

	/**
	 * Runs geocodeOnline off the calling thread and publishes its result through volatile fields;
	 * doInBackground writes addresses before done, so a poller that sees done also sees the
	 * addresses.
	 */
	private class LookupTask extends AsyncTask<Void, Void, Void> {

		private volatile List<Address> addresses;
		private volatile boolean done;
		private double latitude;
		private double longitude;

		private int maxResults;

		public LookupTask(double latitude, double longitude, int maxResults) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.maxResults = maxResults;
			setAddresses(null);
			setDone(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A network or parse failure leaves addresses null, but done is still set, so the
			// waiting caller stops polling and returns null; an unchecked exception would skip
			// setDone and the caller would wait out its full timeout.
			try {
				setAddresses(AddressLookup.geocodeOnline(latitude, longitude, maxResults));
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			setDone(true);
			return null;
		}

		public List<Address> getAddresses() {
			return addresses;
		}

		public boolean isDone() {
			return done;
		}

		public void setAddresses(List<Address> addresses) {
			this.addresses = addresses;
		}

		public void setDone(boolean done) {
			this.done = done;
		}

	}

	private static String geocodeUrl = "https://maps.googleapis.com/maps/api/geocode/json";

	// the online geocoder's address (runs and tests point it at a local stand-in)
	public static void setGeocodeUrl(String url) {
		geocodeUrl = url;
	}

	// Google Geocode
	public static List<Address> geocodeOnline(double lat, double lon, int numResults) throws ClientProtocolException, IOException, JSONException {
		// Locale.ENGLISH keeps the decimal separator a dot, e.g. 48.5, 9.25 becomes
		// latlng=48.500000,9.250000 because %f prints six decimals; the language parameter takes
		// the default locale's country code.
		String url = String.format(Locale.ENGLISH,
				geocodeUrl + "?latlng=%1$f,%2$f&sensor=false&language=" + Locale.getDefault().getCountry(), lat, lon);

		HttpGet httpGet = new HttpGet(url);
		HttpParams httpParameters = new BasicHttpParams();	

		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);

		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, 3000);

		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpResponse response;
		String stringResult="";

		response = client.execute(httpGet);	
		HttpEntity entity = response.getEntity();
		stringResult = EntityUtils.toString(entity, HTTP.UTF_8);
		// The body is read fully into a string before the connection manager is shut down, since
		// its stream can't be read after that.
		client.getConnectionManager().shutdown();

		JSONObject jsonObject = new JSONObject(stringResult);
		List<Address> retList = new ArrayList<Address>();

		// Any status other than OK yields an empty list rather than an exception; a reply without
		// a status key throws JSONException.
		if ("OK".equalsIgnoreCase(jsonObject.getString("status"))) {
			JSONArray results = jsonObject.getJSONArray("results");
			if (results.length() > 0) {
				// Stops at numResults even when the reply holds more; a numResults of 0 or less
				// yields an empty list.
				for (int i = 0; i < results.length() && i < numResults; i++) {
					JSONObject result = results.getJSONObject(i);

					Address address = new Address(Locale.getDefault());

					JSONArray components = result.getJSONArray("address_components");

					String streetNumber = "";
					String route = "";

					// A component may carry several types; a later locality, street_number or
					// route component overwrites an earlier one, and components with none of those
					// types are ignored.
					for (int m = 0; m < components.length(); m++) {
						JSONObject component = components.getJSONObject(m);

						JSONArray types = component.getJSONArray("types");
						for (int j = 0; j < types.length(); j++) {
							String type = types.getString(j);
							if (type.equals("locality")) {
								address.setLocality(component.getString("long_name"));
							} else if (type.equals("street_number")) {
								streetNumber = component.getString("long_name");
							} else if (type.equals("route")) {
								route = component.getString("long_name");
							}
						}
					}

					// The street line is route then number, e.g. route Main Street and number 12
					// give "Main Street 12"; with neither present the line is a single space.
					address.setAddressLine(0, route + " " + streetNumber);				
					address.setLatitude(result.getJSONObject("geometry").getJSONObject("location").getDouble("lat"));
					address.setLongitude(result.getJSONObject("geometry").getJSONObject("location").getDouble("lng"));

					retList.add(address);
				}
			}			
		}

		return retList;
	}
	/**
	 * Returns the platform Geocoder's answer when it is present and non-empty; an IOException from
	 * it counts as an empty answer and falls through to the online lookup.
	 */
	public List<Address> geocode(Context context, double lat, double lon, int numResults) {
		List<Address> addresses=null;
		try {
			if(Geocoder.isPresent()) {
				Geocoder geocoder = new Geocoder(context);		
				addresses =geocoder.getFromLocation(lat, lon, numResults);
			}
		} catch (IOException e) {			
		}
		if((addresses != null)&&(addresses.size()>0)) {
			return addresses;
		}
		// Blocks the calling thread with up to ten 500 ms sleeps; if the task is still running
		// after that, null is returned while the task carries on in the background.
		LookupTask lookupTask = new LookupTask(lat, lon, numResults);
		lookupTask.execute();
		for(int i=0;i<10;i++) {					
			if(lookupTask.isDone()) {
				return lookupTask.getAddresses();					
			} else {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {					
				}
			}				
		}
		return null;	
	}

}
