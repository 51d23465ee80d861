/*
 * Stand-in for the online geocoder (Google's geocode JSON service, which cannot be had here):
 * a small local HTTP server on 127.0.0.1 that answers "?latlng=lat,lng" with the geocode JSON
 * of the nearest place of a small table, and "ZERO_RESULTS" when no place is near.
 */
package geocoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class LocalGeocodeServer {

    // a place answers within this distance (km) of its centre
    private static final double MAX_DISTANCE_KM = 50.0;

    // lat, lng, street number, route, locality, administrative area, country
    private static final String[][] PLACES = {
        { "48.8584", "2.2945", "5", "Avenue Anatole France", "Paris", "Île-de-France", "France" },
        { "51.5007", "-0.1246", "1", "Bridge Street", "London", "England", "United Kingdom" },
        { "40.7484", "-73.9857", "350", "5th Avenue", "New York", "New York", "United States" },
        { "35.6586", "139.7454", "4-2-8", "Shibakoen", "Tokyo", "Tokyo", "Japan" },
        { "-33.8568", "151.2153", "2", "Bennelong Point", "Sydney", "New South Wales", "Australia" },
    };

    private final ServerSocket serverSocket;
    private final Thread thread;

    public LocalGeocodeServer() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "LocalGeocodeServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** The geocode URL to hand to the app in place of the online one. */
    public String getUrl() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/maps/api/geocode/json";
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String requestLine = reader.readLine();
                String line;
                while ((line = reader.readLine()) != null && !line.isEmpty()) {
                    // skip the headers
                }
                byte[] body = answer(requestLine).getBytes(StandardCharsets.UTF_8);
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=UTF-8\r\nContent-Length: "
                        + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(body);
                out.flush();
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

    private String answer(String requestLine) {
        try {
            String target = requestLine.split(" ")[1];
            String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
            // Other parameters, such as a key or a language, are ignored here, whereas the online
            // service checks the key and gives names in the language asked for.
            for (String parameter : query.split("&")) {
                if (parameter.startsWith("latlng=")) {
                    String[] latLng = URLDecoder.decode(parameter.substring(7), "UTF-8").split(",");
                    return geocode(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
                }
            }
            // Any request without latlng, such as an address lookup, is answered INVALID_REQUEST
            // here, whereas the online service also turns addresses into coordinates.
            return "{\"status\":\"INVALID_REQUEST\",\"results\":[]}";
        } catch (Exception e) {
            return "{\"status\":\"INVALID_REQUEST\",\"results\":[]}";
        }
    }

    private String geocode(double lat, double lng) throws JSONException {
        String[] nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (String[] place : PLACES) {
            double distance = distanceKm(lat, lng, Double.parseDouble(place[0]), Double.parseDouble(place[1]));
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = place;
            }
        }
        JSONObject response = new JSONObject();
        JSONArray results = new JSONArray();
        if (nearest == null || nearestDistance > MAX_DISTANCE_KM) {
            response.put("status", "ZERO_RESULTS");
            response.put("results", results);
            return response.toString();
        }
        JSONArray components = new JSONArray();
        components.put(component(nearest[2], "street_number"));
        components.put(component(nearest[3], "route"));
        components.put(component(nearest[4], "locality", "political"));
        components.put(component(nearest[5], "administrative_area_level_1", "political"));
        components.put(component(nearest[6], "country", "political"));
        JSONObject location = new JSONObject();
        location.put("lat", Double.parseDouble(nearest[0]));
        location.put("lng", Double.parseDouble(nearest[1]));
        JSONObject geometry = new JSONObject();
        geometry.put("location", location);
        JSONObject result = new JSONObject();
        result.put("address_components", components);
        result.put("formatted_address", nearest[2] + " " + nearest[3] + ", " + nearest[4] + ", " + nearest[6]);
        result.put("geometry", geometry);
        // Only one result is given, taken from the fixed table, whereas the online service usually
        // returns several, from the street address up to the country, each with more fields such
        // as place_id.
        results.put(result);
        response.put("status", "OK");
        response.put("results", results);
        return response.toString();
    }

    private static JSONObject component(String name, String... types) throws JSONException {
        JSONObject component = new JSONObject();
        component.put("long_name", name);
        component.put("short_name", name);
        JSONArray typeArray = new JSONArray();
        for (String type : types) {
            typeArray.put(type);
        }
        component.put("types", typeArray);
        return component;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
