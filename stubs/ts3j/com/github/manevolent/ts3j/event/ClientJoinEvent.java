// Stand-in for the ts3j library's ClientJoinEvent: written from the app's caller (TeamspeakEventListener); one row of `notifycliententerview`.
package com.github.manevolent.ts3j.event;

import java.util.Map;

public class ClientJoinEvent extends BaseEvent {
    public ClientJoinEvent(Map<String, String> map) { super(map); }

    public int getClientId() { return getInt("clid"); }

    public int getClientType() { return getInt("client_type"); }

    public int getClientTargetId() { return getInt("ctid"); }

    public int getClientFromId() { return getInt("cfid"); }

    public String getClientNickname() { return get("client_nickname"); }
}
