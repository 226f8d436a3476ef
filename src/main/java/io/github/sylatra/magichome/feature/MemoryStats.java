/*
 * Reads total and available RAM from ActivityManager into an immutable Snapshot, and text turns
 * one reading into a display line. read never throws: any failure leaves totals at 0, which
 * isValid reports as unusable.
 */
package io.github.sylatra.magichome.feature;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Locale;

/** Small memory-status reader and formatter. */
public final class MemoryStats {

    public static final class Snapshot {
        public final long totalBytes;
        public final long availableBytes;

        Snapshot(long totalBytes, long availableBytes) {
            this.totalBytes = totalBytes;
            this.availableBytes = availableBytes;
        }

        public boolean isValid() {
            return totalBytes > 0;
        }

        public long usedBytes() {
            return Math.max(0, totalBytes - availableBytes);
        }

        public int usedPercent() {
            if (totalBytes <= 0) return 0;
            // Example: 8 GiB total with 2 GiB available gives 6 GiB used, which is 75.
            return (int) Math.round(usedBytes() * 100.0 / totalBytes);
        }
    }

    private MemoryStats() {}

    public static Snapshot read(Context c) {
        // The zero defaults survive a null service or a thrown exception, making the Snapshot
        // invalid.
        long total = 0;
        long available = 0;
        try {
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(info);
                total = info.totalMem;
                available = info.availMem;
            }
        } catch (Throwable t) {
            Logs.w("read memory info failed: " + t);
        }
        // Clamping keeps available within 0..total, so usedBytes never exceeds total.
        if (available < 0) available = 0;
        if (available > total) available = total;
        return new Snapshot(total, available);
    }

    public static String text(Context c) {
        Snapshot s = read(c);
        // Returns a fixed message when the total could not be read.
        if (!s.isValid()) return "运存信息不可用";
        return String.format(Locale.US, "运存 %s · 空闲 %s · 已用 %d%%",
                size(s.totalBytes), size(s.availableBytes), s.usedPercent());
    }

    private static String size(long bytes) {
        // Example: 512 MiB is 0.5 GB, below 1, so it prints "512 MB", while 1.5 GiB prints "1.5
        // GB". Locale.US keeps the decimal point a dot.
        double mb = bytes / 1024.0 / 1024.0;
        double gb = mb / 1024.0;
        if (gb >= 1.0) return String.format(Locale.US, "%.1f GB", gb);
        return String.format(Locale.US, "%.0f MB", mb);
    }
}
