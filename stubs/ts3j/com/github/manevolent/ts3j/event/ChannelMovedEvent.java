// Stand-in for the ts3j library's ChannelMovedEvent: written from the app's caller (TeamspeakEventListener); one row of `notifychannelmoved`.
package com.github.manevolent.ts3j.event;

import java.util.Map;

public class ChannelMovedEvent extends BaseEvent {
    public ChannelMovedEvent(Map<String, String> map) { super(map); }

    public int getChannelId() { return getInt("cid"); }

    public int getChannelParentId() { return getInt("cpid"); }

    public int getChannelOrder() { return getInt("order"); }
}
