// Stand-in for the ts3j library's Microphone: written from what the missing Ts3jSessionClient needs (core.md 4.1);
// a source of already encoded voice frames that the socket polls every 20 ms.
package com.github.manevolent.ts3j.audio;

public interface Microphone {
    /** True while frames should be sent. */
    boolean isReady();

    /** TS3 codec id of the frames (4 = Opus voice, 5 = Opus music). */
    int getCodec();

    /** Next encoded frame, or null when none is ready. */
    byte[] provide();
}
