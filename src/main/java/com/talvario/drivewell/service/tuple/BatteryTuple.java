/*
 * Snapshots battery state from a battery intent's extras into a tuple, and keeps BatteryMonitor's
 * stored low-battery flag in step with what the intent reports. getBatteryTuple decides the low
 * flag: the intent's own battery-low extra wins when present on Android P or later, otherwise a
 * stored low flag can only be cleared by level.
 */
package com.talvario.drivewell.service.tuple;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;

import com.talvario.drivewell.service.BatteryMonitor;
import com.talvario.drivewell.service.CLog;

public class BatteryTuple extends Tuple {
    private static final String TAG = "BatteryTuple";
    public final int level;
    public final int health;
    public final int plugged;
    public final int scale;
    public final boolean present;
    public final int status;
    public final String technology;
    public final int temperature;
    public final int voltage;
    public final boolean low;
    /**
     * Boxed so a caller can pass null when power-save state is not known; equals treats two nulls
     * as equal.
     */
    public final Boolean powerSave;

    @Override
    public String toString() {
        return "BatteryTuple [level=" + level + ", health=" + health + ", scale=" + scale + ", plugged=" + plugged
                + ", status=" + status + ", technology=" + technology + ", temperature=" + temperature + ", voltage=" + voltage
                + ", low=" + low + ", power_save=" + powerSave + "]";
    }

    public BatteryTuple(int level, int health, int plugged,
                        int scale, boolean present, int status,
                        String technology, int temperature, int voltage, boolean low, Boolean powerSave) {
        this.level = level;
        this.health = health;
        this.plugged = plugged;
        this.scale = scale;
        this.present = present;
        this.status = status;
        this.technology = technology;
        this.temperature = temperature;
        this.voltage = voltage;
        this.low = low;
        this.powerSave = powerSave;
    }

    /**
     * Absent integer extras become 0 and absent booleans false, so a zero in any field can mean
     * either a real reading or a missing extra.
     */
    public static BatteryTuple getBatteryTuple(Context context, Intent intent, Boolean powerSave) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        // getStringExtra returns null when the extra is absent, so technology may be null.
        String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);

        boolean is_phone_battery_low;

        // Starts from the stored flag; only the branches below change it, and they write any
        // change back to BatteryMonitor.
        is_phone_battery_low = BatteryMonitor.get(context).isPhoneBatteryLow();
        boolean is_phone_battery_low_new;

        // On P and later with the extra present, the intent's value replaces the stored one
        // whenever they differ, in either direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && intent.hasExtra(BatteryManager.EXTRA_BATTERY_LOW)) {
            is_phone_battery_low_new = intent.getBooleanExtra(BatteryManager.EXTRA_BATTERY_LOW, false);
            if (is_phone_battery_low != is_phone_battery_low_new) {
                CLog.w(TAG, "Battery intent reported battery_low=" + is_phone_battery_low_new);
                BatteryMonitor.get(context).setPhoneBatteryLow(is_phone_battery_low_new);
                is_phone_battery_low = is_phone_battery_low_new;
            }
        } else if (is_phone_battery_low && level > 15) {
            // a level above 15 clears the low flag
            CLog.w(TAG, "Setting battery_low false. Level=" + level);
            // Compares the raw level extra, not level divided by scale: a stored low flag with
            // level 16 is cleared here, with level 15 it stays; this branch never sets the flag to
            // true.
            BatteryMonitor.get(context).setPhoneBatteryLow(false);
            is_phone_battery_low = false;
        }

        return new BatteryTuple(level, health, plugged, scale, present, status, technology, temperature, voltage,
                is_phone_battery_low, powerSave);
    }

    /**
     * low is left out of equality and the hash, so tuples differing only in it compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BatteryTuple that = (BatteryTuple) o;

        if (level != that.level) return false;
        if (health != that.health) return false;
        if (plugged != that.plugged) return false;
        if (scale != that.scale) return false;
        if (present != that.present) return false;
        if (status != that.status) return false;
        if (temperature != that.temperature) return false;
        if (voltage != that.voltage) return false;
        if (technology != null ? !technology.equals(that.technology) : that.technology != null) return false;
        return powerSave != null ? powerSave.equals(that.powerSave) : that.powerSave == null;
    }

    @Override
    public int hashCode() {
        int result = level;
        result = 31 * result + health;
        result = 31 * result + plugged;
        result = 31 * result + scale;
        result = 31 * result + (present ? 1 : 0);
        result = 31 * result + status;
        result = 31 * result + (technology != null ? technology.hashCode() : 0);
        result = 31 * result + temperature;
        result = 31 * result + voltage;
        result = 31 * result + (powerSave != null ? powerSave.hashCode() : 0);
        return result;
    }

}
