package me.evtatia.app.player.gui.midi;

import java.util.ArrayList;
import java.util.List;

import me.evtatia.app.player.gui.midi.event.MidiEvent;

/**
 * One track of a MIDI file: its events in tick order (the end of track is written by MidiFile).
 */
public class MidiTrack {
    private final List<MidiEvent> mEvents = new ArrayList<MidiEvent>();

    /** Adds the event after every event at its tick or before, so events of one tick keep their order. */
    public void insertEvent(MidiEvent event) {
        int i = mEvents.size();
        while (i > 0 && mEvents.get(i - 1).getTick() > event.getTick()) {
            i--;
        }
        mEvents.add(i, event);
    }

    /** A note on at tick and its note off duration ticks later. */
    public void insertNote(int channel, int pitch, int velocity, long tick, long duration) {
        insertEvent(new MidiEvent(tick, 0, new byte[]{(byte) (0x90 | channel & 0x0F), (byte) (pitch & 0x7F), (byte) (velocity & 0x7F)}));
        insertEvent(new MidiEvent(tick + duration, 0, new byte[]{(byte) (0x80 | channel & 0x0F), (byte) (pitch & 0x7F), 0}));
    }

    public List<MidiEvent> getEvents() {
        return mEvents;
    }
}
