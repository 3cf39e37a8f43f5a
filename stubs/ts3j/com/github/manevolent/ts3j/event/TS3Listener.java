// Stand-in for the ts3j library's TS3Listener: written from the app's caller (TeamspeakEventListener overrides);
// every callback has an empty default. Called on the socket's single event thread, in wire order.
package com.github.manevolent.ts3j.event;

public interface TS3Listener {
    default void onDisconnected(DisconnectedEvent e) {}
    default void onChannelList(ChannelListEvent e) {}
    default void onClientJoin(ClientJoinEvent e) {}
    default void onClientLeave(ClientLeaveEvent e) {}
    default void onClientMoved(ClientMovedEvent e) {}
    default void onClientChanged(ClientUpdatedEvent e) {}
    default void onServerGroupList(ServerGroupListEvent e) {}
    default void onChannelGroupList(ChannelGroupListEvent e) {}
    default void onServerGroupClientAdded(ServerGroupClientAddedEvent e) {}
    default void onServerGroupClientDeleted(ServerGroupClientDeletedEvent e) {}
    default void onServerEdit(ServerEditedEvent e) {}
    default void onChannelCreate(ChannelCreateEvent e) {}
    default void onChannelDeleted(ChannelDeletedEvent e) {}
    default void onChannelEdit(ChannelEditedEvent e) {}
    default void onChannelMoved(ChannelMovedEvent e) {}
    default void onTextMessage(TextMessageEvent e) {}
    default void onClientPoke(ClientPokeEvent e) {}
    default void onUnknownEvent(UnknownTeamspeakEvent e) {}
}
