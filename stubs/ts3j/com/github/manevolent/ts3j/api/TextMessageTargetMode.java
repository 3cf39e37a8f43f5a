// Stand-in for the ts3j library's TextMessageTargetMode: written from the app's callers (TeamspeakEventListener);
// the TS3 targetmode values 1=client, 2=channel, 3=server in declaration order.
package com.github.manevolent.ts3j.api;

public enum TextMessageTargetMode { CLIENT, CHANNEL, SERVER }
