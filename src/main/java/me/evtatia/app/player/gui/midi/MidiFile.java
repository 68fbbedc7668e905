/*
 * Reads and writes standard MIDI files. The stream constructor parses the MThd header, then turns
 * each MTrk chunk into a MidiTrack through readTrack, which decodes delta times with
 * readVariableLength. writeToFile does the reverse, turning each track's absolute ticks back into
 * deltas. The only state is the resolution and the track list, and the list passed in is kept as
 * is, so getTracks and removeTrack work on that same list.
 */
package me.evtatia.app.player.gui.midi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import me.evtatia.app.player.gui.midi.event.Controller;
import me.evtatia.app.player.gui.midi.event.MidiEvent;
import me.evtatia.app.player.gui.midi.event.ProgramChange;
import me.evtatia.app.player.gui.midi.event.meta.Tempo;
import me.evtatia.app.player.gui.midi.event.meta.TimeSignature;
import me.evtatia.app.player.gui.midi.event.meta.TrackName;

/**
 * A standard MIDI file of format 1: its resolution (ticks a quarter note) and tracks. Read back,
 * tempos, controllers, program changes, time signatures and track names become their own event
 * classes again; other events keep their bytes.
 */
public class MidiFile {
    private int mResolution;
    private List<MidiTrack> mTracks;

    public MidiFile(int resolution, List<MidiTrack> tracks) {
        mResolution = resolution;
        mTracks = tracks;
    }

    public MidiFile(InputStream inputStream) throws IOException {
        DataInputStream in = new DataInputStream(inputStream);
        // readChunk first skips any chunk of another type; the skip below then drops header bytes
        // past the six read here, so a length of 8 skips 2.
        int headerLength = readChunk(in, "MThd");
        in.readShort(); // format
        int trackCount = in.readUnsignedShort();
        mResolution = in.readUnsignedShort();
        in.skipBytes(headerLength - 6);
        mTracks = new ArrayList<MidiTrack>();
        // Stops after trackCount MTrk chunks, leaving anything later unread; if the stream holds
        // fewer chunks, readFully throws EOFException.
        while (mTracks.size() < trackCount) {
            byte[] data = new byte[readChunk(in, "MTrk")];
            in.readFully(data);
            // The whole chunk body is buffered first, so readTrack gets its own stream in which
            // available() counts only this chunk's remaining bytes.
            mTracks.add(readTrack(new DataInputStream(new ByteArrayInputStream(data))));
        }
    }

    /** Skips chunks of other types; returns the length of the wanted one. */
    private static int readChunk(DataInputStream in, String type) throws IOException {
        byte[] id = new byte[4];
        while (true) {
            in.readFully(id);
            int length = in.readInt();
            // Decoding as ISO-8859-1 maps each id byte to exactly one char.
            if (new String(id, "ISO-8859-1").equals(type)) {
                return length;
            }
            in.readFully(new byte[length]);
        }
    }

    private static MidiTrack readTrack(DataInputStream in) throws IOException {
        MidiTrack track = new MidiTrack();
        // tick sums the deltas into absolute ticks; status holds the last channel status byte so
        // that running status can reuse it.
        long tick = 0;
        int status = 0;
        while (in.available() > 0) {
            long delta = readVariableLength(in);
            tick += delta;
            int first = in.readUnsignedByte();
            if (first == 0xFF) {
                int type = in.readUnsignedByte();
                byte[] body = new byte[(int) readVariableLength(in)];
                in.readFully(body);
                // An end-of-track event ends the loop even if bytes remain, and it is not stored
                // in the track.
                if (type == 0x2F) {
                    break;
                } else if (type == 0x51 && body.length == 3) {
                    // The three body bytes are big-endian: 07 A1 20 gives 0x07A120 = 500000
                    // microseconds per quarter note.
                    track.insertEvent(new Tempo(tick, delta, (body[0] & 0xFF) << 16 | (body[1] & 0xFF) << 8 | body[2] & 0xFF));
                } else if (type == 0x58 && body.length == 4) {
                    // The denominator byte is a power of two, so 2 becomes 4 and 3 becomes 8; the
                    // other bytes pass through unchanged.
                    track.insertEvent(new TimeSignature(tick, delta, body[0], 1 << body[1], body[2], body[3]));
                } else if (type == 0x03) {
                    track.insertEvent(new TrackName(tick, delta, new String(body, "UTF-8")));
                } else {
                    // Other meta types, and tempo or time-signature bodies of an unexpected
                    // length, keep their raw bytes.
                    track.insertEvent(new MidiEvent(tick, delta, MidiEvent.meta(type, body)));
                }
            } else if (first == 0xF0 || first == 0xF7) {
                byte[] body = new byte[(int) readVariableLength(in)];
                in.readFully(body);
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                raw.write(first);
                MidiEvent.writeVariableLength(raw, body.length);
                raw.write(body);
                track.insertEvent(new MidiEvent(tick, delta, raw.toByteArray()));
            } else {
                // a data byte first means the previous status runs on
                int data1 = first;
                // A set high bit marks a new status byte, followed by the first data byte; for
                // example, 90 3C 64 3E 64 gives two events, both with status 0x90.
                if ((first & 0x80) != 0) {
                    status = first;
                    data1 = in.readUnsignedByte();
                }
                int kind = status & 0xF0;
                int channel = status & 0x0F;
                // Program change and channel pressure carry one data byte; controllers and every
                // other kind read a second one.
                if (kind == 0xC0) {
                    track.insertEvent(new ProgramChange(tick, channel, data1));
                } else if (kind == 0xD0) {
                    track.insertEvent(new MidiEvent(tick, delta, new byte[]{(byte) status, (byte) data1}));
                } else if (kind == 0xB0) {
                    track.insertEvent(new Controller(tick, channel, data1, in.readUnsignedByte()));
                } else {
                    track.insertEvent(new MidiEvent(tick, delta, new byte[]{(byte) status, (byte) data1, (byte) in.readUnsignedByte()}));
                }
            }
        }
        return track;
    }

    /**
     * Each byte adds 7 bits, most significant first, until a byte with the high bit clear: 81 00
     * gives 128, and 83 60 gives 3*128+96 = 480.
     */
    private static long readVariableLength(DataInputStream in) throws IOException {
        long value = 0;
        int b;
        do {
            b = in.readUnsignedByte();
            value = value << 7 | b & 0x7F;
        } while ((b & 0x80) != 0);
        return value;
    }

    public int getResolution() {
        return mResolution;
    }

    public List<MidiTrack> getTracks() {
        return mTracks;
    }

    public void removeTrack(int index) {
        mTracks.remove(index);
    }

    public void writeToFile(File file) throws IOException {
        // Always writes format 1 with a 6-byte header, whatever format was read in.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            out.writeBytes("MThd");
            out.writeInt(6);
            out.writeShort(1);
            out.writeShort(mTracks.size());
            out.writeShort(mResolution);
            for (MidiTrack track : mTracks) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                long tick = 0;
                for (MidiEvent event : track.getEvents()) {
                    // Each delta is the gap from the previous event's absolute tick, starting from
                    // 0, so the events are expected in ascending tick order.
                    MidiEvent.writeVariableLength(data, event.getTick() - tick);
                    tick = event.getTick();
                    byte[] bytes = event.getData();
                    data.write(bytes, 0, bytes.length);
                }
                // Appends an end-of-track event at delta 0, since reading never stores that event.
                data.write(new byte[]{0, (byte) 0xFF, 0x2F, 0}, 0, 4);
                out.writeBytes("MTrk");
                // The chunk length is known only after the track is built in memory, which is why
                // the events are buffered first.
                out.writeInt(data.size());
                data.writeTo(out);
            }
        } finally {
            // Closing in finally releases the file even when a write throws.
            out.close();
        }
    }
}
