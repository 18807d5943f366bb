/*
 * Receives a TrackInfo once a lookup has found a track's tags.
 */
package id.pritafen.lagudayakoffline;

public interface TrackInfoListener
{
    void onTrackInfo(TrackInfo info);
}
