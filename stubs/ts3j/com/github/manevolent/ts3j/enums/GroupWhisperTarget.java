// Stand-in for the ts3j library's GroupWhisperTarget: written from the app's callers (WhisperTargetBuilder,
// WhisperListRepository); which channels a group whisper reaches, in TS3 wire order (ordinal = wire value).
package com.github.manevolent.ts3j.enums;

public enum GroupWhisperTarget {
    ALL_CHANNELS, CURRENT_CHANNEL, PARENT_CHANNEL, ALL_PARENT_CHANNELS, CHANNEL_FAMILY, ANCESTOR_CHANNEL_FAMILY, SUBCHANNELS
}
