// Stand-in for the ts3j library's ChannelGroupListEvent: written from the app's caller (TeamspeakEventListener); one row of `notifychannelgrouplist`.
package com.github.manevolent.ts3j.event;

import java.util.Map;

public class ChannelGroupListEvent extends BaseEvent {
    public ChannelGroupListEvent(Map<String, String> map) { super(map); }
}
