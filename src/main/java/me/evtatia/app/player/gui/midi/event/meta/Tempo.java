package me.evtatia.app.player.gui.midi.event.meta;

import me.evtatia.app.player.gui.midi.event.MidiEvent;

/**
 * Set tempo (meta 0x51): microseconds a quarter note, set and read as quarter notes a minute.
 */
public class Tempo extends MidiEvent {
    private float mBpm = 120;

    public Tempo() {
        super(0, 0, null);
    }

    public Tempo(long tick, long delta, int microsecondsPerQuarter) {
        super(tick, delta, null);
        mBpm = 60000000f / microsecondsPerQuarter;
    }

    public float getBpm() {
        return mBpm;
    }

    public void setBpm(float bpm) {
        mBpm = bpm;
    }

    @Override
    public byte[] getData() {
        int mpqn = Math.round(60000000f / mBpm);
        return meta(0x51, new byte[]{(byte) (mpqn >> 16), (byte) (mpqn >> 8), (byte) mpqn});
    }
}
