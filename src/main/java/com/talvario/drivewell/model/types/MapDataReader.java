/*
 * Loads a drive's map data from app-private storage. getPendingDrive reads an unscored drive
 * written as one JSON location per line, from either a gzip file or a plain one. It builds the
 * route and a bounding box, and keeps the last 250 locations that pass an integrity check.
 * getScoredDrive reads a gzip results file as one JSON document into the nested Json* holder
 * classes, converts its events and waypoints into map objects, and computes the box from the
 * waypoints. Both use the Gson built in the constructor and return null when reading or parsing
 * fails.
 */
package com.talvario.drivewell.model.types;

import android.content.Context;

import com.talvario.drivewell.api.SimpleLocation;
import com.talvario.drivewell.common.CompressionType;
import com.talvario.drivewell.common.DateDeserializer;
import com.talvario.drivewell.common.DateSerializer;
import com.talvario.drivewell.common.FileUtils;
import com.talvario.drivewell.common.TimeZoneDeserializer;
import com.talvario.drivewell.common.TimeZoneSerializer;
import com.talvario.drivewell.service.CLog;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

public class MapDataReader {

	final Gson mGson;

	final Context mContext;
	
	private static final String TAG = "MapDataReader";
	private static final boolean DEBUG = false;

	/**
	 * Underscore naming turns a camel-case field such as speedLimit into the key speed_limit. The
	 * Json* classes below already use underscore names, so their keys match unchanged. The Date
	 * and TimeZone adapters apply to every read made here.
	 */
	public MapDataReader(Context context) {
		Gson temp;
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(Date.class, new DateDeserializer());
		builder.registerTypeAdapter(Date.class, new DateSerializer());
		builder.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
		builder.registerTypeAdapter(TimeZone.class, new TimeZoneSerializer());
		temp = builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
		mGson = temp;
		
		mContext = context;		
	}

    /**
     * One point of a scored drive as it appears in the results JSON. getScoredDrive copies each
     * field, as read, into a MapWaypoint.
     */
    private class JsonWaypoint   {
        public float lat;
        public float lon;
        
        public Date ts;
        
        public double avg_moving_speed_kmh;
        public double max_speed_kmh;
        public double speed_limit_kmh;
        public int phone_motion;
        
        public int[] display_code;
        public boolean prepended;
        
        
        @Override
		public String toString() {
			return "JsonWaypoint [lat=" + lat + ", lon=" + lon + ", ts=" + ts + ", avg_moving_speed_kmh="
					+ avg_moving_speed_kmh + ", max_speed_kmh=" + max_speed_kmh + ", speed_limit_kmh="
					+ speed_limit_kmh + ", phone_motion=" + phone_motion + ", display_code="
					+ Arrays.toString(display_code) + ", prepended=" + prepended + "]";
		}

		public JsonWaypoint(float lat, float lon, Date ts, double avg_moving_speed_kmh, double max_speed_kmh,
				double speed_limit_kmh, int phone_motion, int[] display_code, boolean prepended) {
			super();
			this.lat = lat;
			this.lon = lon;
			this.ts = ts;
			this.avg_moving_speed_kmh = avg_moving_speed_kmh;
			this.max_speed_kmh = max_speed_kmh;
			this.speed_limit_kmh = speed_limit_kmh;
			this.phone_motion = phone_motion;
			this.display_code = display_code;
			this.prepended = prepended;
		}
    }
    
	/**
	 * One driving event from the results JSON. Its event_type selects the MapEventType in
	 * getScoredDrive.
	 */
	class JsonEvent {
        int event_type;
        Date ts;
        
        public float lat;
        public float lon;

        public double value;
        
        boolean severe;
        boolean minor;
        
        /**
         * Each constructor call overwrites these -1 initial values with its arguments. The
         * initializers only matter for an instance created without that constructor.
         */
        double speed_kmh = -1.0D;
        float duration_sec;
        float speed_delta_kmh = -1.0F;
        float duration_for_speed_delta_sec = -1.0F;
        float turn_dps;
                
        double speed_limit_kmh = -1.0D;
                
        
        @Override
		public String toString() {
			return "JsonEvent [event_type=" + event_type + ", ts=" + ts + ", lat=" + lat + ", lon=" + lon
					+ ", value=" + value + ", severe=" + severe + ", minor=" + minor + ", speed_kmh=" + speed_kmh
					+ "]";
		}



        public JsonEvent(int event_type, Date ts, float lat, float lon, double value, boolean severe, boolean minor,
				double speed_kmh, float duration_sec, float speed_delta_kmh, float duration_for_speed_delta_sec, float turn_dps,
				double speed_limit_kmh) {
			super();
			this.event_type = event_type;
			this.ts = ts;
			this.lat = lat;
			this.lon = lon;
			this.value = value;
			this.severe = severe;
			this.minor = minor;
			this.speed_kmh = speed_kmh;
			this.duration_sec = duration_sec;
			this.speed_delta_kmh = speed_delta_kmh;
			this.duration_for_speed_delta_sec = duration_for_speed_delta_sec;
			this.turn_dps = turn_dps;
			this.speed_limit_kmh = speed_limit_kmh;
		}
	}
	
	/**
	 * Top-level shape of a results file: drive metadata followed by arrays of waypoints and
	 * events.
	 */
	class JsonMapData  {
        public long processing_sequence;

        public float distance_mapmatched_km;
        public float star_rating;
        /**
         * The explicit name overrides the naming policy, so the key utc_offset is read into tz
         * through the registered TimeZone adapter.
         */
        @SerializedName("utc_offset")
        public TimeZone tz;
        public Date start_ts;
        public Date end_ts;
        
        public JsonWaypoint[] waypoints;
        public JsonEvent[] events;

		public JsonMapData(long processing_sequence, float distance_mapmatched_km, float star_rating, TimeZone tz,
				Date start_ts, Date end_ts, JsonWaypoint[] waypoints, JsonEvent[] events) {
			super();
			this.processing_sequence = processing_sequence;
			this.distance_mapmatched_km = distance_mapmatched_km;
			this.star_rating = star_rating;
			this.tz = tz;
			this.start_ts = start_ts;
			this.end_ts = end_ts;
			this.waypoints = waypoints;
			this.events = events;
		}



		@Override
		public String toString() {
			return "ViewDriveData [processing_sequence=" + processing_sequence + ", distance_mapmatched_km="
					+ distance_mapmatched_km + ", star_rating=" + star_rating + ", tz=" + tz + ", start_ts="
					+ start_ts + ", end_ts=" + end_ts + ", waypoints=" + Arrays.toString(waypoints) + ", events="
					+ Arrays.toString(events) + "]";
		}
	}
	
	/**
	 * Returns null when neither pending file exists or when any read error other than a malformed
	 * line occurs; otherwise it returns a trip with the box, the kept locations and the full
	 * route.
	 */
	public MapUnscoredTrip getPendingDrive(String processingSequence) {
    	// Mode 0 is Context.MODE_PRIVATE, the same mode getScoredDrive uses. getDir creates the
    	// directory if it is missing.
    	File dir = mContext.getDir("pending", 0);
    	
    	MapUnscoredTrip trip;
    	
    	// A deque, so the oldest kept location can be dropped cheaply once more than 250 are held.
    	Deque<SimpleLocation> received = new ArrayDeque<SimpleLocation>();
    	List<LatLng> route = new ArrayList<LatLng>();

        // bounds are set from the first parsed location
        float maxX = 0.0f, minX = 0.0f, maxY = 0.0f, minY = 0.0f;
        boolean firstEntry = true;
        FileInputStream fis = null;
        InputStream is = null;
    	try {
    		// Prefers processingSequence + ".gz". Only when that file is absent does it fall back
    		// to a file named by the bare sequence. With neither present it returns before opening
    		// anything.
    		File file = new File(dir, processingSequence + ".gz");
	        boolean compressed = true;
	        if (!file.exists())   {
		        file = new File(dir, processingSequence);
		        compressed = false;
		        if (!file.exists())  {
		        	CLog.w(TAG, "Could not find visuals file for drive " + processingSequence);
		        	return null;
		        }
	        }
    		fis = new FileInputStream(file);

	        // The choice to decompress rests on which file name was found, not on the file's
	        // contents.
	        if (compressed) {
	            is = new GZIPInputStream(fis);
	        } else {
	            is = fis;
	        }
	        // The reader decodes bytes with the platform's default charset.
	        InputStreamReader reader = new InputStreamReader(is);
		    BufferedReader bufferedReader = new BufferedReader(reader);

			// Each line is parsed on its own as one SimpleLocation.
			String text = bufferedReader.readLine();
			while (text != null) {
				try {
					// A blank line makes fromJson return null. The NullPointerException that
					// follows is not a JsonSyntaxException, so the outer handler ends the whole
					// read with null.
					SimpleLocation loc = mGson.fromJson(text, SimpleLocation.class);

					// only locations passing the integrity check are kept, up to the last 250
					if (loc.checkIntegrity()) {
						received.addLast(loc);
						if (received.size() > 250)  {
							received.removeFirst();
						}
					}
                    // Unlike the deque, the route and bounds take every parsed location, including
                    // those that fail the integrity check.
                    route.add(new LatLng(loc.getLatitude(), loc.getLongitude()));
                    // The first location seeds all four bounds, so no real coordinate is compared
                    // against the 0.0 defaults. X tracks latitude and Y tracks longitude. With no
                    // parsed locations, the box stays at zeros.
                    if (firstEntry) {
                        firstEntry = false;
                        maxX = (float) loc.getLatitude();
                        minX = (float) loc.getLatitude();
                        maxY = (float) loc.getLongitude();
                        minY = (float) loc.getLongitude();
                    } else {
                        if (loc.getLatitude() > maxX) maxX = (float) loc.getLatitude();
                        if (loc.getLatitude() < minX) minX = (float) loc.getLatitude();
                        if (loc.getLongitude() < minY) minY = (float) loc.getLongitude();
                        if (loc.getLongitude() > maxY) maxY = (float) loc.getLongitude();
                    }

				} catch (JsonSyntaxException e) {
					// skip malformed lines
				}
				text = bufferedReader.readLine();
			}
	        // Closing the BufferedReader closes the whole chain down to the file stream; this runs
	        // only on the success path.
	        bufferedReader.close();
    	} catch (Exception e) {
    		CLog.e(TAG, e.toString(), e);
    		// Closes the outermost stream that was opened. Closing the gzip stream also closes
    		// fis, so only one of the two is closed.
    		try {
    			if (is != null) {
    				is.close();
    			} else if (fis != null) {
    				fis.close();
    			}
    		} catch (IOException ignored) {
    			// nothing more to release
    		}
    		// Any failure here discards everything read so far, rather than returning a partial
    		// trip.
    		return null;
    	}

        // Arguments run min latitude, min longitude, max latitude, max longitude. Example: points
        // (10, 20) and (12, 18) give minX 10, minY 18, maxX 12, maxY 20.
        BoundingBox box = new BoundingBox(minX, minY, maxX, maxY);
        // Copies the deque oldest first, so the list keeps file order.
        List<SimpleLocation> receivedList = new ArrayList<SimpleLocation>(received);

        trip = new MapUnscoredTrip(box, receivedList, route);
    	return trip;
	}

    /**
     * Returns null when the results file cannot be read or when parsing or conversion throws.
     * Otherwise it returns the box, the events, the waypoints and the matching points.
     */
    public MapScoredTrip getScoredDrive(String processingSequence) {
		JsonMapData jsonMapData;
		List<MapEvent> eventList = new ArrayList<MapEvent>();
		List<MapWaypoint> waypointList = new ArrayList<MapWaypoint>();
		List<LatLng> pointList = new ArrayList<LatLng>();
		
		float maxX = 0.0f, 
			  minX = 0.0f,
			  maxY = 0.0f,
			  minY = 0.0f;
		
		boolean firstEntry = true;
        String content;
        // Uses the private "results" directory, separate from the "pending" one read by
        // getPendingDrive.
        File dir = mContext.getDir("results", Context.MODE_PRIVATE);
        try {
            content = FileUtils.readFileToString(TAG, dir, processingSequence, CompressionType.GZIP);
            // The log allows for null content. A null string makes fromJson return null, and
            // dereferencing its events then throws, which the catch below turns into null.
            CLog.i(TAG, "readFile " + processingSequence + " size=" + (content == null ? -1 : content.length()));
		} catch (IOException e) {
            if (!processingSequence.contains(":")) {
                // drives whose id contains ':' are not logged
			    CLog.w(TAG, "cannot read scored drive " + processingSequence + " file");
            }
			return null;
		} 

    	try {     		
    		// Parsing and conversion share one try, so a failure anywhere yields null instead of a
    		// partial trip. A missing events or waypoints array also ends up here, because the for
    		// loop dereferences it.
    		jsonMapData = mGson.fromJson(content, JsonMapData.class);
			for (JsonEvent event : jsonMapData.events) {
			    // skip events without a timestamp
			    if (event.ts != null) {
				    // Codes 1 and 6 both map to PHONE_MOVED. Any other code outside 1 to 6 is
				    // logged and dropped, and the remaining events are still kept.
				    switch (event.event_type) {
				    	case 1 :
				    		eventList.add(new MapEvent(event, MapEventType.PHONE_MOVED));
				    		break;
				    	case 2 :
				    		eventList.add(new MapEvent(event, MapEventType.HARD_BRAKE));
				    		break;
				    	case 3 :
				    		eventList.add(new MapEvent(event, MapEventType.HARD_TURN));
				    		break;
				    	case 4 :
				    		eventList.add(new MapEvent(event, MapEventType.HARD_ACCEL));
				    		break;
				    	case 5 :
				    		eventList.add(new MapEvent(event, MapEventType.SPEEDING));				    		
				    		break;
				    	case 6 :
				    		eventList.add(new MapEvent(event, MapEventType.PHONE_MOVED));				    		
				    		break;				    	
				    	default:
				    		CLog.i(TAG, "unrecognized Event type returned = " + event.event_type);
				    		break;
				    }
			    }
			}
			
			for (JsonWaypoint waypoint : jsonMapData.waypoints) {
                // skip waypoints without a timestamp
                if (waypoint.ts != null) {
                    waypointList.add(new MapWaypoint(waypoint.lat, waypoint.lon, waypoint.ts,
                            waypoint.avg_moving_speed_kmh, waypoint.max_speed_kmh, waypoint.speed_limit_kmh,
                            waypoint.phone_motion, waypoint.display_code, waypoint.prepended));

                    // pointList mirrors waypointList one to one, in file order, and includes only
                    // timestamped waypoints.
                    pointList.add(new LatLng(waypoint.lat, waypoint.lon));

                    // Uses the same bounds logic as getPendingDrive, with X as latitude and Y as
                    // longitude. A drive with no timestamped waypoints gets a box of zeros.
                    if (firstEntry) {
                        firstEntry = false;
                        minX = maxX = waypoint.lat;
                        minY = maxY = waypoint.lon;
                    } else {
                        if (waypoint.lat > maxX) {
                            maxX = waypoint.lat;
                        }
                        if (waypoint.lat < minX) {
                            minX = waypoint.lat;
                        }
                        if (waypoint.lon < minY) {
                            minY = waypoint.lon;
                        }
                        if (waypoint.lon > maxY) {
                            maxY = waypoint.lon;
                        }
                    }
                }
			}
			BoundingBox box = new BoundingBox(minX, minY, maxX, maxY);
			return new MapScoredTrip(box, eventList, waypointList, pointList);
    	} catch (Exception e) {
    		CLog.e(TAG, "cannot parse drive " + processingSequence + " results", e);
    	   return null;
        }
    }
    
    
}
