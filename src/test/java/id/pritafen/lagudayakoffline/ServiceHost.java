/*
 * Hands ready-made AudioCacheService and AudioService instances to Robolectric's bind lookup, so
 * an activity's bindService calls receive their binders. It must run before the activity is built.
 */
package id.pritafen.lagudayakoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import org.robolectric.Robolectric;

/** Robolectric binds no service by itself: the activity's binds reach these instances. */
final class ServiceHost {
    /**
     * The cache binder matches only this exact intent. The audio binder matches by component, so
     * any intent for AudioService gets it.
     */
    static AudioService bind(Application app, AudioCacheService cache) {
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(), cache.onBind(cacheIntent));
        AudioService audio = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        return audio;
    }
}
