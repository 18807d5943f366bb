/*
 * Lists the player kinds a preference can name; STREAM is the only one.
 */
package id.pritafen.lagudayakoffline;

public enum PlayerType
{
    STREAM
}
