package me.evtatia.app.player.gui.midi.event.meta;

import me.evtatia.app.player.gui.midi.event.MidiEvent;

/**
 * Time signature (meta 0x58): numerator, denominator (4 for a quarter), MIDI clocks a
 * metronome click and 32nd notes a quarter.
 */
public class TimeSignature extends MidiEvent {
    private int mNumerator;
    private int mDenominator;
    private int mMeter;
    private int mDivision;

    public TimeSignature(long tick, long delta, int numerator, int denominator, int meter, int division) {
        super(tick, delta, null);
        mNumerator = numerator;
        mDenominator = denominator;
        mMeter = meter;
        mDivision = division;
    }

    @Override
    public byte[] getData() {
        int power = 31 - Integer.numberOfLeadingZeros(Math.max(mDenominator, 1));
        return meta(0x58, new byte[]{(byte) mNumerator, (byte) power, (byte) mMeter, (byte) mDivision});
    }
}
