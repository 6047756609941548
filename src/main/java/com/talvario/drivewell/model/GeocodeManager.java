/*
 * Fills in place names for the start and end points of stored trips by reverse geocoding their
 * coordinates, and resets those names when the display language changes. Both public paths write
 * the geo columns of the trips table in the shared trip database, holding the lock passed in by
 * the caller during each write. A status column per endpoint drives the work. setLocale sets it to
 * 0 on every trip, and update reads rows whose status is not negative. update sets it to -1 once
 * locality, admin area and country are all known, or adds one to it otherwise.
 */
package com.talvario.drivewell.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;

import com.talvario.drivewell.common.Sp;
import com.talvario.drivewell.service.CLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocodeManager {

    private static final String TAG = "GeocodeManager";

    private static final String GEOCODED_LANGUAGE = "com.talvario.drivewell.GEOCODED_LANGUAGE"; //setting

    private final Model mModel;
    /**
     * Lock shared with other writers of the trips table; it is held only around the update calls,
     * not during the slow geocoder lookups.
     */
    private final Object mSync;

    GeocodeManager(Model model, Object sync) {
        mModel = model;
        mSync = sync;
    }

    private SQLiteDatabase getDb() {
        return TripManagerDb.getDb(mModel.getContext());
    }

    public void setLocale(Locale locale) {
        if (locale == null) {
            CLog.w(TAG, "No default locale");
            return;
        }
        String displayLanguage = locale.getDisplayLanguage();
        if (displayLanguage == null) {
            CLog.w(TAG, "No display language");
            return;
        }
        // The language last used for geocoding is kept in shared preferences. A missing value
        // counts as a change, so the first call also clears the columns.
        String geocodedLanguage = Sp.get().getString(GEOCODED_LANGUAGE, null);
        if (geocodedLanguage == null || !geocodedLanguage.equals(displayLanguage)) {
            CLog.i(TAG, "User changed language to " + displayLanguage);
            // Saved before the columns are cleared, so a later call with the same language does
            // nothing even if the update below failed.
            Sp.get().edit().putString(GEOCODED_LANGUAGE, displayLanguage).apply();

            synchronized (mSync) {
                ContentValues values = new ContentValues();
                values.put("start_geo_status", 0);
                values.putNull("start_geo_locality");
                values.putNull("start_geo_admin_area");
                values.putNull("start_geo_country_code");
                values.put("end_geo_status", 0);
                values.putNull("end_geo_locality");
                values.putNull("end_geo_admin_area");
                values.putNull("end_geo_country_code");
                // With no where clause, every trip's start and end geo fields are reset, so
                // update() looks them all up again in the new language.
                getDb().update("trips", values, null, null);
            }
        }
    }

    private class Place {
        private final String driveId;
        private final int status;
        private final double lat;
        private final double lon;
        Place(String driveId, int status, double lat, double lon) {
            this.driveId = driveId;
            this.status = status;
            // Coordinates are cut, not rounded, to four decimals toward zero: 37.123456 becomes
            // 37.1234 and -122.45678 becomes -122.4567.
            this.lat = trunc(lat);
            this.lon = trunc(lon);
        }
        private double trunc(double d) {
            return ((int)(d*10000)) / 10000.0;
        }
        @Override
        public String toString() {
            return "Place{" +
                    "driveId='" + driveId + '\'' +
                    ", status=" + status +
                    ", lat=" + lat +
                    ", lon=" + lon +
                    '}';
        }
    }

    void update() {
        // The same query and write logic runs once with the column prefix start and once with end.
        String[] starts = new String[]{"start", "end"};
        // created lazily, on first lookup
        Geocoder geocoder = null;
        for (String start : starts) {
            List<Place> places = new ArrayList<Place>();
            Cursor cursor = null;
            try {
                // Only rows with a non-negative status and non-zero coordinates are read. This
                // skips finished lookups (status -1) and points whose latitude or longitude is
                // exactly 0.
                cursor = getDb().query("trips",
                        new String[]{"drive_id", start + "_geo_status", start + "_lat", start + "_lon"},
                        start + "_geo_status>=0 and " + start + "_lat!=0 and " + start + "_lon!=0",
                        null, null, null, null, null);
                while (cursor.moveToNext()) {
                    String driveId = cursor.getString(0);
                    int status = cursor.getInt(1);
                    double lat = cursor.getDouble(2);
                    double lon = cursor.getDouble(3);
                    places.add(new Place(driveId, status, lat, lon));
                }

            } catch (Exception e) {
                // A read error is logged, and the places collected before it are still geocoded.
                CLog.e(TAG, "update - reading", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            for (Place place : places) {
                try {
                    if (geocoder == null) {
                        Context context = mModel.getContext();
                        geocoder = new Geocoder(context);
                    }
                    // Asks for up to 10 candidate addresses. Each field below takes the first
                    // non-null value across them, so locality, admin area and country may come
                    // from different candidates.
                    List<Address> addresses = geocoder.getFromLocation(place.lat, place.lon, 10);
                    if (addresses != null && !addresses.isEmpty()) {
                        String locality = null;
                        String adminArea = null;
                        String countryCode = null;
                        for (Address address : addresses) {
                            if (locality == null) {
                                locality = address.getLocality();
                            }
                            if (adminArea == null) {
                                adminArea = address.getAdminArea();
                            }
                            if (countryCode == null) {
                                countryCode = address.getCountryCode();
                            }
                        }
                        ContentValues values = new ContentValues();
                        if (locality != null) {
                            values.put(start + "_geo_locality", locality);
                        }
                        if (adminArea != null) {
                            values.put(start + "_geo_admin_area", adminArea);
                        }
                        if (countryCode != null) {
                            // The code CA is stored as the word Canada; every other country code
                            // is stored as returned.
                            if ("CA".equals(countryCode)) {
                                countryCode = "Canada"; //normalize
                            }
                            values.put(start + "_geo_country_code", countryCode);
                        }
                        if (locality != null && adminArea != null && countryCode != null) {
                            values.put(start + "_geo_status", -1); //no need to update again
                        } else {
                            // A partial result still saves what was found and bumps the status,
                            // for example from 0 to 1, so the row is read again on the next
                            // update.
                            values.put(start + "_geo_status", place.status + 1);
                        }

                        synchronized (mSync) {
                            getDb().update("trips", values, "drive_id = ?", new String[]{"" + place.driveId});
                        }
                    } else {
                        // A null or empty answer leaves the row untouched.
                        CLog.i(TAG, "geo lookup failed for lat="+place.lat+" lon="+place.lon);
                    }

                } catch (IOException e) {
                    // Nothing is written on an IOException, so the status stays the same and the
                    // row is retried on the next update.
                    CLog.w(TAG, "update "+e.getMessage());
                    //don't update the count
                }
            }
        }
    }
}
