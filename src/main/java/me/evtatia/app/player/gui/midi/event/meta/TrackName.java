/*
 * Writes a name as meta event 0x03, whose body is the name's UTF-8 bytes; meta adds the 0xFF
 * prefix and the length.
 */
package me.evtatia.app.player.gui.midi.event.meta;

import java.nio.charset.Charset;

import me.evtatia.app.player.gui.midi.event.MidiEvent;

/**
 * Sequence or track name (meta 0x03).
 */
public class TrackName extends MidiEvent {
    static final Charset UTF8 = Charset.forName("UTF-8");
    private String mName;

    public TrackName(long tick, long delta, String name) {
        super(tick, delta, null);
        mName = name == null ? "" : name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public byte[] getData() {
        // The length counts bytes, not characters, so a letter that takes two bytes in UTF-8 adds
        // 2.
        return meta(0x03, mName.getBytes(UTF8));
    }
}
