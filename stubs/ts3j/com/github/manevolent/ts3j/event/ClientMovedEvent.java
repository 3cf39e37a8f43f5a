// Stand-in for the ts3j library's ClientMovedEvent: written from the app's caller (TeamspeakEventListener); one row of `notifyclientmoved`.
package com.github.manevolent.ts3j.event;

import java.util.Map;

public class ClientMovedEvent extends BaseEvent {
    public ClientMovedEvent(Map<String, String> map) { super(map); }

    public int getClientId() { return getInt("clid"); }

    public int getTargetChannelId() { return getInt("ctid"); }

    public int getReasonId() { return getInt("reasonid"); }

    public String getInvokerName() { return get("invokername"); }
}
