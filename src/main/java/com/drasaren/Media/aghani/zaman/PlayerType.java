package com.drasaren.Media.aghani.zaman;

/**
 * How a podcast or album track is played. The screens keep the type PodcastPreferences gives
 * them, and pass its ordinal to AudioService as the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
