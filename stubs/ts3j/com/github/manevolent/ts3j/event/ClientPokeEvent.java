// Stand-in for the ts3j library's ClientPokeEvent: written from the app's caller (TeamspeakEventListener); one row of `notifyclientpoke`.
package com.github.manevolent.ts3j.event;

import java.util.Map;

public class ClientPokeEvent extends BaseEvent {
    public ClientPokeEvent(Map<String, String> map) { super(map); }

    public int getInvokerId() { return getInt("invokerid"); }

    public String getInvokerName() { return get("invokername"); }

    public String getMessage() { return get("msg"); }
}
