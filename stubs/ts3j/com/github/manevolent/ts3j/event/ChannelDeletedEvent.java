// Stand-in for the ts3j library's ChannelDeletedEvent: written from the app's caller (TeamspeakEventListener); one row of `notifychanneldeleted`.
package com.github.manevolent.ts3j.event;

import java.util.Map;

public class ChannelDeletedEvent extends BaseEvent {
    public ChannelDeletedEvent(Map<String, String> map) { super(map); }

    public int getChannelId() { return getInt("cid"); }
}
