// Stand-in for the ts3j library's ChannelListEvent: written from the app's caller (TeamspeakEventListener); one row of `channellist`.
package com.github.manevolent.ts3j.event;

import java.util.Map;

public class ChannelListEvent extends BaseEvent {
    public ChannelListEvent(Map<String, String> map) { super(map); }

    public int getChannelId() { return getInt("cid"); }
}
