/*
 * Shows a guitar score file as scrolling tablature and plays it through a MIDI player kept in step
 * with the view. The file path comes from the launching intent. The file is reused from the cache
 * or downloaded into it, then parsed on a worker thread. ControllHandler brings the result back to
 * the UI thread, fills the track list, rebuilds the MIDI data on another worker thread and
 * initialises the view; the rebuild's completion message then starts the countdown or playback if
 * one was requested. The guitar* fields hold speed, track, repeat range, mute state and position
 * so that doInit can re-apply them when the orientation switches between the multi-row and
 * single-row views.
 */
package com.calmetro.bangtabs.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calmetro.bangtabs.BaseActivity;
import com.calmetro.bangtabs.R;
import com.calmetro.bangtabs.adapter.PopListAdapter;
import com.calmetro.bangtabs.tools.SettingsDataUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.text.DecimalFormat;

import me.evtatia.app.player.EvtaTia;
import me.evtatia.app.player.decorate.BeatShape;
import me.evtatia.app.player.decorate.EvtaTiaSaveInfor;
import me.evtatia.app.player.decorate.UnitShapeMananger;
import me.evtatia.app.player.decorate.multipleRows.ProRecycleView;
import me.evtatia.app.player.decorate.playerControl.EvtaTiaPlayerController;
import me.evtatia.app.player.decorate.playerControl.OnItemSelecteListener;
import me.evtatia.app.player.decorate.playerControl.OnPlayEndedListener;
import me.evtatia.app.player.decorate.playerControl.OnPlayPauseListener;
import me.evtatia.app.player.decorate.playerControl.OnPlayRepeatListener;
import me.evtatia.app.player.gui.util.MidPlayUtil;
import me.evtatia.app.player.parse.Song;
import me.evtatia.app.player.uitls.FileUtils;
import me.evtatia.app.player.uitls.ScreenMeasureHelper;

public class SixLineActivity extends BaseActivity implements View.OnClickListener, OnPlayEndedListener, OnItemSelecteListener<BeatShape>, OnPlayRepeatListener, OnPlayPauseListener, PopListAdapter.OnSelectedChanged, CompoundButton.OnCheckedChangeListener, EvtaTiaPlayerController, SeekBar.OnSeekBarChangeListener {
    /**
     * Message codes sent to ControllHandler: one when parsing finishes, the other when a MIDI
     * rebuild finishes.
     */
    private static final int TAG_BGT_PARSERED = 1001;
    private static final int TAG_BGT_MODIFYED = 1002;
    /**
     * Created while the activity is constructed, so it is bound to the main looper; worker threads
     * post their results through it to reach the UI thread.
     */
    private ControllHandler handler = new ControllHandler();
    /**
     * Always refers to one of the two views below: the single-row view in landscape, the multi-row
     * view in portrait. Every playback call goes through it.
     */
    private ProRecycleView mSixLineView;
    private ProRecycleView mSixLineViewMult;
    private ProRecycleView mSixLineViewSingle;
    /**
     * Set by the parsing thread and read on the UI thread once TAG_BGT_PARSERED arrives.
     */
    private Song song;
    private boolean isDestroyed;
    private PopupWindow popupWindowPlaySpeed;
    private PopupWindow popupWindowSettings;
    private PopupWindow popupWindowTracks;
    private Button sixLineSelectorBtn;
    private Button gameSelectorBtn;
    private Button tunerSelectorBtn;
    private CheckBox orientationCB;


    private ListView tracksContainer;
    private SeekBar speedSeekBar;
    private TextView speedValueText;
    private CheckBox checkSettingsChordName;
    private CheckBox checkSettingsMetronome;
    private CheckBox checkSettingsTimeBackCount;
    private CheckBox checkSettingsPracticeMode;
    private CheckBox checkSettingsAutoRecord;
    private CheckBox checkSettingsNumberedNotation;
    private CheckBox bottomCheckReset;
    private CheckBox bottomCheckPlayBtn;
    private CheckBox bottomCheckRepeat;
    private CheckBox bottomCheckSpeed;
    private CheckBox bottomCheckTracks;
    private CheckBox bottomCheckSettings;
    private ViewGroup selectorsContainer;
    private PopListAdapter popAdapter;
    private CheckBox bottomCheckSelector;
    private String proFilePath;
    private ProgressDialog mProgressDialog;
    private boolean initedFlag;
    /**
     * Request to resume playback once MIDI data is ready or the view is rebuilt. doPlay clears it
     * when it actually starts playing.
     */
    private boolean guitarNeedPlay;
    /**
     * Pending speed while the user drags the seek bar; it is copied into guitarSpeed only when the
     * drag ends.
     */
    private float touchingSpeed = 1.0f;
    private boolean guitarSpeedChanged;
    /**
     * Playback speed factor. The seek bar maps it onto 0.2 to 1.5.
     */
    private float guitarSpeed = 1.0f;
    private boolean guitarNeedCount;
    private boolean guitarIsMute;
    /**
     * False while a rebuild runs and until the first rebuild ends. While it is false, doPlay only
     * records a wish to play.
     */
    private boolean midiFileCreated;
    /**
     * True from modifyMidiFile() until its TAG_BGT_MODIFYED message is handled.
     */
    private boolean midiFileBuilding;
    /**
     * Track selection from the track popup. guitarLastSelected is the selection the current MIDI
     * data was built with, and needCreateMidiFile compares the two.
     */
    private SparseBooleanArray guitarSelected;
    private SparseBooleanArray guitarLastSelected;
    private MidPlayUtil midiPlayer;
    /**
     * Per-track volumes handed to the MIDI rebuild. modifyMidiFile refills it for every track
     * before each rebuild.
     */
    private SparseIntArray guitarTrackVolumes = new SparseIntArray();
    private int activityResultCode = 0;
    private ImageView countingImage;
    /**
     * Countdown images, shown in this order, one per repeat of the alpha animation.
     */
    private final int[] resImages = new int[]{R.drawable.count_time_back3, R.drawable.count_time_back2, R.drawable.count_time_back1};
    private ObjectAnimator countAnim;
    /**
     * Repeat range as measure indices. It is kept here so doInit can restore it on the newly
     * chosen view after a rotation.
     */
    private int guitarRepeatStartIndex;
    private int guitarRepeatEndIndex;
    private boolean guitarIsRepeatOpen;
    private int guitarTrackIndex;
    /**
     * Position saved before a rotation and passed to searchPlayBeatIndexByTime in doInit. It stays
     * 0 until the first rotation.
     */
    private double guitarPlayingTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset here because isDestroyed() is overridden to return this flag, and the handler and
        // download code check it.
        isDestroyed = false;
        // A null or empty extra makes getProFile do nothing, so the view is never initialised.
        proFilePath = getIntent().getStringExtra("pro_file_path");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        final Window win = getWindow();
        int flags = LayoutParams.FLAG_KEEP_SCREEN_ON;
        win.setFlags(flags, flags);
        setContentView(R.layout.activity_six_line);
        initedFlag = false;
        initView();
        // On a fresh start song is null, so loading begins with the download-or-parse path. The
        // else branch reuses an already parsed song and only re-initialises the view.
        if (song == null) {
            getProFile(proFilePath);
        } else {
            loadTracksToPopwindow();
            doInit(song, guitarTrackIndex, guitarTrackIndex);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the selector overlay is visible, Back only hides it and the activity stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && selectorsContainer.getVisibility() == View.VISIBLE) {
            selectorsContainer.setVisibility(View.GONE);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        release();
        isDestroyed = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Before the first doInit there is no player state to save. Afterwards the playing state
        // and position are recorded, and the old view is hidden, stopped and released before the
        // view for the new orientation is chosen.
        if (initedFlag) {
            guitarNeedPlay = isPlaying();
            // The view's playing time is multiplied by the current speed before it is stored.
            // doInit later passes this value to searchPlayBeatIndexByTime on the new view.
            guitarPlayingTime = getPlayingTime() * guitarSpeed;
            mSixLineView.setVisibility(View.GONE);
            midiPlayer.stopPlay();
            mSixLineView.release();
        }
        mSixLineView = Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation ? mSixLineViewSingle : mSixLineViewMult;

        // The chord-name option is usable only in portrait, matching the listener in initView,
        // which reports the chord-name setting only for the multi-row view.
        checkSettingsChordName.setEnabled(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
        doInit(song, guitarTrackIndex, guitarTrackIndex);
    }

    @Override
    public void finish() {
        // Disabling the back button keeps a second tap from calling finish again while the
        // activity closes.
        backBtn.setEnabled(false);
        setResult(activityResultCode);
        super.finish();
    }

    /**
     * Decides whether the MIDI data must be rebuilt. A speed change always forces a rebuild.
     * Otherwise it compares the current selection with the one last built: both null means no
     * rebuild, and only one null means a rebuild.
     */
    private boolean needCreateMidiFile() {
        if (guitarSpeedChanged) return true;
        if (guitarLastSelected == null) {
            if (guitarSelected == null) {
                return false;
            }
            return true;
        } else {
            if (guitarSelected == null) return true;
            // Values are compared under keys 0 to size-1, in order. For example, if the old
            // selection maps 0 to true and 1 to false and the new one maps 1 to true, the first
            // mismatch returns true.
            if (guitarLastSelected.size() != guitarSelected.size()) return true;
            for (int i = 0; i < guitarLastSelected.size(); i++) {
                if (guitarLastSelected.get(i) != guitarSelected.get(i)) return true;
            }
        }

        return false;
    }

    /**
     * Marks a build as running and shows the progress dialog, then builds on a new thread. The
     * handler's TAG_BGT_MODIFYED branch clears the flag, hides the dialog and resumes the
     * countdown or playback.
     */
    private synchronized void modifyMidiFile() {
        midiFileBuilding = true;
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                // If the song or its score render is missing, the thread does nothing and posts no
                // message.
                if (song != null && song.getMusicScoreRender() != null) {
                    midiPlayer = MidPlayUtil.getInstance(getApplicationContext(), song.getMusicScoreRender(), 0.0);
                    guitarTrackVolumes.clear();
                    // Every track index from 0 to trackRenderArr.length - 1 gets the same volume,
                    // 0x7F, before the rebuild.
                    for (int i = 0; i < song.getMusicScoreRender().trackRenderArr.length; i++) {
                        guitarTrackVolumes.put(i, 0x7F);
                    }
                    // midiFileCreated stays false while modifyFile runs and is set true only after
                    // the selection and speed used have been recorded, so doPlay does not start
                    // MIDI on half-built data.
                    midiFileCreated = false;
                    midiPlayer.modifyFile(guitarSelected, guitarSpeed, guitarTrackVolumes);
                    guitarLastSelected = guitarSelected;
                    guitarSpeedChanged = false;
                    midiFileCreated = true;
                    handler.obtainMessage(TAG_BGT_MODIFYED).sendToTarget();
                }
            }
        }).start();
    }

    /**
     * Parses off the main thread, stores the song in EvtaTiaSaveInfor, then hands control back
     * through the handler.
     */
    private void parser(final String filePath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                song = EvtaTia.parse(EvtaTia.TYPE_GP5, filePath);
                EvtaTiaSaveInfor.getInstance().setSong(song);
                handler.obtainMessage(TAG_BGT_PARSERED).sendToTarget();
            }
        }).start();
    }

    private void getProFile(String proUrl) {
        // The cache file name comes from the URL, so a second open of the same URL parses the
        // cached copy and skips the download.
        if (!TextUtils.isEmpty(proUrl)) {
            String fileName = FileUtils.GuessFileNameFromPath(proUrl);
            String cacheDirPath = FileUtils.getCacheDirPath(getApplicationContext(), FileUtils.PRO_CACHE);
            String filePath = cacheDirPath + File.separator + fileName;
            if (FileUtils.IsFileExist(filePath)) {
                parser(filePath);
            } else {
                if (!isDestroyed()) {
                    mProgressDialog.show();
                }
                AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
                // The library writes the response straight into the cache path. Its callbacks
                // arrive on the thread that started the request, which here is the UI thread.
                asyncHttpClient.get(proUrl, null, new FileAsyncHttpResponseHandler(new File(filePath)) {

                    @Override
                    public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
                        mProgressDialog.dismiss();
                        // Removes the partially written cache file, so the next attempt downloads
                        // again instead of parsing a broken copy.
                        deleteTargetFile();
                        Toast.makeText(getApplicationContext(), R.string.download_fail, Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onSuccess(int i, Header[] headers, File file) {
                        // The progress dialog stays visible here; it is dismissed only when a
                        // later MIDI rebuild posts TAG_BGT_MODIFYED.
                        parser(file.getPath());
                    }


                });
            }
        }
    }

    /**
     * Attaches this activity to, or detaches it from, every bottom and settings toggle and the
     * speed seek bar. doInit detaches them first so that its own setChecked and setProgress calls,
     * such as restoring the repeat toggle, do not run onCheckedChanged and pause or reopen repeat
     * mode.
     */
    private void listensAddOrClear(boolean addOrClear) {
        checkSettingsChordName.setOnCheckedChangeListener(addOrClear ? this : null);
        checkSettingsMetronome.setOnCheckedChangeListener(addOrClear ? this : null);
        checkSettingsTimeBackCount.setOnCheckedChangeListener(addOrClear ? this : null);
        checkSettingsPracticeMode.setOnCheckedChangeListener(addOrClear ? this : null);
        checkSettingsAutoRecord.setOnCheckedChangeListener(addOrClear ? this : null);
        checkSettingsNumberedNotation.setOnCheckedChangeListener(addOrClear ? this : null);
        bottomCheckReset.setOnCheckedChangeListener(addOrClear ? this : null);
        bottomCheckRepeat.setOnCheckedChangeListener(addOrClear ? this : null);
        bottomCheckSpeed.setOnCheckedChangeListener(addOrClear ? this : null);
        bottomCheckTracks.setOnCheckedChangeListener(addOrClear ? this : null);

        bottomCheckRepeat.setOnCheckedChangeListener(addOrClear ? this : null);
        bottomCheckSettings.setOnCheckedChangeListener(addOrClear ? this : null);
        bottomCheckPlayBtn.setOnCheckedChangeListener(addOrClear ? this : null);

        checkSettingsMetronome.setOnCheckedChangeListener(addOrClear ? this : null);
        checkSettingsTimeBackCount.setOnCheckedChangeListener(addOrClear ? this : null);
        checkSettingsPracticeMode.setOnCheckedChangeListener(addOrClear ? this : null);
        checkSettingsAutoRecord.setOnCheckedChangeListener(addOrClear ? this : null);
        bottomCheckReset.setOnClickListener(addOrClear ? this : null);
        bottomCheckRepeat.setOnClickListener(addOrClear ? this : null);
        speedSeekBar.setOnSeekBarChangeListener(addOrClear ? this : null);
    }

    private View backBtn;

    private void initView() {
        // The dialog is created before anything else because getProFile and modifyMidiFile show it
        // and release dismisses it.
        mProgressDialog = new ProgressDialog(SixLineActivity.this);
        backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        bottomCheckReset = (CheckBox) findViewById(R.id.reset_mode);
        bottomCheckPlayBtn = (CheckBox) findViewById(R.id.bottom_play_btn);
        bottomCheckRepeat = (CheckBox) findViewById(R.id.game_repeat_btn);
        bottomCheckSpeed = (CheckBox) findViewById(R.id.metronome_btn);
        bottomCheckTracks = (CheckBox) findViewById(R.id.tracks_btn);
        bottomCheckSettings = (CheckBox) findViewById(R.id.settings_btn);
        bottomCheckSelector = (CheckBox) findViewById(R.id.btn_selector);

        mSixLineViewMult = (ProRecycleView) findViewById(R.id.id_recyclerview_mult);
        mSixLineViewSingle = (ProRecycleView) findViewById(R.id.id_recyclerview_single);
        // Both views share this listener. Each view asks it whether to count down and whether to
        // show only chord names, and it reads the stored settings each time, so changes in the
        // settings popup take effect without re-registering.
        ProRecycleView.OnSettingsDataListener onSettingsDataListener = new ProRecycleView.OnSettingsDataListener() {
            @Override
            public boolean needBackCount(View itemView) {
                return SettingsDataUtils.getGameSettingsBackCount();
            }

            @Override
            public boolean justShowChordName(View itemView) {
                return itemView == SixLineActivity.this.mSixLineViewMult ? SettingsDataUtils.getGameSettingsChordName() : false;
            }
        };
        mSixLineViewMult.setmOnSettingsDataLister(onSettingsDataListener);
        mSixLineViewSingle.setmOnSettingsDataLister(onSettingsDataListener);

        selectorsContainer = (ViewGroup) findViewById(R.id.selector_container3);
        sixLineSelectorBtn = (Button) findViewById(R.id.btn_selecte_six_line);
        gameSelectorBtn = (Button) findViewById(R.id.btn_selecte_game);
        tunerSelectorBtn = (Button) findViewById(R.id.btn_selecte_tuner);
        orientationCB = (CheckBox) findViewById(R.id.orientation_btn);
        orientationCB.setChecked(Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation);
        // The multi-row view is sized with portrait screen height and width, and the single-row
        // view below gets the two values swapped, because it is only shown in landscape.
        mSixLineViewMult.setmHeight(ScreenMeasureHelper.getInstance().getScreenHeight());
        mSixLineViewMult.setmWidth(ScreenMeasureHelper.getInstance().getScreenWidth());

        mSixLineViewSingle.setmHeight(ScreenMeasureHelper.getInstance().getScreenWidth());
        mSixLineViewSingle.setmWidth(ScreenMeasureHelper.getInstance().getScreenHeight());

        orientationCB.setOnCheckedChangeListener(this);
        selectorsContainer.setOnClickListener(this);
        sixLineSelectorBtn.setOnClickListener(this);
        gameSelectorBtn.setOnClickListener(this);
        bottomCheckSelector.setOnClickListener(this);
        tunerSelectorBtn.setOnClickListener(this);

        mSixLineViewMult.setOnItemSelecteListener(this);
        mSixLineViewMult.setOnPlayEndedListener(this);
        mSixLineViewMult.setOnPlayRepeatListener(this);
        mSixLineViewMult.setOnPlayPauseListener(this);
        mSixLineViewMult.setItemAnimator(new DefaultItemAnimator());
        mSixLineViewSingle.setOnPlayEndedListener(this);
        mSixLineViewSingle.setOnItemSelecteListener(this);
        mSixLineViewSingle.setOnPlayPauseListener(this);
        mSixLineViewSingle.setOnPlayRepeatListener(this);
        mSixLineViewSingle.setItemAnimator(new DefaultItemAnimator());


        // Chooses the starting view from the current orientation, using the same rule as
        // onConfigurationChanged.
        mSixLineView = Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation ? mSixLineViewSingle : mSixLineViewMult;

        countingImage = (ImageView) findViewById(R.id.counting);
        initSpeedPopupWindow();
        initTracksPopupWindow();
        initSettingsPopupWindow();
    }

    private void initSpeedPopupWindow() {
        popupWindowPlaySpeed = getPopupWindow(R.layout.pop_game_speed);
        speedSeekBar = popupWindowPlaySpeed.getContentView().findViewById(R.id.speed_seekbar);
        speedValueText = popupWindowPlaySpeed.getContentView().findViewById(R.id.speed_value_text);
        // Inverse of the mapping in onProgressChanged. If the seek bar max were 130, speed 1.0
        // gives progress 0.8 * 130 / 1.3 = 80, and progress 80 maps back to 1.3 * 80 / 130 + 0.2 =
        // 1.0.
        speedSeekBar.setProgress((int) ((guitarSpeed - 0.2f) * speedSeekBar.getMax() / 1.3f));
        speedValueText.setText(new DecimalFormat("0.0").format(1) + "x");
    }

    private void initTracksPopupWindow() {
        popupWindowTracks = getPopupWindow(R.layout.pop_game_tracks);
        tracksContainer = popupWindowTracks.getContentView().findViewById(R.id.tracks_container);
        popAdapter = new PopListAdapter(getApplicationContext());
        tracksContainer.setAdapter(popAdapter);
    }

    private void initSettingsPopupWindow() {
        popupWindowSettings = getPopupWindow(R.layout.pop_game_settings);
        checkSettingsChordName = popupWindowSettings.getContentView().findViewById(R.id.settings_only_show_chord_name);
        checkSettingsMetronome = popupWindowSettings.getContentView().findViewById(R.id.settings_open_tool_metronome);
        checkSettingsTimeBackCount = popupWindowSettings.getContentView().findViewById(R.id.settings_open_time_back_count);
        checkSettingsPracticeMode = popupWindowSettings.getContentView().findViewById(R.id.settings_open_practice_mode);
        checkSettingsAutoRecord = popupWindowSettings.getContentView().findViewById(R.id.settings_open_auto_record);
        checkSettingsNumberedNotation = popupWindowSettings.getContentView().findViewById(R.id.settings_open_numbered_notation);
        checkSettingsNumberedNotation.setChecked(true);
        checkSettingsChordName.setEnabled(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        checkSettingsChordName.setChecked(SettingsDataUtils.getGameSettingsChordName());
        checkSettingsNumberedNotation.setVisibility(View.VISIBLE);
        checkSettingsChordName.setVisibility(View.VISIBLE);
        checkSettingsMetronome.setChecked(SettingsDataUtils.getGameSettingsMetronome());
        checkSettingsTimeBackCount.setChecked(SettingsDataUtils.getGameSettingsBackCount());
        checkSettingsPracticeMode.setChecked(SettingsDataUtils.getGameSettingsPracticeMode());
        checkSettingsAutoRecord.setChecked(SettingsDataUtils.getGameSettingsAutoRecord());
        checkSettingsAutoRecord.setVisibility(View.GONE);
        checkSettingsPracticeMode.setVisibility(View.GONE);
    }

    /**
     * Fills the track popup from the parsed song and takes the adapter's default selection as the
     * current one. It runs before the first MIDI rebuild so the rebuild uses this selection.
     */
    private void loadTracksToPopwindow() {
        popAdapter.setData(song);
        popAdapter.setMetronome(SettingsDataUtils.getGameSettingsMetronome());
        popAdapter.setEnable(true);
        popAdapter.setTrackIndex(guitarTrackIndex);
        popAdapter.setOnSelectedChanged(this);
        popAdapter.setSelectedTrackNotAllow(false);
        guitarSelected = popAdapter.getDefautSelected();
        // guitarIsMute is set from isAllSelected on the same selection. MIDI is started only while
        // guitarIsMute is false.
        guitarIsMute = popAdapter.isAllSelected(guitarSelected);
        popAdapter.setSelectedState(guitarSelected);
        popAdapter.notifyDataSetChanged();
    }


    /**
     * Builds a focusable popup that wraps its content. All three popups come from here, so all of
     * them share the dismiss listener below.
     */
    private PopupWindow getPopupWindow(int resId) {
        View container = LayoutInflater.from(SixLineActivity.this).inflate(resId, null, false);
        PopupWindow pw = new PopupWindow(container,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pw.setTouchable(true);
        pw.setFocusable(true);
        pw.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
                // 这里如果返回true的话，touch事件将被拦截
                // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
            }
        });
        pw.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent));
        // Dismissing any popup, including by a touch outside it, unchecks all three bottom
        // toggles. This keeps the toggles in step with what is on screen.
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                bottomCheckSpeed.setChecked(false);
                bottomCheckTracks.setChecked(false);
                bottomCheckSettings.setChecked(false);
            }
        });
        return pw;
    }

    private void dismissingPopuWindow(PopupWindow pw) {
        if (pw.isShowing()) {
            pw.dismiss();
        }
    }

    /**
     * Does nothing before the first doInit or while the popup is already open. The screen size
     * values are portrait-based, so width and height are swapped in landscape.
     */
    private void showPopuWindow(View tagView, PopupWindow pw) {
        if (initedFlag && !pw.isShowing()) {
            int[] location = new int[2];
            tagView.getLocationOnScreen(location);
            int height, width;
            if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
                height = ScreenMeasureHelper.getInstance().getScreenWidth();
            } else {
                height = ScreenMeasureHelper.getInstance().getScreenHeight();
            }
            width = Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation ? ScreenMeasureHelper.getInstance().getScreenHeight() : ScreenMeasureHelper.getInstance().getScreenWidth();
            // With bottom and horizontal-centre gravity, the x offset is measured from the screen
            // centre and the y offset from the bottom. For a 1080-wide, 1920-high screen and an
            // anchor at x 900, width 120, top 1800, this gives x = 900 + 60 - 540 = 420 and y =
            // 1920 - 1800 = 120. The popup is then centred over the anchor, with its bottom at the
            // anchor's top.
            pw.showAtLocation(tagView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, location[0] + tagView.getMeasuredWidth() / 2 - width / 2, height - location[1]);
        }
    }

    /**
     * Starts the countdown that ends in doPlay. With no beats it returns without counting.
     * Cancelling first restarts a countdown that is already running.
     */
    private void doCount() {
        if (mSixLineView.getBeatCounts() == 0) return;
        if (initedFlag) {
            guitarNeedCount = false;
            getAlphaAnim().cancel();
            getAlphaAnim().start();
        }
    }

    /**
     * Creates the countdown animation once and reuses it. Each run fades imageAlpha from 0xFF to 0
     * over 1000 ms. A repeat count of resImages.length - 1 gives three runs in total, one per
     * image.
     */
    private ObjectAnimator getAlphaAnim() {
        if (countAnim == null) {
            ObjectAnimator alphaAnim = new ObjectAnimator();
            alphaAnim.setTarget(countingImage);
            alphaAnim.setDuration(1000l);
            alphaAnim.setRepeatCount(resImages.length - 1);
            alphaAnim.setIntValues(0xFF, 0x00);
            alphaAnim.setPropertyName("imageAlpha");
            alphaAnim.addListener(new Animator.AnimatorListener() {
                // interupt tells a normal end apart from a cancel: Animator.cancel() calls
                // onAnimationCancel and then onAnimationEnd, and only a countdown that was not
                // cancelled may start playback.
                boolean interupt = false;
                int count = -1;

                @Override
                public void onAnimationStart(Animator animation) {
                    countingImage.setVisibility(View.VISIBLE);
                    count = 0;
                    countingImage.setImageResource(resImages[count]);
                    if (Build.VERSION.SDK_INT > 15) {
                        countingImage.setImageAlpha(0xFF);
                    } else {
                        ViewCompat.setAlpha(countingImage, 1f);
                    }
                    interupt = false;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    count = -1;
                    if (Build.VERSION.SDK_INT > 15) {
                        countingImage.setImageAlpha(0);
                    } else {
                        ViewCompat.setAlpha(countingImage, 0f);
                    }
                    if (!interupt) {
                        doPlay();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    count = -1;
                    if (Build.VERSION.SDK_INT > 15) {
                        countingImage.setImageAlpha(0);
                    } else {
                        ViewCompat.setAlpha(countingImage, 0f);
                    }
                    countingImage.setVisibility(View.GONE);
                    interupt = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // On each repeat the next image is shown at full alpha. count is capped at the
                    // last index, so an extra repeat cannot go past the array.
                    if (count < resImages.length - 1) {
                        count++;
                    }
                    countingImage.setImageResource(resImages[count]);
                    if (Build.VERSION.SDK_INT > 15) {
                        countingImage.setImageAlpha(0xFF);
                    } else {
                        ViewCompat.setAlpha(countingImage, 1f);
                    }
                }
            });
            countAnim = alphaAnim;
        }
        return countAnim;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The orientation toggle only requests the new orientation; the view switch itself happens
        // in onConfigurationChanged.
        if (buttonView == orientationCB) {
            setRequestedOrientation(isChecked ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (buttonView == bottomCheckPlayBtn) {
            if (isChecked) {
                doCount();
            } else {
                doPause();
            }
        } else if (buttonView == bottomCheckSpeed) {
            // The three popup toggles exclude each other: checking one unchecks the other two and
            // closes their popups before opening its own.
            if (isChecked) {
                bottomCheckTracks.setChecked(false);
                bottomCheckSettings.setChecked(false);
                dismissingPopuWindow(popupWindowSettings);
                dismissingPopuWindow(popupWindowTracks);
                showPopuWindow(bottomCheckSpeed, popupWindowPlaySpeed);
            } else {
                dismissingPopuWindow(popupWindowPlaySpeed);
            }
        } else if (buttonView == bottomCheckTracks) {
            if (isChecked) {
                bottomCheckSpeed.setChecked(false);
                bottomCheckSettings.setChecked(false);
                dismissingPopuWindow(popupWindowSettings);
                dismissingPopuWindow(popupWindowPlaySpeed);
                showPopuWindow(bottomCheckTracks, popupWindowTracks);
            } else {
                dismissingPopuWindow(popupWindowTracks);
            }
        } else if (buttonView == bottomCheckSettings) {
            if (isChecked) {
                bottomCheckSpeed.setChecked(false);
                bottomCheckTracks.setChecked(false);
                dismissingPopuWindow(popupWindowTracks);
                dismissingPopuWindow(popupWindowPlaySpeed);
                showPopuWindow(bottomCheckSettings, popupWindowSettings);
            } else {
                dismissingPopuWindow(popupWindowSettings);
            }
        } else if (buttonView == checkSettingsMetronome || buttonView == checkSettingsTimeBackCount || buttonView == checkSettingsChordName || buttonView == checkSettingsPracticeMode || buttonView == checkSettingsAutoRecord) {
            // Any settings toggle stores all six values together, so the stored settings always
            // match the checkboxes as a whole.
            SettingsDataUtils.setGameDefaultSettings(checkSettingsMetronome.isChecked(), checkSettingsTimeBackCount.isChecked(), checkSettingsPracticeMode.isChecked(), checkSettingsAutoRecord.isChecked(), checkSettingsNumberedNotation.isChecked(), checkSettingsChordName.isChecked());
            // Toggling the metronome changes the adapter's selection, which can force a MIDI
            // rebuild. guitarNeedPlay is captured first so the handler resumes playback after the
            // rebuild.
            if (buttonView == checkSettingsMetronome) {
                guitarNeedPlay = isPlaying();
                popAdapter.setMetronome(isChecked);
                guitarSelected = popAdapter.getSelected();
                guitarIsMute = popAdapter.isAllSelected(guitarSelected);
                if (needCreateMidiFile()) {
                    modifyMidiFile();
                }
            } else if (buttonView == checkSettingsNumberedNotation || buttonView == checkSettingsChordName) {
                doChangeTracksOrChangeShowState(song, guitarTrackIndex, guitarTrackIndex);
            }
        } else if (buttonView == checkSettingsNumberedNotation) {
            doChangeTracksOrChangeShowState(song, guitarTrackIndex, guitarTrackIndex);
        } else if (buttonView == bottomCheckRepeat) {
            doPause();
            if (isChecked) {
                guitarRepeatStartIndex = getCurrentSelectedMeaureIndex();
                guitarRepeatEndIndex = getCurrentSelectedMeaureIndex();
                openRepeatMode(guitarRepeatStartIndex, guitarRepeatEndIndex);
            } else {
                closeRepeatMode();
            }
        }
    }


    @Override
    public void onClick(View view) {
        // Tapping the overlay or the six-line button hides the selector overlay.
        if (view == selectorsContainer) {
            selectorsContainer.setVisibility(View.GONE);
        } else if (view == sixLineSelectorBtn) {
            selectorsContainer.setVisibility(View.GONE);
        } else if (view == gameSelectorBtn) {

        } else if (view == bottomCheckSelector) {
            selectorsContainer.setVisibility(View.VISIBLE);
        } else if (view == tunerSelectorBtn) {

        } else if (view == backBtn) {
            finish();
        } else if (view == bottomCheckReset) {
            doRestart();
        }
    }


    @Override
    public void onPlayEnded(Object tag) {
        // The listener is removed while the play button is unchecked, so the change does not run
        // doPause a second time; the same pattern is used wherever the button is set from code.
        bottomCheckPlayBtn.setOnCheckedChangeListener(null);
        bottomCheckPlayBtn.setChecked(false);
        bottomCheckPlayBtn.setOnCheckedChangeListener(this);
    }

    @Override
    public void onRepeat(Object tag, boolean isCounting) {
        // At the start of a repeat loop with the countdown enabled, MIDI pauses and the countdown
        // runs; when the countdown ends it calls doPlay.
        if (isCounting) {
            midiPlayer.pausePlay();
            getAlphaAnim().start();
        } else {
            if (!guitarIsMute) {
                // MIDI restarts 50 units before the view's playing time, clamped at 0. For
                // example, a time of 30 gives -20, which becomes 0.
                int time = (int) getPlayingTime() - 50;
                if (time < 0) {
                    time = 0;
                }
                midiPlayer.playMidi(time);
            }
            doPlay();
        }
    }


    /**
     * Messages that arrive after onDestroy are ignored. After parsing, the old MidPlayUtil is
     * released and the track list set up before the rebuild starts, so the rebuild takes the
     * list's selection; then the view is set up.
     */
    class ControllHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isDestroyed()) {
                switch (msg.what) {
                    case TAG_BGT_PARSERED:
                        MidPlayUtil.release();
                        loadTracksToPopwindow();
                        SixLineActivity.this.modifyMidiFile();
                        doInit(song, guitarTrackIndex, guitarTrackIndex);
                        break;
                    case TAG_BGT_MODIFYED:
                        midiFileBuilding = false;
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        if (guitarNeedCount) {
                            doCount();
                        } else if (guitarNeedPlay) {
                            doPlay();
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Maps progress onto 0.2 to 1.5 speed: progress 0 gives 0.2x and full progress gives
            // 1.5x. The label is updated while dragging, but guitarSpeed changes only in
            // onStopTrackingTouch.
            touchingSpeed = 1.3f * seekBar.getProgress() / seekBar.getMax() + 0.2f;
            speedValueText.setText(new DecimalFormat("0.0").format(touchingSpeed) + "x");
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // touchingSpeed is written only by user drags in onProgressChanged, and starts at the
        // same 1.0 as guitarSpeed, so a touch that moves nothing changes nothing. When a rebuild is
        // needed, guitarNeedPlay saves the playing state so the handler can resume playback after
        // the new MIDI data is ready.
        if (guitarSpeed != touchingSpeed) {
            guitarSpeed = touchingSpeed;
            guitarSpeedChanged = true;
            if (needCreateMidiFile()) {
                guitarNeedPlay = isPlaying();
                getAlphaAnim().cancel();
                doPause();
                mSixLineView.setSpeed(guitarSpeed);
                modifyMidiFile();
            }
        }
    }

    @Override
    public void setGameMode() {

    }

    /**
     * doChangeTracksOrChangeShowState stores trackIndex as the new track index before it uses it,
     * so the old guitarTrackIndex passed here is not used.
     */
    @Override
    public void onTrackChanged(Song song, int trackIndex, int localTrackIndex) {
        doChangeTracksOrChangeShowState(song, trackIndex, guitarTrackIndex);
    }

    @Override
    public void onSoundChanged(SparseBooleanArray currentSelected, boolean allSelected) {
        guitarSelected = currentSelected;
        guitarNeedPlay = isPlaying();
        guitarIsMute = popAdapter.isAllSelected(guitarSelected);
        if (needCreateMidiFile()) {
            getAlphaAnim().cancel();
            doPause();
            midiPlayer.stopPlay();
            modifyMidiFile();
        } else {
            if (guitarNeedPlay && !guitarIsMute) {
                midiPlayer.playMidi((int) getPlayingTime());
            } else {
                midiPlayer.stopPlay();
            }
        }
    }

    @Override
    public void doInit(Song song, int trackIndex, int localTrackIndex) {
        // -1 is passed as the local track index when numbered notation is unchecked.
        int localIndex = checkSettingsNumberedNotation.isChecked() ? localTrackIndex : -1;
        // Clears the shared shapes before the view builds new ones for this song and track.
        UnitShapeMananger.clearUnitShapes();
        listensAddOrClear(false);
        mSixLineView.setVisibility(View.VISIBLE);
        mSixLineView.doInit(song, trackIndex, localIndex);
        mSixLineView.setSpeed(guitarSpeed);
        speedSeekBar.setProgress((int) ((guitarSpeed - 0.2f) * speedSeekBar.getMax() / 1.3f));
        speedValueText.setText(new DecimalFormat("0.0").format(guitarSpeed) + "x");
        bottomCheckRepeat.setChecked(guitarIsRepeatOpen);
        if (guitarIsRepeatOpen) {
            mSixLineView.openRepeatMode(guitarRepeatStartIndex, guitarRepeatEndIndex);
        }
        // After the view is set up with song, speed and repeat range, the saved position selects
        // the playing beat and the view scrolls to it. A first start uses position 0.
        mSixLineView.searchPlayBeatIndexByTime(guitarPlayingTime);
        mSixLineView.setPlayIndexsAndSelectedStateToView();
        mSixLineView.scrollToPlayingBeat();
        listensAddOrClear(true);
        initedFlag = true;
        // Picks up the shared player instance, which modifyMidiFile may have replaced on its
        // worker thread.
        midiPlayer = MidPlayUtil.getInstance();
        if (guitarNeedPlay) {
            doPlay();
        }
    }

    /**
     * When the MIDI data is not built yet, this only records the wish to play, and starts a build
     * unless one is running. The TAG_BGT_MODIFYED message calls doPlay() again once the build
     * finishes, and this time the flag is cleared.
     */
    @Override
    public void doPlay() {
        if (initedFlag) {
            if (!midiFileCreated) {
                guitarNeedPlay = true;
                if (!midiFileBuilding) {
                    modifyMidiFile();
                }
            } else {
                guitarNeedPlay = false;
                bottomCheckPlayBtn.setOnCheckedChangeListener(null);
                bottomCheckPlayBtn.setChecked(true);
                bottomCheckPlayBtn.setOnCheckedChangeListener(this);
                mSixLineView.doPlay();
                if (!guitarIsMute) {
                    int time = (int) getPlayingTime() - 50;
                    if (time < 0) {
                        time = 0;
                    }
                    midiPlayer.playMidi(time);
                }
            }
        }
    }

    @Override
    public void doPause() {
        if (midiPlayer != null) {
            midiPlayer.stopPlay();
        }
        getAlphaAnim().cancel();
        mSixLineView.doPause();
    }

    @Override
    public void doRestart() {
        bottomCheckPlayBtn.setOnCheckedChangeListener(null);
        bottomCheckRepeat.setChecked(false);
        bottomCheckPlayBtn.setOnCheckedChangeListener(this);

        // The play button is checked without its listener so doCount below is not run twice.
        // Before that, the repeat toggle is unchecked with its own listener still attached, so if
        // repeat was on, onCheckedChanged pauses and closes repeat mode.
        bottomCheckPlayBtn.setOnCheckedChangeListener(null);
        bottomCheckPlayBtn.setChecked(true);
        bottomCheckPlayBtn.setOnCheckedChangeListener(this);
        mSixLineView.doRestart();
        mSixLineView.setSpeed(guitarSpeed);
        midiPlayer.stopPlay();
        guitarIsRepeatOpen = false;
        // The restart ends in the countdown, which calls doPlay when it finishes.
        doCount();
    }

    @Override
    public void doChangeSpeed(float speed) {
        mSixLineView.doChangeSpeed(speed);
    }

    @Override
    public void doChangeTracksOrChangeShowState(Song song, int trackIndex, int localTrackIndex) {
        guitarTrackIndex = trackIndex;
        // Numbered notation uses the newly stored track index as the local index; otherwise -1 is
        // passed.
        mSixLineView.doChangeTracksOrChangeShowState(song, trackIndex, checkSettingsNumberedNotation.isChecked() ? guitarTrackIndex : -1);
    }

    @Override
    public boolean isRepeatOpen() {
        return mSixLineView.isRepeatOpen();
    }

    @Override
    public int getCurrentSelectedMeaureIndex() {
        return mSixLineView.getCurrentSelectedMeaureIndex();
    }

    /**
     * Setting the toggle from here calls onCheckedChanged only when its state actually changes, so
     * a close that started from the toggle does not run again.
     */
    @Override
    public void closeRepeatMode() {
        guitarIsRepeatOpen = false;
        bottomCheckRepeat.setChecked(guitarIsRepeatOpen);
        mSixLineView.closeRepeatMode();
        getAlphaAnim().cancel();
        mSixLineView.doPause();
    }

    @Override
    public void openRepeatMode(int start, int end) {
        guitarIsRepeatOpen = true;
        bottomCheckRepeat.setChecked(guitarIsRepeatOpen);
        getAlphaAnim().cancel();
        mSixLineView.doPause();
        mSixLineView.openRepeatMode(start, end);
    }

    @Override
    public void setRepeatStartIndex(int index) {
        if (midiPlayer != null) {
            midiPlayer.stopPlay();
        }
        getAlphaAnim().cancel();
        mSixLineView.doPause();
        mSixLineView.setRepeatStartIndex(index);
    }

    @Override
    public void setRepeatEndIndex(int index) {
        if (midiPlayer != null) {
            midiPlayer.stopPlay();
        }
        getAlphaAnim().cancel();
        mSixLineView.doPause();
        mSixLineView.setRepeatEndIndex(index);
    }

    @Override
    public int getTotalMeasureCount() {
        return mSixLineView.getTotalMeasureCount();
    }

    @Override
    public long getTotalTime() {
        return mSixLineView.getTotalTime();
    }

    @Override
    public double getPlayingTime() {
        return mSixLineView.getPlayingTime();
    }

    @Override
    public boolean isPlaying() {
        return mSixLineView != null && mSixLineView.isPlaying();
    }

    @Override
    public void release() {
        // 停止音频
        mProgressDialog.dismiss();
        if (midiPlayer != null) {
            midiPlayer.stopPlay();
        }
        mSixLineView.release();
        // 取消Popup Window
        dismissingPopuWindow(popupWindowPlaySpeed);
        dismissingPopuWindow(popupWindowSettings);
        dismissingPopuWindow(popupWindowTracks);
    }

    @Override
    public void onPlayPasue(Object tag) {
        getAlphaAnim().cancel();
        bottomCheckPlayBtn.setOnCheckedChangeListener(null);
        bottomCheckPlayBtn.setChecked(false);
        bottomCheckPlayBtn.setOnCheckedChangeListener(this);
        if (midiPlayer != null) {
            midiPlayer.stopPlay();
        }
    }

    @Override
    public void onItemSelected(BeatShape selectedItem, int index, int x, int y) {
        if (isRepeatOpen()) {
            int measureIndex = selectedItem.getMeasureIndex();
            if (measureIndex < guitarRepeatStartIndex) {
                // 设置起始点
                guitarRepeatStartIndex = measureIndex;
                setRepeatStartIndex(guitarRepeatStartIndex);
            } else if (measureIndex > guitarRepeatEndIndex) {
                // 设置终点
                guitarRepeatEndIndex = measureIndex;
                setRepeatEndIndex(guitarRepeatEndIndex);
            } else if (measureIndex * 2 >= guitarRepeatStartIndex + guitarRepeatEndIndex) {
                // 设置起始点
                guitarRepeatStartIndex = measureIndex;
                setRepeatStartIndex(guitarRepeatStartIndex);
            } else {
                // 设置终点
                guitarRepeatEndIndex = measureIndex;
                setRepeatEndIndex(guitarRepeatEndIndex);
            }
        }
    }

    @Override
    public boolean isDestroyed() {
        return isDestroyed;
    }
}
