// Stand-in for the ts3j library's ClientConnectionState: written from the app's caller (GtsTeamspeakClientSocket).
package com.github.manevolent.ts3j.protocol.client;

public enum ClientConnectionState { CONNECTING, RETRIEVING_DATA, CONNECTED, DISCONNECTED }
