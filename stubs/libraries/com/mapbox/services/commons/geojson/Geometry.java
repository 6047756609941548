/* Stand-in for Mapbox Java services' GeoJSON Geometry (see com.mapbox.mapboxsdk.Mapbox). */
package com.mapbox.services.commons.geojson;

public interface Geometry {
}
