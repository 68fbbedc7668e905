/*
 * An abstract RecyclerView base for a score player. It lays out one row per measure group and lets
 * a subclass drive playback. init builds the paint, the handler, the layout manager and the
 * adapter, and it must run before the view is used. The adapter binds each MeasureGroupShape to a
 * ProMeasureGroupShapeView and routes beat events and selections back to this view. Timer tasks
 * post messages to PlayHandler, which calls the abstract onPlaying, doRepeat and doPlayerEnded on
 * the handler's thread. searchPlayBeatIndexByTime maps a play time to the beat index that playback
 * should use.
 */
package me.evtatia.app.player.decorate.multipleRows;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmetro.evtatia.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.evtatia.app.player.decorate.BeatShape;
import me.evtatia.app.player.decorate.MeasureGroupShape;
import me.evtatia.app.player.decorate.MeasureShape;
import me.evtatia.app.player.decorate.playerControl.EvtaTiaPlayerController;
import me.evtatia.app.player.decorate.playerControl.OnBeatPalyStateListener;
import me.evtatia.app.player.decorate.playerControl.OnInitedListener;
import me.evtatia.app.player.decorate.playerControl.OnItemSelecteListener;
import me.evtatia.app.player.decorate.playerControl.OnPlayEndedListener;
import me.evtatia.app.player.decorate.playerControl.OnPlayPauseListener;
import me.evtatia.app.player.decorate.playerControl.OnPlayRepeatListener;
import me.evtatia.app.player.decorate.playerControl.OnPlaySeekToListener;
import me.evtatia.app.player.decorate.playerControl.OnPlayStartListener;
import me.evtatia.app.player.decorate.playerControl.OnPlayingListener;
import me.evtatia.app.player.decorate.playerControl.OnRestartListener;
import me.evtatia.app.player.decorate.playerControl.OnScoreResultCreatedListener;
import me.evtatia.app.player.decorate.playerControl.OnTrackChangeListener;
import me.evtatia.app.player.parse.Song;
import me.evtatia.app.player.uitls.ScreenMeasureHelper;

public abstract class ProRecycleView extends RecyclerView implements
        EvtaTiaPlayerController, OnBeatPalyStateListener,
        OnItemSelecteListener<BeatShape>,RecyclerView.OnChildAttachStateChangeListener {

    /**
     * 定时器
     */
    protected Timer mTimer;

    /**
     * Created in init with the no-argument Handler constructor, so it is bound to the looper of
     * the thread that called init. Timer tasks post here, so the playback callbacks run on that
     * thread and not on the Timer thread.
     */
    protected PlayHandler mHandler;

    protected float speed;
    private int countAlpha;

    /**
     * Starts at STATE_DEFAULT and returns to it whenever the view is set to GONE.
     */
    protected PlayingState playState = PlayingState.STATE_DEFAULT;

    /**
     * The three arrays start empty, not null, so the beat search and their length checks work
     * before any song is loaded.
     */
    protected MeasureGroupShape[] measureGroupShapeArr = new MeasureGroupShape[0];
    protected MeasureShape[] measureShapeArr = new MeasureShape[0];
    protected BeatShape[] beatShapeArr = new BeatShape[0];

    protected boolean isRepeatOpen;

    protected Paint paint;


    protected RecycleAdapter mAdapter;
    protected LinearLayoutManager mLayoutManager;
    protected int scrollPosition;

    protected double asStartPlayTime;
    /**
     * Written by searchPlayBeatIndexByTime; when a beat array is empty it is set to 0.
     */
    protected int playBeatIndex;
    protected int playStartMeasureIndex;
    protected int playEndMeasureIndex;

    public ProRecycleView(Context context) {
        super(context);
    }

    public ProRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProRecycleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected OnInitedListener onInitedListener;
    protected OnPlayStartListener onPlayStartListener;
    protected OnPlayEndedListener onPlayEndedListener;
    protected OnPlayPauseListener onPlayPauseListener;
    protected OnPlaySeekToListener onPlaySeekToListener;
    protected OnPlayRepeatListener onPlayRepeatListener;
    protected OnRestartListener onRestartListener;
    protected OnItemSelecteListener<BeatShape> onItemSelecteListener;
    protected OnScoreResultCreatedListener onScoreResultCreatedListener;
    protected OnPlayingListener onPlayingListener;
    protected OnTrackChangeListener onTrackChangeListener;


    /**
     * Stored and returned only through the getter and setter pair below; onMeasure does not read
     * these values.
     */
    private float mWidth;
    private float mHeight;

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only the state field changes here; this method does not cancel mTimer, which cancleTask
        // handles.
        if (visibility == GONE) {// 当不可见时，停止播放
            playState = PlayingState.STATE_DEFAULT;
        }
    }

    public float getmWidth() {
        return mWidth;
    }

    public void setmWidth(float mWidth) {
        this.mWidth = mWidth;
    }

    public float getmHeight() {
        return mHeight;
    }

    public void setmHeight(float mHeight) {
        this.mHeight = mHeight;
    }

    /**
     * Bundles the three shape arrays with a song and a track index, so they can be passed as one
     * object.
     */
    class Holder {
        MeasureGroupShape[] measureGroupShapeArr = new MeasureGroupShape[0];
        MeasureShape[] measureShapeArr = new MeasureShape[0];
        BeatShape[] beatShapeArr = new BeatShape[0];
        Song song;
        int trackIndex;
    }

    public abstract void setPlayIndexsAndSelectedStateToView();

    /**
     * 初始化和设置Song的信息
     *
     * @param song
     * @param trackIndex
     * @param trackIndex2
     */
    protected abstract void initSongRenderInfor(Song song, int trackIndex, int trackIndex2);

    /**
     * 通过播放的时间查找出要播放的Beat的下标 通过二分法 查找
     *
     * @param playTimeInSpeedNomal
     */
    public void searchPlayBeatIndexByTime(double playTimeInSpeedNomal) {

        // With no beats there is nothing to search, so the index falls back to 0.
        if (beatShapeArr.length == 0) {
            playBeatIndex = 0;
        } else {
            // This is a binary search over beats ordered by time. It narrows [start, end] until
            // the time falls inside beat mid's interval, or until the window cannot shrink any
            // further.
            int start = 0;
            int end = beatShapeArr.length - 1;

            int mid = (start + end) / 2;
            while (true) {
                // The time is at or past this beat's end, so the target lies to the right. When
                // start and end are adjacent, mid equals start again, so the search stops on end.
                if (playTimeInSpeedNomal >= beatShapeArr[mid].getEndTime()) {
                    start = mid;
                    mid = (start + end) / 2;
                    if (mid == start) {
                        mid = end;
                        break;
                    }
                } else if (playTimeInSpeedNomal <= beatShapeArr[mid].getStartTime()) {
                    end = mid;
                    mid = (start + end) / 2;
                    if (end == mid) {
                        mid = start;
                        break;
                    }
                } else {
                    break;
                }
            }

            // The index rounds to the nearer boundary of beat mid. For beats [0,1), [1,2) and
            // [2,3), a time of 1.2 finds mid=1 and is 0.2 from the start against 0.8 from the end,
            // so the index is 1. A time of 1.7 gives 0.7 against 0.3, so the index is 2.
            if (Math.abs(beatShapeArr[mid].getStartTime() - playTimeInSpeedNomal) < Math
                    .abs(beatShapeArr[mid].getEndTime() - playTimeInSpeedNomal)) {
                playBeatIndex = mid;
            } else {
                playBeatIndex = mid + 1;
            }
        }
    }

    protected abstract void onPlaying(int playIndex);

    protected abstract void doRepeat();

    protected abstract void doPlayerEnded();

    public abstract void scrollToPlayingBeat();

    public void setOnInitedListener(OnInitedListener onInitedListener) {
        this.onInitedListener = onInitedListener;
    }

    public void setOnPlayStartListener(OnPlayStartListener onPlayStartListener) {
        this.onPlayStartListener = onPlayStartListener;
    }

    public void setOnPlayEndedListener(
            OnPlayEndedListener onPlayEndedListener) {
        this.onPlayEndedListener = onPlayEndedListener;
    }

    public void setOnPlayPauseListener(
            OnPlayPauseListener onPlayPauseListener) {
        this.onPlayPauseListener = onPlayPauseListener;
    }

    public void setOnPlaySeekToListener(
            OnPlaySeekToListener onPlaySeekToListener) {
        this.onPlaySeekToListener = onPlaySeekToListener;
    }

    public void setOnPlayRepeatListener(
            OnPlayRepeatListener onPlayRepeatListener) {
        this.onPlayRepeatListener = onPlayRepeatListener;
    }

    public void setOnRestartListener(OnRestartListener onRestartListener) {
        this.onRestartListener = onRestartListener;
    }

    public void setOnItemSelecteListener(
            OnItemSelecteListener<BeatShape> onItemSelecteListener) {
        this.onItemSelecteListener = onItemSelecteListener;
    }

    public int getCountAlpha() {
        return countAlpha;
    }

    public void setCountAlpha(int countAlpha) {
        this.countAlpha = countAlpha;

        // Forces a redraw so the new alpha value shows immediately.
        invalidate();
    }


    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setOnScoreResultCreatedListener(OnScoreResultCreatedListener onScoreResultCreatedListener) {
        this.onScoreResultCreatedListener = onScoreResultCreatedListener;
    }

    public void setOnPlayingListener(OnPlayingListener onPlayingListener) {
        this.onPlayingListener = onPlayingListener;
    }


    /**
     * 定时器回调任务
     *
     */
    class PlayTimerTask extends TimerTask {
        PlayHandler handler;
        /**
         * The beat index is copied when the task is built. Later changes to the outer
         * playBeatIndex field do not affect a task that is already scheduled.
         */
        final int playBeatIndex;
        final int what;

        public PlayTimerTask(PlayHandler handler, int playBeatIndex, int what) {
            this.handler = handler;
            this.playBeatIndex = playBeatIndex;
            this.what = what;
        }

        @Override
        public void run() {
            // Runs on the Timer thread and only posts a message. arg1 carries the beat index and
            // what selects the branch in PlayHandler.
            handler.obtainMessage(what, playBeatIndex, 0).sendToTarget();
        }

    }

    /**
     * 播放的状态
     */
    public static enum PlayingState {
        STATE_DEFAULT, STATE_PLAYING, STATE_PREPARE_PLAYING
    }

    /**
     * Holds the inflated adapter_item_measure row and the ProMeasureGroupShapeView found in it by
     * id.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ProMeasureGroupShapeView measureGroupShapeView;

        public ViewHolder(View itemView) {
            super(itemView);
            measureGroupShapeView = itemView
                    .findViewById(R.id.measure_group_view);
        }
    }

    protected void init(boolean isVertical) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Creating the handler here ties playback callbacks to the calling thread, which needs a
        // looper.
        mHandler = new PlayHandler();
        Log.d("isvertical"+isVertical,"     "+(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ));
        mLayoutManager = new LinearLayoutManager(getContext());

        mAdapter = new RecycleAdapter(getContext());
        // Both adapter listeners point back to this view, so selections and beat play-state events
        // from any row arrive in this class.
        mAdapter.setOnItemSelecteListener(this);
        mAdapter.setOnBeatPlayingListener(this);
        addOnChildAttachStateChangeListener(this);

        //如果重写某个方法onDraw(Canvas canvas)，就设置false
        //如果不想重写自定义控件的onDraw(Canvas cnavas),那就设置true,性能提升
        setWillNotDraw(false);

        // The orientation is set before the layout manager and the adapter are attached, so the
        // first layout pass already uses the chosen direction.
        mLayoutManager.setOrientation(isVertical ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL);
        setLayoutManager(mLayoutManager);
        setAdapter(mAdapter);
    }

    /**
     * Supplies one row per MeasureGroupShape and passes the same two listeners to every row it
     * binds.
     */
    public static class RecycleAdapter extends RecyclerView.Adapter {

        private MeasureGroupShape[] measureGroupShapeArr = new MeasureGroupShape[0];
        /**
         * Collects every holder that onCreateViewHolder creates, so callers can reach the row
         * views through getHolders.
         */
        private List<ViewHolder> holders = new ArrayList<>();
        private Context mContext;

        private OnBeatPalyStateListener onBeatPlayingListener;
        private OnItemSelecteListener<BeatShape> onItemSelecteListener;

        public List<ViewHolder> getHolders() {
            return holders;
        }

        public RecycleAdapter(Context mContext) {
            this.mContext = mContext;
        }

        public void setOnBeatPlayingListener(OnBeatPalyStateListener onBeatPlayingListener) {
            this.onBeatPlayingListener = onBeatPlayingListener;
        }

        public void setOnItemSelecteListener(OnItemSelecteListener<BeatShape> onItemSelecteListener) {
            this.onItemSelecteListener = onItemSelecteListener;
        }

        /**
         * This replaces the array reference only. The adapter is not notified here, so rows
         * refresh only when the RecyclerView is told the data changed.
         */
        public void setMeasureGroupShapeArr(MeasureGroupShape[] measureGroupShapeArr) {
            this.measureGroupShapeArr = measureGroupShapeArr;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            final ViewHolder holder = new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.adapter_item_measure, parent, false));
            holders.add(holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // Rows are recycled, so each bind sets the shape and re-registers both listeners for
            // the new position. requestLayout lets the row resize to the new group.
            viewHolder.measureGroupShapeView.setMeasureGroupShape(measureGroupShapeArr[position]);
            viewHolder.measureGroupShapeView.registBeatPlayingListener(onBeatPlayingListener);
            viewHolder.measureGroupShapeView.setOnItemSelecteListener(onItemSelecteListener);
            viewHolder.measureGroupShapeView.requestLayout();

        }

        @Override
        public int getItemCount() {
            // A null array is treated as no rows.
            return measureGroupShapeArr != null ? measureGroupShapeArr.length : 0;
        }
    }

    /**
     * Dispatches timer messages on the handler's thread. A what of 1 passes arg1 as the beat index
     * to onPlaying. A what of 2 either repeats or ends playback, based on the repeat check. Any
     * other code is ignored.
     */
    class PlayHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    onPlaying(msg.arg1);
                    break;
                case 2:
                    if (isRepeatOpen()) {
                        doRepeat();
                    } else {
                        doPlayerEnded();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = widthMeasureSpec;
        int height = heightMeasureSpec;
        if (width < height) {
            setMeasuredDimension(measureWidth(width), measureHeight(height));
        } else {
            setMeasuredDimension(measureWidth(width), measureHeight(height));
        }
    }

    /**
     * EXACTLY uses the given size. Otherwise the result is the screen width, capped at the spec
     * size for AT_MOST. For example, AT_MOST 600 with a 1080-pixel screen gives 600, while
     * UNSPECIFIED gives the full 1080.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            //精确
            result = specSize;
        } else {
            result = ScreenMeasureHelper.getInstance().getScreenWidth();
            if (specMode == MeasureSpec.AT_MOST) {
                //最大
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    /**
     * This follows the same rule as measureWidth, using the screen height in place of the width.
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            //精确
            result = specSize;
        } else {
            result = ScreenMeasureHelper.getInstance().getScreenHeight();
            if (specMode == MeasureSpec.AT_MOST) {
                //最大
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    /**
     * 停止计时器
     */
    protected void cancleTask() {
        if (mTimer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared and the next
            // playback must create a new Timer. Messages already posted to mHandler are still
            // delivered.
            mTimer.cancel();
            mTimer = null;
        }
    }

    public int getBeatCounts() {
        // The base class reports zero beats.
        return 0;
    }

    private OnSettingsDataListener mOnSettingsDataLister;

    protected boolean needBackCount() {
        // With no settings listener, back counting is on and chord-name-only display is off. A
        // listener decides per view, receiving this view as the argument.
        return mOnSettingsDataLister == null ? true : mOnSettingsDataLister.needBackCount(this);
    }

    protected boolean justShowChordName() {
        return mOnSettingsDataLister == null ? false : mOnSettingsDataLister.justShowChordName(this);
    }

    public OnSettingsDataListener getmOnSettingsDataLister() {
        return mOnSettingsDataLister;
    }

    public void setmOnSettingsDataLister(OnSettingsDataListener mOnSettingsDataLister) {
        this.mOnSettingsDataLister = mOnSettingsDataLister;
    }

    /**
     * Lets the host supply per-view display settings without this class knowing where they are
     * stored.
     */
    public interface OnSettingsDataListener {
        boolean needBackCount(View view);

        boolean justShowChordName(View view);
    }
}
