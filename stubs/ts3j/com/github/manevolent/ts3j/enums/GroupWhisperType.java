// Stand-in for the ts3j library's GroupWhisperType: written from the app's callers (WhisperTargetBuilder);
// which clients of the target channels a group whisper reaches, in TS3 wire order (ordinal = wire value).
package com.github.manevolent.ts3j.enums;

public enum GroupWhisperType { SERVER_GROUP, CHANNEL_GROUP, CHANNEL_COMMANDER, ALL_CLIENTS }
