package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.TreeMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the object storage (Amazon S3) that holds the trip results the app downloads: the
 * results bucket answers object listings and gets, by the storage's own host names, which the
 * test host points at this machine. Each trip of the data file that has a route gets a result
 * file under {@code <user_secret>/<drive_id>.gz}: gzipped JSON with the trip's waypoints and
 * events, written from the trip's data whenever it is asked for, so a changed trip gets a new
 * ETag. Signatures are not checked.
 */
class StorageApi {
    static final String BUCKET = "cmt-prod-mobile-results";
    private final AppServer s;

    StorageApi(AppServer server) {
        s = server;
    }

    /** Whether the call is addressed to the storage (by its host name) rather than to the app server. */
    static boolean isStorage(AppServer.Call call) {
        String host = call.headers.get("host");
        return host != null && host.endsWith(".amazonaws.com");
    }

    AppServer.Reply handle(AppServer.Call call) throws Exception {
        Map<String, byte[]> objects = objects();
        String key = call.path.length() > 1 ? java.net.URLDecoder.decode(call.path.substring(1), "UTF-8") : "";
        if (call.method.equals("HEAD") && key.isEmpty()) {
            // The client asks where the bucket lives before it lists it.
            AppServer.Reply r = new AppServer.Reply(200, null, "application/xml");
            r.raw = new byte[0];
            r.headers.put("x-amz-bucket-region", "us-west-1");
            return r;
        }
        if (!call.method.equals("GET")) return xmlError(405, "MethodNotAllowed");
        if (key.isEmpty()) return listing(call, objects);
        byte[] object = objects.get(key);
        if (object == null) return xmlError(404, "NoSuchKey");
        AppServer.Reply r = new AppServer.Reply(200, null, "application/x-gzip");
        r.raw = object;
        r.headers.put("ETag", etag(object));
        r.headers.put("Last-Modified", "Thu, 17 Dec 2026 00:00:00 GMT");
        return r;
    }

    /** The listing of the keys under the prefix, after the marker, at most max-keys a page. */
    private AppServer.Reply listing(AppServer.Call call, Map<String, byte[]> objects) throws Exception {
        String prefix = call.query.getOrDefault("prefix", "");
        String marker = call.query.getOrDefault("marker", "");
        int max = Integer.parseInt(call.query.getOrDefault("max-keys", "1000"));
        StringBuilder contents = new StringBuilder();
        int n = 0;
        boolean truncated = false;
        for (Map.Entry<String, byte[]> e : objects.entrySet()) {
            if (!e.getKey().startsWith(prefix) || e.getKey().compareTo(marker) <= 0) continue;
            if (n == max) {
                truncated = true;
                break;
            }
            n++;
            contents.append("<Contents><Key>").append(e.getKey()).append("</Key><LastModified>2026-12-17T00:00:00.000Z</LastModified><ETag>")
                    .append(etag(e.getValue()).replace("\"", "&quot;")).append("</ETag><Size>").append(e.getValue().length)
                    .append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
                + "<Name>" + BUCKET + "</Name><Prefix>" + prefix + "</Prefix><Marker>" + marker + "</Marker><MaxKeys>" + max
                + "</MaxKeys><IsTruncated>" + truncated + "</IsTruncated>" + contents + "</ListBucketResult>";
        return new AppServer.Reply(200, xml, "application/xml");
    }

    private static AppServer.Reply xmlError(int code, String name) {
        return new AppServer.Reply(code, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + name + "</Code><Message>" + name
                + "</Message></Error>", "application/xml");
    }

    private static String etag(byte[] object) throws Exception {
        StringBuilder hex = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("MD5").digest(object)) hex.append(String.format("%02x", b));
        return hex.append('"').toString();
    }

    /** The result file of every trip with a route, by key, in key order. */
    private Map<String, byte[]> objects() throws Exception {
        Map<String, byte[]> objects = new TreeMap<>();
        for (JsonElement u : s.users()) {
            String secret = AppServer.str(u.getAsJsonObject(), "user_secret");
            for (JsonElement t : s.list(u.getAsJsonObject(), "trips")) {
                JsonObject trip = t.getAsJsonObject();
                if (secret != null && trip.has("route")) {
                    objects.put(secret + "/" + AppServer.str(trip, "drive_id") + ".gz", gzip(result(trip)));
                }
            }
        }
        return objects;
    }

    /** The trip's result: its figures, its route as waypoints and its events, timed from its start. */
    private static String result(JsonObject trip) {
        Instant start = Instant.parse(trip.getAsJsonObject("start").get("ts").getAsString());
        JsonObject r = new JsonObject();
        r.add("processing_sequence", trip.get("processing_sequence"));
        r.add("distance_mapmatched_km", trip.get("distance_mapmatched_km"));
        r.add("star_rating", trip.get("star_rating"));
        r.add("utc_offset", trip.get("utc_offset"));
        r.add("start_ts", trip.getAsJsonObject("start").get("ts"));
        r.add("end_ts", trip.getAsJsonObject("end").get("ts"));
        JsonArray waypoints = new JsonArray();
        for (JsonElement e : trip.getAsJsonArray("route")) {
            JsonArray p = e.getAsJsonArray(); // latitude, longitude, minutes from the start, speed (km/h)
            JsonObject w = new JsonObject();
            w.add("lat", p.get(0));
            w.add("lon", p.get(1));
            w.addProperty("ts", start.plusSeconds(Math.round(p.get(2).getAsDouble() * 60)).toString());
            w.add("avg_moving_speed_kmh", p.get(3));
            w.add("max_speed_kmh", p.get(3));
            w.addProperty("speed_limit_kmh", 60);
            w.addProperty("phone_motion", 0);
            w.add("display_code", new JsonArray());
            w.addProperty("prepended", false);
            waypoints.add(w);
        }
        JsonArray events = new JsonArray();
        for (JsonElement e : events(trip, "events")) {
            JsonObject ev = e.getAsJsonObject().deepCopy();
            ev.addProperty("ts", start.plusSeconds(Math.round(ev.remove("minute").getAsDouble() * 60)).toString());
            events.add(ev);
        }
        r.add("waypoints", waypoints);
        r.add("events", events);
        return r.toString();
    }

    private static JsonArray events(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
