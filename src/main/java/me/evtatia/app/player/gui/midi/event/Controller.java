/*
 * Builds a channel control-change event from its stored channel, controller number and value,
 * making the three bytes each time getData is called, so a setValue made before writing changes
 * the output.
 */
package me.evtatia.app.player.gui.midi.event;

/**
 * A control change (0xB0): controller type and value on a channel.
 */
public class Controller extends MidiEvent {
    private int mChannel;
    private int mControllerType;
    private int mValue;

    public Controller(long tick, int channel, int controllerType, int value) {
        super(tick, 0, null);
        mChannel = channel;
        mControllerType = controllerType;
        mValue = value;
    }

    public int getControllerType() {
        return mControllerType;
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        mValue = value;
    }

    @Override
    public byte[] getData() {
        // Channel is masked to 4 bits and the other two to 7, so channel 17 is written as status
        // 0xB1.
        return new byte[]{(byte) (0xB0 | mChannel & 0x0F), (byte) (mControllerType & 0x7F), (byte) (mValue & 0x7F)};
    }
}
