package com.normerel.zalsalix.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.PowerManager;
import android.os.SystemClock;

import com.normerel.zalsalix.viewer5.handlers.w3x.ui.PerfIndicator;

/**
 * What Android can report about itself: native memory, the heat of the device, and Android's own
 * verdict on whether it is overheating. Temperature is read at most once per interval, not every
 * frame; it is a sticky-broadcast read and not free.
 */
final class AndroidPerfProbe implements PerfIndicator.Probe {
    private static final long TEMPERATURE_INTERVAL_MS = 2_000L;

    private final Context context;
    private final PowerManager power;

    private float temperature = Float.NaN;
    /**
     * Starting one interval in the past makes the first call read at once, because elapsed time is
     * never negative.
     */
    private long temperatureReadAt = -TEMPERATURE_INTERVAL_MS;

    public AndroidPerfProbe(final Context context) {
        // The application context is kept so the probe holds no reference to an activity.
        this.context = context.getApplicationContext();
        this.power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    @Override
    public long nativeBytes() {
        return Debug.getNativeHeapAllocatedSize();
    }

    @Override
    public float temperatureC() {
        final long now = SystemClock.elapsedRealtime();
        if (now - temperatureReadAt >= TEMPERATURE_INTERVAL_MS) {
            temperatureReadAt = now;
            temperature = readTemperature();
        }
        // Between reads this is the cached value. It stays NaN until a read succeeds.
        return temperature;
    }

    /** Android's own verdict: 0 is fine, higher is worse; -1 on devices that do not report one. */
    @Override
    public int thermalStatus() {
        // getCurrentThermalStatus exists only from API 29 (Q).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && power != null
            ? power.getCurrentThermalStatus()
            : -1;
    }

    private float readTemperature() {
        // A null receiver returns the last sticky battery broadcast without registering anything.
        final Intent battery = context.registerReceiver(null,
            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return Float.NaN;
        }
        final int tenths = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
        // The extra is in tenths of a degree: 315 becomes 31.5. MIN_VALUE marks a missing extra.
        return tenths == Integer.MIN_VALUE ? Float.NaN : tenths / 10f;
    }
}
