/*
 * Formats a playback position given in milliseconds as clock text.
 */
package id.pritafen.lagudayakoffline;

import java.util.Locale;

public class TimeFormatter
{
    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on; a negative time shows as "0:00".
     */
    public static String format(int ms)
    {
        int s = Math.max(ms, 0) / 1000;
        if (s >= 3600)
        {
            // 3723000 ms gives s = 3723 and "1:02:03"; 65000 ms goes to the line below as "1:05".
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }
}
