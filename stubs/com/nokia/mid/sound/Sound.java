/*
 * Stand-in for the Nokia UI API's tone player, which no package registry serves. It plays
 * nothing: it keeps the tone data and whether it is playing, as the game's calls leave them.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    private byte[] data;
    private int type;
    private boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
        playing = false;
    }

    /**
     * The stub plays nothing and ignores loops. A Nokia Sound plays the tone that many times.
     */
    public void play(int loops) {
        playing = data != null;
    }

    public void stop() {
        playing = false;
    }
}
