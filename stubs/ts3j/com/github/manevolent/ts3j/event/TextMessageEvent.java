// Stand-in for the ts3j library's TextMessageEvent: written from the app's caller (TeamspeakEventListener); one row of
// `notifytextmessage`. target is the recipient clid (private) or the channel id (channel message).
package com.github.manevolent.ts3j.event;

import com.github.manevolent.ts3j.api.TextMessageTargetMode;
import java.util.Map;

public class TextMessageEvent extends BaseEvent {
    public TextMessageEvent(Map<String, String> map) { super(map); }

    /** Null when targetmode is missing or not 1..3. */
    public TextMessageTargetMode getTargetMode() {
        int mode = getInt("targetmode");
        return mode >= 1 && mode <= 3 ? TextMessageTargetMode.values()[mode - 1] : null;
    }

    public int getInvokerId() { return getInt("invokerid"); }

    public String getInvokerName() { return get("invokername"); }

    public String getMessage() { return get("msg"); }

    public int getTargetClientId() { return getInt("target"); }
}
