/*
 * Captures the device's build identity from android.os.Build at construction and prints it on one
 * line through toString. Unlike the other tuples here, it does not extend Tuple.
 */
package com.talvario.drivewell.service.tuple;

public class DeviceTuple {
    final String product, version_codename, brand, version_incremental, version_release;
    final String radio, model, manufacturer, version_sdk_int, id;

    @Override
    public String toString() {
        return "Device [product=" + product +
                ", versionCodename=" + version_codename + ", brand=" + brand +
                ", versionIncremental=" + version_incremental +
                ", versionRelease=" + version_release + ", radio=" + radio + ", model=" + model +
                ", manufacturer=" + manufacturer + ", versionSdkInt=" + version_sdk_int + ", buildId=" + id + "]";
    }

    public DeviceTuple() {
        this.manufacturer = android.os.Build.MANUFACTURER;
        this.model = android.os.Build.MODEL;
        this.product = android.os.Build.PRODUCT;
        this.id = android.os.Build.ID;
        // getRadioVersion is a method call rather than a constant field, and it can return null
        // when the radio version is unknown; toString then prints "null".
        this.radio = android.os.Build.getRadioVersion();
        this.brand = android.os.Build.BRAND;
        this.version_release = android.os.Build.VERSION.RELEASE;
        // Appending an empty string turns the int SDK level into text, so every field is a String.
        this.version_sdk_int = android.os.Build.VERSION.SDK_INT + "";
        this.version_codename = android.os.Build.VERSION.CODENAME;
        this.version_incremental = android.os.Build.VERSION.INCREMENTAL;
    }
}
