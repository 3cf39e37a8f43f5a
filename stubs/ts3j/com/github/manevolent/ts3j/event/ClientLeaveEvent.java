// Stand-in for the ts3j library's ClientLeaveEvent: written from the app's caller (TeamspeakEventListener); one row of `notifyclientleftview` for another client.
package com.github.manevolent.ts3j.event;

import java.util.Map;

public class ClientLeaveEvent extends BaseEvent {
    public ClientLeaveEvent(Map<String, String> map) { super(map); }

    public int getClientId() { return getInt("clid"); }

    public int getReasonId() { return getInt("reasonid"); }

    public String getReasonMessage() { return get("reasonmsg"); }

    public String getInvokerName() { return get("invokername"); }
}
