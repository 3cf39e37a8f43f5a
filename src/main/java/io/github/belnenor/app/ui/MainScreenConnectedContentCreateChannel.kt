package io.github.belnenor.app.ui

/** Creates a channel under the given parent. */
suspend fun mainScreenConnectedContentCreateChannel(onCreateChannel: suspend (String, Int, String, String) -> Int?, name: String, parentId: Int, password: String, topic: String) {
                            // The returned channel id, possibly null, is discarded here.
                            onCreateChannel(name, parentId, password, topic)
                        }
