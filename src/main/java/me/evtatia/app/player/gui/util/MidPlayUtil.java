/*
 * Converts a rendered score into a MIDI file, writes edited copies of it and plays them with
 * MediaPlayer. The constructor turns each TrackRender into a MidiTrack, converting beat times from
 * seconds to ticks. It writes the result to orgui.mid and copies it unchanged to curgui.mid.
 * muteTracks, singleTrack, changeSpeed and setVolumes all funnel into modifyFile, which rebuilds
 * curgui.mid from the untouched original. playMidi and the other playback methods act on that
 * output file. One shared instance is kept through getInstance until release clears it.
 */
package me.evtatia.app.player.gui.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.evtatia.app.player.gui.midi.MidiFile;
import me.evtatia.app.player.gui.midi.MidiTrack;
import me.evtatia.app.player.gui.midi.event.Controller;
import me.evtatia.app.player.gui.midi.event.MidiEvent;
import me.evtatia.app.player.gui.midi.event.ProgramChange;
import me.evtatia.app.player.gui.midi.event.meta.Tempo;
import me.evtatia.app.player.gui.midi.event.meta.TimeSignature;
import me.evtatia.app.player.gui.midi.event.meta.TrackName;
import me.evtatia.app.player.parse.render.BeatRender;
import me.evtatia.app.player.parse.render.MusicScoreRender;
import me.evtatia.app.player.parse.render.TrackRender;

public class MidPlayUtil {
    /**
     * inputFile gets this name and holds the unedited score; outputFile gets currentName and holds
     * the edited copy that playback reads.
     */
    public static String orgFileName = "orgui.mid";
    public static String currentName = "curgui.mid";
    /**
     * Set on the first getInstance call that has arguments, and cleared by tryRelease.
     */
    static MidPlayUtil instance = null;
    private Context context;
    private MediaPlayer mediaPlayer;
    private MidiFile midiFile;
    /**
     * The unedited score that modifyFile starts from; it is null while the background reload
     * started by modifyFile is still reading inputFile.
     */
    private MidiFile origMidiFile;
    MidiFile midiFile1;
    MidiFile midiFile2;
    private FileInputStream fileInputStream;
    /**
     * The last modifyFile's reload of origMidiFile, which the next modifyFile waits for.
     */
    private Thread reloadThread;
    boolean rel = false;// true时使用应用内部目录
    /**
     * These time-signature and tempo trackers are fields, so their values carry over from one
     * track to the next inside the constructor's loop.
     */
    private int lastNumerator=0;
    private int lastDenominator=0;
    private int lastTempo;
    private int lastSignatureBeat = 0;
    /**
     * Number of tracks built by the constructor; muteTracks and singleTrack check their indices
     * against it.
     */
    int trackCount = 0;

    private boolean changeSpeedByTempo = false;

    public File directory;
    private File inputFile;
    private File outputFile;

    /**
     * A seek requested while not playing, in milliseconds, applied by startPlay; -1 means none is
     * pending.
     */
    private int seekPosition = -1;
    /**
     * rel is forced true just below, so files always go to an "audio" folder under the app's
     * internal files directory. Both output files are deleted first, so a failed write leaves no
     * stale score behind.
     */
    public MidPlayUtil(Context context, MusicScoreRender musicScoreRender, double playOffset) {
        this.context = context;
        rel = true;
        if (rel) {
            directory = new File(context.getFilesDir().getPath() + File.separator + "audio");
        } else {
            directory = new File(Environment.getExternalStorageDirectory(), "1100");
        }

        if (!directory.exists()) {
            directory.mkdirs();
        }
        inputFile = new File(directory, orgFileName);
        if (inputFile.exists()) {
            inputFile.delete();
        }
        outputFile = new File(directory, currentName);
        if (outputFile.exists()) {
            outputFile.delete();
        }
        ArrayList<MidiTrack> tracks = new ArrayList<MidiTrack>();
        if (musicScoreRender == null || musicScoreRender.trackRenderArr == null) {

        } else {
            // The time signature for every beat is read from track 0's measure at that beat's
            // measure index, so all tracks share the first track's meter.
            for (int i = 0; i < musicScoreRender.trackRenderArr.length; i++) {
                MidiTrack noteTrack = new MidiTrack();
                List<TimeSignature> changeList = new ArrayList<TimeSignature>();

                TrackRender trackRender = musicScoreRender.trackRenderArr[i];
                // The last track is named "tempo" and gets program AGOGO (0x71) instead of the score's
                // instrument.
                TrackName name = new TrackName(0,0,
                        i < musicScoreRender.trackRenderArr.length-1 ? trackRender.name: "tempo");
                ProgramChange change = new ProgramChange(0,i, i < musicScoreRender.trackRenderArr.length-1 ? trackRender.instrument:GeneralMidiConstants.AGOGO);
                // Controller 7 is the MIDI channel-volume controller; modifyFile later finds this
                // event to change the track's volume.
                Controller volumeController = new Controller(0,i, 7, trackRender.volume);

                noteTrack.insertEvent(name);
                noteTrack.insertEvent(change);
                noteTrack.insertEvent(volumeController);

                for (int j = 0; j < trackRender.beatRenderArr.length; j++) {
                    BeatRender beatRender = trackRender.beatRenderArr[j];
                    // A TimeSignature is emitted on the first beat and whenever the meter differs
                    // from the previous one. A Tempo is written only at the first beat, or while
                    // lastTempo is still zero, using the tempo of that beat's measure.
                    if (j == 0 || (musicScoreRender.trackRenderArr[0].measureRenderArr[beatRender.measureRenderIndex].numerator != lastNumerator ||
                            musicScoreRender.trackRenderArr[0].measureRenderArr[beatRender.measureRenderIndex].denominator != lastDenominator)) {

                        lastNumerator = musicScoreRender.trackRenderArr[0].measureRenderArr[beatRender.measureRenderIndex].numerator;
                        lastDenominator = musicScoreRender.trackRenderArr[0].measureRenderArr[beatRender.measureRenderIndex].denominator;
                        if (j==0 || lastTempo == 0) {
                            lastTempo = musicScoreRender.trackRenderArr[0].measureRenderArr[beatRender.measureRenderIndex].tempo;
                            Tempo tempo = new Tempo();
                            tempo.setTick(convertTick(lastTempo, trackRender.beatTimeOffsetArr[j]));
                            tempo.setBpm(lastTempo);
                            noteTrack.insertEvent(tempo);
                        }


                        TimeSignature timeSignature =new TimeSignature(
                                convertTick(lastTempo,trackRender.beatTimeOffsetArr[j]),0,lastNumerator,lastDenominator,24,8);

                        // Closes the previous signature by setting its delta to 480 ticks per beat
                        // it covered. For example, a signature at beat 0 followed by a change at
                        // beat 8 gets (8 - 0) * 480 = 3840.
                        if (j-lastSignatureBeat != 0) {
                            if (changeList != null) {
                                if (changeList.size()>0) {
                                    TimeSignature previousSignature = changeList.get(changeList.size()-1);
                                    previousSignature.setDelta((j-lastSignatureBeat)*480);
                                }
                            }
                            lastSignatureBeat = j;
                        }

                        changeList.add(timeSignature);
                    }

                    if (musicScoreRender.trackRenderArr[0].measureRenderArr[beatRender.measureRenderIndex].tempo != lastTempo) {
                    }

                    // The last track acts as a click track. It plays note 66 when the beat's first
                    // pitch is above 90 and note 71 otherwise, at the beat's dynamic or 127 when
                    // that is not positive. For example, pitch 95 gives 66 and pitch 60 gives 71.
                    if (i == musicScoreRender.trackRenderArr.length - 1) {
                        noteTrack.insertNote(i, beatRender.pitchArr[0]>90 ? 66 : 71, beatRender.dynamicArr[0] > 0 ? beatRender.dynamicArr[0]: 127,
                                convertTick(lastTempo, trackRender.beatTimeOffsetArr[j]+playOffset),
                                convertTick(lastTempo, trackRender.beatTimeArr[j]));
                    } else if (!beatRender.isEmpty){
                        for (int k = 0; k< beatRender.noteRenderArr.length; k++) {
                            // With a positive playOffset, the first beat also inserts a silent
                            // note (pitch 0, velocity 0) from tick 0 that lasts the offset. This
                            // happens once per note of that beat. Every real note is shifted by
                            // the same offset.
                            if (j == 0 && playOffset > 0.) {
                                noteTrack.insertNote(i, 0, 0,
                                        convertTick(lastTempo, 0.),
                                        convertTick(lastTempo, playOffset));
                            }
                            noteTrack.insertNote(i, beatRender.pitchArr[k], beatRender.dynamicArr[k] > 0 ? beatRender.dynamicArr[k] :120,
                                    convertTick(lastTempo, trackRender.beatTimeOffsetArr[j]+playOffset),
                                    convertTick(lastTempo, trackRender.beatTimeArr[j]));
                        }

                    } else {//休止符
                        // Rests become velocity-0 notes so the track still advances by the beat's
                        // length.
                        noteTrack.insertNote(i,0,0, convertTick(lastTempo, trackRender.beatTimeOffsetArr[j]+playOffset),
                                convertTick(lastTempo, trackRender.beatTimeArr[j]));
                    }

                }

                // Closes the last open signature so it runs to the end of the track's beats.
                if (trackRender.beatRenderArr.length-lastSignatureBeat != 0) {
                    if (changeList != null) {
                        if (changeList.size()>0) {
                            TimeSignature previousSignature = changeList.get(changeList.size()-1);
                            previousSignature.setDelta((trackRender.beatRenderArr.length-lastSignatureBeat)*480);
                        }
                    }
                }

                for (TimeSignature ts:changeList) {
                    noteTrack.insertEvent(ts);
                }

                tracks.add(noteTrack);
            }
        }

        // Resolution 480 matches convertTick, which counts 480 ticks per beat of the bpm.
        origMidiFile = new MidiFile(480, tracks);
        trackCount = tracks.size();

        try {
            origMidiFile.writeToFile(inputFile);

            // The fresh original is copied byte for byte to the output file, so playMidi can play
            // the full score before any edit is made.
            fileInputStream = new FileInputStream(inputFile);
            FileOutputStream fileOutputStream = new FileOutputStream(outputFile);

            FileChannel inChannel = fileInputStream.getChannel();
            FileChannel outChannel = fileOutputStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);

            fileInputStream.close();
            fileOutputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
            Log.d("midi file Err->",e.toString());
        }

    }

    /**
     * Later calls return the existing instance and ignore their arguments until release clears it.
     */
    public static MidPlayUtil getInstance(Context context, MusicScoreRender musicScoreRender, double playOffset) {
        if (instance == null) {
            instance = new MidPlayUtil(context, musicScoreRender, playOffset);
        }
        return instance;
    }

    public static MidPlayUtil getInstance() {
        return instance;
    }

    // 秒数换算为tick数
    private long convertTick(double bpm, double time) {
        // At 120 bpm, one tick lasts 60000000 / 120 / 480 ≈ 1041.67 µs, so 0.5 s becomes 500000 /
        // 1041.67 = 480 ticks, which is exactly one beat.
        double microsPerTick = 60000000. / bpm / 480.0;	// 微秒/tick
        double ticks = time*1000.*1000. / microsPerTick;		// tick数
        return Math.round(ticks);
    }

    // 静音多个音轨
    public void muteTracks(List<Integer> tracks) {
        // Each listed index is marked true, and modifyFile removes the marked tracks. A null,
        // empty or overlong list writes nothing; it only points midiFile at the original if
        // midiFile is null.
        if (tracks != null && tracks.size()>0 && tracks.size() <= trackCount) {
            SparseBooleanArray selected = new SparseBooleanArray();
            for (int i = 0; i<trackCount; i++) {
                selected.put(i,false);
            }
            for (Integer trackIndex : tracks) {
                selected.put(trackIndex,true);
            }
            modifyFile(selected,-1,null);
        } else {
            if (midiFile == null) {
                midiFile = origMidiFile;
            }
        }



    }

    // 只听单轨
    public void singleTrack(int i) {
        if (i>=0 && i<trackCount) {
            SparseBooleanArray selected = new SparseBooleanArray();
            // Every track but i is marked, so modifyFile drops them and keeps track i alone.
            for (int j = 0; j < trackCount; j++) {
                selected.put(j, j != i);
            }
            modifyFile(selected,-1,null);
        } else {
            if (midiFile == null) {
                midiFile = origMidiFile;
            }
        }
    }

    // 修改速度
    public void changeSpeed(float fspeed) {
        // 合理的速度？
        if (fspeed>0.0f && fspeed<8.1) {
            // The speed is a factor on the original tempo, so 1.5 turns 100 bpm into 150. Only
            // factors above 0 and below 8.1 are accepted.
            modifyFile(null,fspeed,null);
        }
    }

    // 修改多个音轨的音量
    public void setVolumes(SparseIntArray volumes) {
        if (volumes != null) {
            // Keys are track indices and values are channel volumes; indices missing from the
            // array are set to 0 by modifyFile.
            modifyFile(null,-1,volumes);
        }
    }

    // 删除音轨，修改速度，修改音量，将相关内容写入输出的文件
    public synchronized void modifyFile(final SparseBooleanArray selected, final double fspeed, final SparseIntArray volumes) {
        // Each edit starts from the unmodified original and changes it in place, so removal, speed
        // and volume are not cumulative across calls. A fresh copy is reread from inputFile on a
        // background thread for the next call, and origMidiFile stays null until that read
        // finishes, so an edit first waits for the last one's reload.
        try {
            if (reloadThread != null) {
                reloadThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        midiFile = origMidiFile;
        // 后台重新加载原始文件
        origMidiFile = null;
        reloadThread = new Thread()

        {
            public void run() {

                super.run();
                try {
                    fileInputStream = new FileInputStream(inputFile);

                    origMidiFile =  new MidiFile(fileInputStream);
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        };
        reloadThread.start();

        // 删除音轨
        try {
            if (selected != null) {// 不处理就可以导出完整的midi文件
                // Tracks are removed from the highest index down, so each removal leaves the
                // indices still to be checked unchanged. Indices not present in selected read as
                // false and are kept.
                for (int i = midiFile.getTracks().size(); i >0;i--) {
                    if (selected.get(i-1)) {
                        midiFile.removeTrack(i-1);
                    }
                }
            }
            // The written file's count stays local. The field keeps the original's count for the
            // range checks in muteTracks and singleTrack, since each edit starts from the original.
            int trackCount = midiFile.getTracks().size();
            // 统一处理其他内容
            if (fspeed>0. || volumes != null) {
                // 修改节拍事件和音量事件
                for (int i = 0; i < trackCount; i++) {
                    // The flags let the scan stop as soon as everything requested for this track
                    // has been changed. With speed only, it stops at the first Tempo; with volume
                    // only, at the first volume controller; with both, once one of each has been
                    // seen.
                    boolean tempoChanged = false;boolean volumeChanged = false;
                    MidiTrack track = midiFile.getTracks().get(i);
                    Iterator<MidiEvent> it = track.getEvents().iterator();
                    while (it.hasNext()) {
                        MidiEvent event = it.next();
                        if (fspeed > 0.&& event instanceof Tempo) {
                            Tempo tempoEvent = (Tempo) event;
                            /* 修改节拍事件(0x51)改变速度 */
                            tempoEvent.setBpm((float) (tempoEvent.getBpm() * fspeed));
                            tempoChanged = true;
                            if (volumes !=null && !volumeChanged)
                                continue;
                            else
                                break;
                        } else if (volumes !=null && event instanceof Controller){
                            // volumes is keyed by the index after removals, so with track 0 muted
                            // the caller's key 0 applies to what was track 1.
                            if (((Controller) event).getControllerType() == 7) {
                                ((Controller) event).setValue(volumes.get(i));
                                volumeChanged = true;
                                if (fspeed > 0. && !tempoChanged)// 没有修改速度的话，不必遍历所有事件就可以结束了
                                    continue;
                                else
                                    break;
                            }
                        }
                    }
                }

            }
            if (outputFile == null) {
                outputFile = new File(directory, currentName);
            }
            if (outputFile.exists()) {
                outputFile.delete();
            }

            midiFile.writeToFile(outputFile);
            // Cleared so the edited copy is not reused; the next call starts from the reloaded
            // original.
            midiFile = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * While playing, the seek is applied at once, and a negative position just pauses and resumes.
     * Otherwise the position is saved for startPlay; playMidi does not read it.
     */
    public void seekPosition(int seekPosition) {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                if (seekPosition >= 0)
                    mediaPlayer.seekTo(seekPosition);
                mediaPlayer.start();
                this.seekPosition = -1;
            } else {
                this.seekPosition = seekPosition;
            }
        }
    }

    /**
     * Each call releases any previous player and builds a new one, so playback always reflects the
     * latest output file. prepare() runs synchronously before the optional seek. A start position
     * of 0 or less plays from the beginning.
     */
    public void playMidi(int startPosition) {
        if (outputFile != null && outputFile.exists()) {
            try {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                mediaPlayer = new MediaPlayer();
                mediaPlayer.reset();
                mediaPlayer.setDataSource(context, Uri.parse(outputFile.getAbsolutePath()));
                mediaPlayer.prepare();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        Log.e("MidPlayUtil", "MediaPlayer Prepared");
                    }
                });
                if (startPosition > 0) {
                    mediaPlayer.seekTo(startPosition);
                }
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void stopPlay() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void pausePlay() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    public void startPlay() {
        if (mediaPlayer != null) {
            if (!mediaPlayer.isPlaying()) {
                try {
                    mediaPlayer.prepare();
                } catch (IOException | IllegalStateException e) {
                    e.printStackTrace();
                }
                mediaPlayer.start();

                // A paused or ended player is already prepared, so prepare() throws and is skipped.
                // The pending position starts at -1 and is cleared once used, so a resume with no
                // seek goes on from where it paused.
                if (seekPosition >= 0) {
                    mediaPlayer.pause();
                    mediaPlayer.seekTo(seekPosition);
                    seekPosition = -1;
                }
                mediaPlayer.start();
            }
        }
    }

    /**
     * Only the singleton and file references are dropped; the next getInstance with arguments
     * builds a new instance from a new score.
     */
    public static void release() {
        if (instance != null) {
            instance.tryRelease();
        }
    }

    private void tryRelease() {
        try {
            instance = null;
            midiFile = null;
            origMidiFile = null;
            inputFile = null;
            outputFile = null;
            if (fileInputStream != null) {
                fileInputStream.close();
            }
            fileInputStream = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getInstrument(int num) {
        String name = "";
        // Reads each public field of GeneralMidiConstants as an int and returns the name of a
        // field whose value equals num. If several fields match, the last one visited wins, and
        // getFields has no fixed order. If none match, an empty string is returned.
        for (Field field : GeneralMidiConstants.class.getFields()) {
            try {
                if (num == field.getInt(field.getName())) {
                    name = field.getName();
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return name;
    }

    void toastTips(String tips) {
        // Null or empty text shows no toast.
        if (!TextUtils.isEmpty(tips)) {
            Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isPlaying() {
        // Returns true when no player has been created yet.
        if (mediaPlayer == null) {
            return true;
        }
        return mediaPlayer.isPlaying();
    }
}
