/* Stand-in for Mapbox's PropertyValue (see com.mapbox.mapboxsdk.Mapbox). */
package com.mapbox.mapboxsdk.style.layers;

public class PropertyValue<T> {
    final String name;
    final T value;

    PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }
}
