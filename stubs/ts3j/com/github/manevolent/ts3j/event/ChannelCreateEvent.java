// Stand-in for the ts3j library's ChannelCreateEvent: written from the app's caller (TeamspeakEventListener); one row of `notifychannelcreated`.
package com.github.manevolent.ts3j.event;

import java.util.Map;

public class ChannelCreateEvent extends BaseEvent {
    public ChannelCreateEvent(Map<String, String> map) { super(map); }

    public int getChannelId() { return getInt("cid"); }
}
