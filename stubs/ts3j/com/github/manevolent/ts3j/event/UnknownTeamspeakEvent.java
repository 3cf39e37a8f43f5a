// Stand-in for the ts3j library's UnknownTeamspeakEvent: written from the app's caller (TeamspeakEventListener);
// any notification without a typed event (initserver, notifyfilelist, notifystartdownload, notifyrtc*, ...).
package com.github.manevolent.ts3j.event;

import java.util.Map;

public class UnknownTeamspeakEvent extends BaseEvent {
    private final String command;

    public UnknownTeamspeakEvent(String command, Map<String, String> map) {
        super(map);
        this.command = command;
    }

    public String getCommand() { return command; }
}
