/*
 * Holds one mute flag; volatile so a change made through one video is seen by the others on any
 * thread.
 */
package com.tapsdk.tapad.internal.feedad.volume;

/**
 * The one mute state of the feed videos: 0 muted, 1 open.
 */
public class VolumeController {
    private volatile int volumeState = 0;

    public int getVolumeState() {
        return volumeState;
    }

    public void setVolumeOpen(boolean open) {
        volumeState = open ? 1 : 0;
    }
}
