package me.evtatia.app.player.gui.midi.event;

import java.io.ByteArrayOutputStream;

/**
 * One event of a MIDI track at its absolute tick. Its bytes after the delta time are kept as the
 * file holds them; the subclasses make them from their values. The delta the file writes is
 * always counted from the ticks of the track's events.
 */
public class MidiEvent {
    protected long mTick;
    protected long mDelta;
    private byte[] mData;

    public MidiEvent(long tick, long delta, byte[] data) {
        mTick = tick;
        mDelta = delta;
        mData = data;
    }

    public long getTick() {
        return mTick;
    }

    public void setTick(long tick) {
        mTick = tick;
    }

    public long getDelta() {
        return mDelta;
    }

    public void setDelta(long delta) {
        mDelta = delta;
    }

    /** The event's bytes after its delta time: status byte, then data. */
    public byte[] getData() {
        return mData;
    }

    /** A meta event: 0xFF, its type, the body's length, the body. */
    public static byte[] meta(int type, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        out.write(type);
        writeVariableLength(out, body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /** Writes a number as MIDI's variable-length quantity: 7 bits a byte, high bit = more. */
    public static void writeVariableLength(ByteArrayOutputStream out, long value) {
        for (int shift = (63 - Long.numberOfLeadingZeros(value | 1)) / 7 * 7; shift > 0; shift -= 7) {
            out.write((int) (value >> shift) & 0x7F | 0x80);
        }
        out.write((int) value & 0x7F);
    }
}
