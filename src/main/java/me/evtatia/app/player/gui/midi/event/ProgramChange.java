/*
 * Makes a two-byte program change on demand from the stored channel and program, with no third
 * data byte.
 */
package me.evtatia.app.player.gui.midi.event;

/**
 * A program change (0xC0): the instrument a channel plays.
 */
public class ProgramChange extends MidiEvent {
    private int mChannel;
    private int mProgram;

    public ProgramChange(long tick, int channel, int program) {
        super(tick, 0, null);
        mChannel = channel;
        mProgram = program;
    }

    public int getProgram() {
        return mProgram;
    }

    @Override
    public byte[] getData() {
        // The program is masked to 7 bits, so 130 is written as 2.
        return new byte[]{(byte) (0xC0 | mChannel & 0x0F), (byte) (mProgram & 0x7F)};
    }
}
