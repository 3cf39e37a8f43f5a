package io.github.belnenor.protocol

object ChannelTree {
  fun flatten(
    channels: List<Ts3Channel>,
    currentChannelId: Int? = null,
    canSeeHidden: Boolean = false,
  ): List<ChannelRow> {
    var visible = HiddenChannels.visibleInTree(channels, currentChannelId, canSeeHidden)
    val targetedById = visible.associateBy { it.id }
    // A positive current channel missing from the visible list gets a placeholder, so it still
    // appears in the tree.
    val placeholders =
      currentChannelId
        ?.takeIf { it > 0 && targetedById[it] == null }
        ?.let { listOf(HiddenChannels.placeholder(it)) }
        .orEmpty()
    if (placeholders.isNotEmpty()) {
      visible = visible + placeholders
    }
    if (visible.isEmpty()) return emptyList()
    val childrenByParent = visible.groupBy { it.parentId }
    val rows = mutableListOf<ChannelRow>()
    val visited = mutableSetOf<Int>()

    fun visit(parentId: Int, depth: Int) {
      for (channel in orderedSiblings(childrenByParent[parentId].orEmpty())) {
        // Each id is emitted once, which also stops parent cycles from recursing forever.
        if (!visited.add(channel.id)) continue
        rows.add(ChannelRow(channel, depth))
        visit(channel.id, depth + 1)
      }
    }

    // Root channels have parent id 0; orphans are appended afterwards as extra roots.
    visit(0, 0)
    // Channels not reached from the root (missing parent or a cycle) become depth-0 rows in id
    // order, with their children below.
    for (channel in visible.sortedBy { it.id }) {
      if (visited.add(channel.id)) {
        rows.add(ChannelRow(channel, depth = 0))
        visit(channel.id, 1)
      }
    }
    return rows
  }

  /** Orders siblings along their `order` (after-id) chain, then appends the rest by id. */
  private fun orderedSiblings(channels: List<Ts3Channel>): List<Ts3Channel> {
    if (channels.size < 2) return channels
    val byPrevious = channels.groupBy { it.order }
    val ordered = mutableListOf<Ts3Channel>()
    val emitted = mutableSetOf<Int>()
    // The chain starts at order 0, and ties take the smallest id. Example: id 5 after 0, id
    // 3 after 5, id 9 after 7 gives 5, 3, then 9.
    var previousId = 0
    while (true) {
      val next =
        byPrevious[previousId].orEmpty()
          .filter { it.id !in emitted }
          .minByOrNull { it.id } ?: break
      emitted.add(next.id)
      ordered.add(next)
      previousId = next.id
    }
    ordered.addAll(channels.filter { it.id !in emitted }.sortedBy { it.id })
    return ordered
  }
}
