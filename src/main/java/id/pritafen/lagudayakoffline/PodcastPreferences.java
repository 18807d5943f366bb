/*
 * Reads the player kind from the app's default shared preferences.
 */
package id.pritafen.lagudayakoffline;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences
{
    /**
     * The "player_type" preference as a PlayerType name; STREAM when unset or unknown.
     */
    public static PlayerType getPlayerType(Context context)
    {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", null);
        for (PlayerType type : PlayerType.values())
        {
            // Exact, case-sensitive match on the constant name; a null preference equals no name,
            // so it falls through to the default.
            if (type.name().equals(name))
            {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
