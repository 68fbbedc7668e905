/*
 * Renders a parsed song as rows of measures stacked vertically, each row filling the view width,
 * and moves the beat highlight during timed playback. initSongRenderInfor turns the chosen track's
 * score and render data into beat and measure shapes, links neighbours, adds chord, header, lyric
 * and optional number-notation data, and derives base widths. It then splits measures into rows,
 * gives every row, measure and beat its x and y position, and only then swaps the three arrays
 * into the inherited fields. The playback methods share playState, playBeatIndex, the repeat
 * range, speed and asStartPlayTime: doPlay and the change methods schedule one Timer task per
 * remaining beat plus an end task, and onPlaying moves the highlight and the scroll. doInit has to
 * run first, since the playback and selection methods index the shape arrays it builds, and touch
 * handling passes mostly horizontal drags to the row views.
 */
package me.evtatia.app.player.decorate.multipleRows;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import me.evtatia.app.player.decorate.AutoShapeHelper;
import me.evtatia.app.player.decorate.BeatShape;
import me.evtatia.app.player.decorate.MeasureGroupShape;
import me.evtatia.app.player.decorate.MeasureShape;
import me.evtatia.app.player.parse.Song;
import me.evtatia.app.player.parse.covert.BeatInfor;
import me.evtatia.app.player.parse.covert.ChordInfor;
import me.evtatia.app.player.parse.covert.MeasureInfor;
import me.evtatia.app.player.parse.covert.MusicScoreInfor;
import me.evtatia.app.player.parse.covert.NoteInfor;
import me.evtatia.app.player.parse.covert.TrackInfor;
import me.evtatia.app.player.parse.render.BeatRender;
import me.evtatia.app.player.parse.render.LyricsRender;
import me.evtatia.app.player.parse.render.MeasureRender;
import me.evtatia.app.player.parse.render.MusicScoreRender;
import me.evtatia.app.player.parse.render.TrackRender;
import me.evtatia.app.player.uitls.ScreenMeasureHelper;

/**
 * playState, playBeatIndex, the repeat range, speed, mTimer, the shape arrays, mAdapter,
 * mLayoutManager and the listeners all come from ProRecycleView; this class fills and updates them
 * for a multi-row layout.
 */
public class ProMultipleRowRecycleView extends ProRecycleView {
    /**
     * Set once a gesture is judged a horizontal drag; while it is true, onInterceptTouchEvent
     * keeps returning false until the next ACTION_DOWN clears it.
     */
    private boolean isChildScroll = false;

    /**
     * Each constructor calls init(true) right after its super constructor, so every inflation path
     * gets the same setup.
     */
    public ProMultipleRowRecycleView( Context context ) {
        super(context);
        init(true);
    }

    public ProMultipleRowRecycleView( Context context, AttributeSet attrs ) {
        super(context, attrs);
        init(true);
    }

    public ProMultipleRowRecycleView( Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs, defStyle);
        init(true);
    }

    /**
     * Coordinates of the last ACTION_DOWN; MOVE and UP measure their drag distance from this
     * point.
     */
    private float touchPositionX;
    private float touchPositionY;

    /**
     * The superclass dispatches first, so children still see the event, and only the returned flag
     * is replaced afterwards; outside the two cases below, the superclass result stands.
     */
    @Override
    public boolean dispatchTouchEvent( MotionEvent e ) {
        boolean flag = super.dispatchTouchEvent(e);

        //未初始化时不消费事件，播放中按下时消费事件
        if ( playState == PlayingState.STATE_DEFAULT ) {
            flag = false;
        } else switch ( e.getAction() ) {
            case MotionEvent.ACTION_DOWN:
                if ( playState == PlayingState.STATE_PLAYING ) {
                    flag = true;
                }
                break;
            default:
                break;
        }
        return flag;
    }

    /**
     * Decides, gesture by gesture, whether this list takes the touch for itself: a drag of more
     * than 50 in event coordinates that runs near horizontal, or a release within 50 of the press,
     * is left to the child row, and everything else goes to the superclass.
     */
    @Override
    public boolean onInterceptTouchEvent( MotionEvent event ) {
        //触摸时传递事件判断
        switch ( event.getAction() ) {
            case MotionEvent.ACTION_DOWN:
                touchPositionX = event.getX();
                touchPositionY = event.getY();
                isChildScroll = false;

            // ACTION_DOWN has no break and falls through to here; measured from the fresh down
            // point, dX and dY are 0, so the distance test fails and control reaches the break.
            case MotionEvent.ACTION_MOVE:
                float dX = event.getX() - touchPositionX;
                float dY = event.getY() - touchPositionY;
                // atan gives (-π/2, π/2), and negatives are shifted up by 2π as in
                // ProMeasureGroupShapeView, so a drift to either side of the horizontal lands in a
                // range below. When dX is 0 the quotient is infinite or NaN. The angle is then π/2,
                // 3π/2 or NaN, which none of the ranges match.
                double angle = Math.atan(dY / dX);
                angle += angle < 0 ? 2 * Math.PI : 0;
                //移动距离超过50且偏水平方向时，交给子view横向滚动
                if ( Math.pow(dX, 2) + Math.pow(dY, 2) > Math.pow(50, 2) ) {
                    // Worked example: dX 60 and dY 20 give atan(1/3) ≈ 0.32, inside 0..π/4
                    // (≈0.785), at a distance of about 63 > 50, so the child scrolls. dX -60 and
                    // dY 20 give -0.32, shifted to ≈5.96, inside 7π/4 (≈5.50)..2π. dX 20 and dY 60
                    // give ≈1.25, which matches no range.
                    if ( ( angle >= 0 && angle <= Math.PI / 4 )
                            || ( angle >= Math.PI * 3 / 4 && angle <= Math.PI * 5 / 4 )
                            || ( angle >= Math.PI * 7 / 4 && angle <= Math.PI * 2 ) ) {
                        // Remembering the decision keeps the rest of this gesture away from the
                        // superclass, even if the finger later turns vertical.
                        isChildScroll = true;
                        return false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                float upDX = event.getX() - touchPositionX;
                float upDY = event.getY() - touchPositionY;
                // A release within 50 of the down point counts as a tap and is not intercepted,
                // whatever was decided earlier in the gesture.
                if ( Math.pow(upDX, 2) + Math.pow(upDY, 2) < Math.pow(50, 2) ) {
                    return false;
                }

                break;
            default:
                break;
        }
        // MOVE events that did not qualify and long UPs arrive here; once isChildScroll is set,
        // the superclass is bypassed for the whole gesture.
        if ( isChildScroll ) {
            return false;
        } else {
            return super.onInterceptTouchEvent(event);
        }
    }

    @Override
    public int getBeatCounts() {
        return beatShapeArr.length;
    }

    /**
     * 初始化音乐谱信息
     *
     * @param song       数据载体
     * @param trackIndex 默认选中的指法index
     */
    @Override
    public void doInit( Song song, int trackIndex, int trackIndex2 ) {
        // The shapes are built first, because the resets below read measureShapeArr.length and
        // setPlayIndexsAndSelectedStateToView walks the new arrays. After that, the player sits at
        // the first beat with the full-song range, repeat off and speed 1. If song is null,
        // initSongRenderInfor returns early and these resets run on whatever arrays were already
        // there.
        synchronized ( playState ) {
            //初始化渲染信息
            initSongRenderInfor(song, trackIndex, trackIndex2);

            //全局变量的更改，并且更新渲染项
            playState = PlayingState.STATE_PREPARE_PLAYING;
            isRepeatOpen = false;
            playBeatIndex = 0;
            playStartMeasureIndex = 0;
            // The full-song range ends at the last valid measure index, e.g. 4 for five measures.
            playEndMeasureIndex = measureShapeArr.length - 1;
            speed = 1.0f;
            // The adapter gets the new groups before setPlayIndexsAndSelectedStateToView calls
            // notifyDataSetChanged, so that refresh binds the rebuilt rows.
            mAdapter.setMeasureGroupShapeArr(measureGroupShapeArr);

            setPlayIndexsAndSelectedStateToView();
            mLayoutManager.scrollToPositionWithOffset(0, 0);

            if ( onInitedListener != null ) {
                onInitedListener.onInited(this);
            }
        }
    }

    @Override
    public void setGameMode() {
    }

    /**
     * Plays from playBeatIndex to the last beat of the measure at playEndMeasureIndex. It returns
     * at once when already playing or not yet initialised, and the earlier Timer is cancelled
     * through cancleTask before a new one is created.
     */
    @Override
    public void doPlay() {
        synchronized ( playState ) {
            //设置播放状态
            if ( playState == PlayingState.STATE_PLAYING || playState == PlayingState.STATE_DEFAULT ) {
                return;
            }
            playState = PlayingState.STATE_PLAYING;

            //取消并赋空任务
            cancleTask();

            //播放位置重置
            scrollToPlayingBeat();
            setPlayIndexsAndSelectedStateToView();

            //生成任务，计算当前开始播放的时间
            mTimer = new Timer();
            MeasureShape endMeasureShape = measureShapeArr[playEndMeasureIndex];
            // The end beat is the last beat of the measure at playEndMeasureIndex, so with repeat
            // open, scheduling stops at the end of the repeat range.
            int endBeatIndex = endMeasureShape.getBeatShape(endMeasureShape.getBeatShapes().length - 1).getBeatIndex();
            int scheduleBeatIndex = playBeatIndex;
            // Passed to the start listener: the beat's start time divided by speed and truncated,
            // e.g. 3000 at speed 0.5 gives 6000.
            final int startPlayingTime = (int) ( beatShapeArr[playBeatIndex].getStartTime() / speed );

            long currentTime = System.currentTimeMillis();
            // asStartPlayTime is the wall-clock moment at which time zero would have been, taking
            // the current beat as playing now: now minus getTime for this beat's start.
            asStartPlayTime = currentTime - AutoShapeHelper.getTime(0, beatShapeArr[scheduleBeatIndex].getStartTime(), speed);

            for ( ; scheduleBeatIndex <= endBeatIndex; scheduleBeatIndex++ ) {
                // Each delay reduces to getTime(beat start) minus getTime(current beat start); if
                // these are 2500 and 2000, the task is due 500 ms from now. The current beat's
                // delay is 0 and fails the > 0 test, so it gets no task; its highlight was already
                // set above.
                double time = asStartPlayTime - currentTime + AutoShapeHelper
                        .getTime(0, beatShapeArr[scheduleBeatIndex].getStartTime(), speed);
                if ( time > 0 ) {
                    mTimer.schedule(new PlayTimerTask(mHandler, scheduleBeatIndex, 1), (long) time);
                }
            }
            // One more task, tagged 2 instead of the 1 on beat tasks, is due when the end beat
            // finishes.
            double time = asStartPlayTime - currentTime + AutoShapeHelper
                    .getTime(0, beatShapeArr[endBeatIndex].getEndTime(), speed);
            if ( time > 0 ) {
                mTimer.schedule(new PlayTimerTask(mHandler, endBeatIndex, 2), (long) time);
            }

            //播放开始监听回调
            if ( onPlayStartListener != null ) {
                onPlayStartListener.onPlayStart(this, startPlayingTime);
            }
        }
    }

    /**
     * Stops the schedule but leaves playBeatIndex alone, so the next doPlay resumes from the
     * highlighted beat; STATE_PREPARE_PLAYING is a state doPlay accepts.
     */
    @Override
    public void doPause() {
        synchronized ( playState ) {
            playState = PlayingState.STATE_PREPARE_PLAYING;

            cancleTask();

            if ( onPlayPauseListener != null ) {
                onPlayPauseListener.onPlayPasue(this);
            }
        }
    }

    /**
     * The new speed is stored in every state, so a later doPlay uses it, and the schedule is
     * rebuilt only while playing. The rebuild repeats doPlay's scheduling from playBeatIndex, with
     * asStartPlayTime re-anchored so that the current beat's start counts as now under the new
     * speed.
     */
    @Override
    public void doChangeSpeed( float speed ) {
        synchronized ( playState ) {
            this.speed = speed;
            if ( playState == PlayingState.STATE_PLAYING ) {
                //播放中，先取消任务列表
                cancleTask();

                //再重新生成任务列表
                mTimer = new Timer();
                MeasureShape endMeasureShape = measureShapeArr[playEndMeasureIndex];
                int endBeatIndex = endMeasureShape.getBeatShape(endMeasureShape.getBeatShapes().length - 1).getBeatIndex();
                int scheduleBeatIndex = playBeatIndex;

                long currentTime = System.currentTimeMillis();
                asStartPlayTime = currentTime - AutoShapeHelper.getTime(0, beatShapeArr[scheduleBeatIndex].getStartTime(), speed);

                for ( ; scheduleBeatIndex <= endBeatIndex; scheduleBeatIndex++ ) {
                    double time = asStartPlayTime - currentTime + AutoShapeHelper
                            .getTime(0, beatShapeArr[scheduleBeatIndex].getStartTime(), speed);
                    if ( time > 0 ) {
                        mTimer.schedule(new PlayTimerTask(mHandler, scheduleBeatIndex, 1), (long) time);
                    }
                }
                double time = asStartPlayTime - currentTime + AutoShapeHelper
                        .getTime(0, beatShapeArr[endBeatIndex].getEndTime(), speed);
                if ( time > 0 ) {
                    mTimer.schedule(new PlayTimerTask(mHandler, endBeatIndex, 2), (long) time);
                }
            }
        }
    }

    /**
     * Rebuilds all shapes for new track choices while keeping the playback position. The position
     * is read as a time and rebuilt, then searchPlayBeatIndexByTime places it in the new beats,
     * since the rebuilt arrays need not line up index for index with the old ones. The track
     * listener is called in both branches.
     */
    @Override
    public void doChangeTracksOrChangeShowState( Song song, int trackIndex, int trackIndex2 ) {
        boolean isPlaying = isPlaying();
        //播放中，播放状态为播放中，且播放时，先重新生成渲染信息和图形，再更新播放任务列表
        if ( isPlaying ) {
            //停止之前任务列表
            cancleTask();

            //重新生成渲染信息以及图形列表,重新计算播放时长
            initSongRenderInfor(song, trackIndex, trackIndex2);
            mAdapter.setMeasureGroupShapeArr(measureGroupShapeArr);
            //计算正常速度下已播放的时间
            double playTimeInSpeedNomal = Math.round(( System.currentTimeMillis() - asStartPlayTime ) * speed);

            //设置播放位置
            searchPlayBeatIndexByTime(playTimeInSpeedNomal);
            // The range is reset before scheduling, because the schedule reads
            // measureShapeArr[playEndMeasureIndex] from the rebuilt array.
            playStartMeasureIndex = 0;
            playEndMeasureIndex = measureShapeArr.length - 1;

            //重置任务
            mTimer = new Timer();
            MeasureShape endMeasureShape = measureShapeArr[playEndMeasureIndex];
            int endBeatIndex = endMeasureShape.getBeatShape(endMeasureShape.getBeatShapes().length - 1).getBeatIndex();
            for ( int scheduleBeatIndex = playBeatIndex ; scheduleBeatIndex <= endBeatIndex ; scheduleBeatIndex++ ) {
                double disTime = ( asStartPlayTime + AutoShapeHelper.getTime(0, beatShapeArr[scheduleBeatIndex].getStartTime(), speed) );
                // Each delay is taken against a fresh currentTimeMillis, so time spent in the loop
                // comes off later tasks; beats whose start already lies behind get no task.
                double time = disTime - System.currentTimeMillis();
                if ( time > 0 ) {
                    mTimer.schedule(new PlayTimerTask(mHandler, scheduleBeatIndex, 1), (long) time);
                }
            }

            double disTime = ( asStartPlayTime + AutoShapeHelper.getTime(0, beatShapeArr[endBeatIndex].getEndTime(), speed) );
            double time = disTime - System.currentTimeMillis();
            if ( time > 0 ) {
                mTimer.schedule(new PlayTimerTask(mHandler, endBeatIndex, 2), (long) time);
            }
            setPlayIndexsAndSelectedStateToView();
            mLayoutManager.scrollToPositionWithOffset(beatShapeArr[playBeatIndex].getGroupIndex(), 0);
        } else {
            // The old position is read before initSongRenderInfor replaces beatShapeArr; read
            // afterwards, playBeatIndex would point into the new track's beats.
            double playTimeInSpeedNomal = AutoShapeHelper.getTime(0, beatShapeArr[playBeatIndex].getStartTime(), 1);
            initSongRenderInfor(song, trackIndex, trackIndex2);
            mAdapter.setMeasureGroupShapeArr(measureGroupShapeArr);
            searchPlayBeatIndexByTime(playTimeInSpeedNomal);
            playStartMeasureIndex = 0;
            playEndMeasureIndex = measureShapeArr.length - 1;
            setPlayIndexsAndSelectedStateToView();
            mLayoutManager.scrollToPositionWithOffset(beatShapeArr[playBeatIndex].getGroupIndex(), 0);
        }
        if ( onTrackChangeListener != null ) {
            onTrackChangeListener.onTrackChanged(this);
        }

    }

    /**
     * Brings the playing beat's row into view with an animated scroll, but only when the list is
     * idle, so it does nothing while a drag or fling is in progress, and only when playBeatIndex
     * is in range. A row that is already fully visible causes no scroll.
     */
    @Override
    public void scrollToPlayingBeat() {
        if ( getScrollState() == SCROLL_STATE_IDLE && playBeatIndex < beatShapeArr.length ) {
            BeatShape beatShape = beatShapeArr[playBeatIndex];
            // Content Y at the viewport top; group positions are in the same content coordinates.
            float scrollPosition = getResetScrollPosition();
            float groupStartY = measureGroupShapeArr[beatShape.getGroupIndex()].getPositionStartY();
            float groupHeight = measureGroupShapeArr[beatShape.getGroupIndex()].getHeight();
            // The row starts above the viewport, so it scrolls up by the gap, which is a negative
            // distance.
            if ( groupStartY - scrollPosition < 0 ) {
                smoothScrollBy(0, Math.round(groupStartY - scrollPosition));
            } else if ( groupStartY + groupHeight - scrollPosition > getHeight() ) {
                // The row ends below the viewport: its top normally goes to the viewport top, but
                // if that would pass the end of content, the scroll goes only to the bottom.
                // Example: viewport 800, top at 1000, row at 1700 with height 300, totalHeight
                // 2400; 2400-800=1600 is below 1700, so it scrolls by 600, while with totalHeight
                // 5000 it scrolls by 700.
                if ( totalHeight - getHeight() < groupStartY ) {
                    smoothScrollBy(0, Math.round(totalHeight - getHeight() - scrollPosition));
                } else {
                    smoothScrollBy(0, Math.round(groupStartY - scrollPosition));
                }
            }
        }
    }

    /**
     * Returns the content Y at the viewport's top: the first visible group's startY minus its
     * item's Y in this view (window Y less this view's window Y). For example, startY 1200 with
     * the item 150 below this view's top gives 1050. Returns 0 when no bound holder matches the
     * first visible position.
     */
    private int getResetScrollPosition() {
        int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();
        for ( ProRecycleView.ViewHolder holder : mAdapter.getHolders() ) {
            if ( holder.measureGroupShapeView.getMeasureGroupShape().getGroupIndex() == firstVisibleItemPosition ) {
                int[] location = new int[2];
                holder.itemView.getLocationInWindow(location);
                int[] self = new int[2];
                getLocationInWindow(self);
                // location[1] - self[1] is the item's offset from this view's top; a first item
                // partly scrolled off gives a negative offset, e.g. startY 1200 at -150 gives
                // 1350.
                return (int) ( holder.measureGroupShapeView.getMeasureGroupShape().getPositionStartY() - ( location[1] - self[1] ) );
            }
        }
        return 0;
    }

    /**
     * 重复
     */
    @Override
    protected void doRepeat() {
        // Moves the highlight back to the first beat of the repeat start measure and leaves the
        // state at STATE_PREPARE_PLAYING, then passes needBackCount() to the repeat listener.
        playState = PlayingState.STATE_PREPARE_PLAYING;
        playBeatIndex = measureShapeArr[playStartMeasureIndex].getBeatShape(0).getBeatIndex();
        setPlayIndexsAndSelectedStateToView();
        scrollToPlayingBeat();
        if ( onPlayRepeatListener != null ) {
            onPlayRepeatListener.onRepeat(this, needBackCount());
        }
    }

    /**
     * Leaves the player stopped at beat 0 with the list at the top; the score listener always gets
     * null from this view.
     */
    @Override
    protected void doPlayerEnded() {
        playState = PlayingState.STATE_PREPARE_PLAYING;
        playBeatIndex = 0;
        setPlayIndexsAndSelectedStateToView();
        mLayoutManager.scrollToPositionWithOffset(0, 0);
        if ( onPlayEndedListener != null )
            onPlayEndedListener.onPlayEnded(this);
        if ( onScoreResultCreatedListener != null ) {
            onScoreResultCreatedListener.onResultCreated(null);
        }
    }

    /**
     * Returns to the same state doInit sets, without rebuilding any shapes.
     */
    @Override
    public void doRestart() {
        cancleTask();

        // Read before playState changes below; read afterwards, it would always be false and the
        // restart listener could not tell whether playback was running.
        boolean isPlaying = isPlaying();

        playState = PlayingState.STATE_PREPARE_PLAYING;
        isRepeatOpen = false;
        playBeatIndex = 0;
        playStartMeasureIndex = 0;
        playEndMeasureIndex = measureShapeArr.length - 1;
        speed = 1.0f;
        //全局变量的更改，并且更新渲染项
        setPlayIndexsAndSelectedStateToView();
        mLayoutManager.scrollToPositionWithOffset(0, 0);

        if ( onRestartListener != null ) {
            onRestartListener.onRestart(this, isPlaying);
        }

    }

    /**
     * Recomputes every measure's selection flags and every beat's playing flag from the current
     * fields, then refreshes all rows. Measures are selected only inside an open repeat range, and
     * the start and end flags are cleared everywhere before being set on the two range ends. One
     * beat, playBeatIndex, is marked playing, or none when that index is out of range.
     */
    @Override
    public void setPlayIndexsAndSelectedStateToView() {
        for ( int i = 0 ; i <= measureShapeArr.length - 1 ; i++ ) {
            if ( isRepeatOpen && i >= playStartMeasureIndex && i <= playEndMeasureIndex ) {
                measureShapeArr[i].setIsSelected(true);
            } else {
                measureShapeArr[i].setIsSelected(false);
            }
            measureShapeArr[i].setIsSelectedStart(false);
            measureShapeArr[i].setIsSelectedEnd(false);
        }
        if ( isRepeatOpen ) {
            measureShapeArr[playStartMeasureIndex].setIsSelectedStart(true);
            measureShapeArr[playEndMeasureIndex].setIsSelectedEnd(true);
        }
        for ( int i = 0, size = beatShapeArr.length ; i < size ; i++ ) {
            beatShapeArr[i].setIsPlaying(i == playBeatIndex);
        }

        // notifyDataSetChanged rebinds every row, so callers change their fields first and call
        // this once.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Does nothing unless repeat is open; otherwise it restores the whole-song range and keeps
     * playBeatIndex.
     */
    @Override
    public void closeRepeatMode() {
        if ( isRepeatOpen ) {
            isRepeatOpen = false;
            playStartMeasureIndex = 0;
            playEndMeasureIndex = measureShapeArr.length - 1;
            setPlayIndexsAndSelectedStateToView();
        }
    }

    /**
     * Ignored while repeat is already open. The highlight jumps to the first beat of startIndex;
     * both indices are used directly on measureShapeArr, so they must be valid measure indices.
     */
    @Override
    public void openRepeatMode( int startIndex, int endIndex ) {
        if ( !isRepeatOpen ) {
            isRepeatOpen = true;
            playStartMeasureIndex = startIndex;
            playEndMeasureIndex = endIndex;
            playBeatIndex = measureShapeArr[startIndex].getBeatShape(0).getBeatIndex();
            scrollToPlayingBeat();
            setPlayIndexsAndSelectedStateToView();
        }
    }

    /**
     * Moves the range start, and the highlight with it, to that measure's first beat; isRepeatOpen
     * is not checked.
     */
    @Override
    public void setRepeatStartIndex( int index ) {
        playStartMeasureIndex = index;
        playBeatIndex = measureShapeArr[index].getBeatShape(0).getBeatIndex();
        setPlayIndexsAndSelectedStateToView();
    }

    /**
     * Changing the end also sends the highlight back to the first beat of the range start, not to
     * the new end.
     */
    @Override
    public void setRepeatEndIndex( int index ) {
        playEndMeasureIndex = index;
        playBeatIndex = measureShapeArr[playStartMeasureIndex].getBeatShape(0).getBeatIndex();
        setPlayIndexsAndSelectedStateToView();
    }

    /**
     * Advances the highlight to index, scrolls its row into view if the list is idle, redraws, and
     * then reports the index to the listener.
     */
    @Override
    protected void onPlaying( int index ) {
        playBeatIndex = index;
        scrollToPlayingBeat();
        setPlayIndexsAndSelectedStateToView();
        if ( onPlayingListener != null ) {
            onPlayingListener.onPlayingIndex(index);
        }
    }

    @Override
    public int getCurrentSelectedMeaureIndex() {
        return beatShapeArr[playBeatIndex].getMeasureIndex();
    }

    @Override
    public boolean isRepeatOpen() {
        return isRepeatOpen;
    }

    @Override
    public int getTotalMeasureCount() {
        return measureShapeArr.length;
    }

    @Override
    public long getTotalTime() {
        return ( beatShapeArr.length - 1 ) > 0 ? Math.round(beatShapeArr[beatShapeArr.length - 1].getEndTime()) : 0;
    }

    /**
     * Sum of all row heights, set by initMeasureGroupAndPosition as the last row's endY;
     * scrollToPlayingBeat uses it to stop short of the end of content.
     */
    private float totalHeight;

    /**
     * 初始化矩阵渲染信息,包括所有的小节数，组数，组对应的小节数，以及指法弹奏的指法对应的节拍index
     */
    @Override
    public void initSongRenderInfor( Song song, int trackIndex, int trackIndex2 ) {
        // A null song leaves all shape arrays and totalHeight as they were.
        if ( song == null ) {
            return;
        }

        //根据谱子信息和渲染信息生成小节beat以及measure
        Holder holder = createBeatAndMeasureShapeWithInforAndTime(song, trackIndex);

        // Neighbour links come first because later steps read them: getMultipleRowsBeatMinWidth
        // uses each beat's next beat for chord and lyric spacing.
        initPreviousAndNextByBeatAndMeasure(holder);
        initPreviousAndNextChordInforByBeatAndMeasure(holder);
        // Headers and lyrics are set before initBaseWidth, which adds measureHeadWidth only to
        // measures flagged to draw one and reads each beat's lyric width.
        initMeasureHeadInfor(holder, trackIndex);
        initLyrics(holder);

        // A second track index of 0 or more adds a number-notation line, whose shapes are built
        // the same way and attached measure by measure. initNumberNotationInfor indexes both
        // measure arrays with the same i, so the second track needs at least as many measures as
        // the first.
        if ( trackIndex2 >= 0 ) {
            Holder numberNotationHolder = createBeatAndMeasureShapeWithInforAndTime(song, trackIndex2);
            initPreviousAndNextByBeatAndMeasure(numberNotationHolder);
            initLyrics(numberNotationHolder);
            initNumberNotationInfor(holder, numberNotationHolder);
        }

        //初始化基础长度(不经过滚动器长度)
        initBaseHeight(holder);
        initBaseWidth(holder);
        // Grouping runs last because it splits rows by the base widths computed just above.
        initMeasureGroupAndPosition(holder);

        // The fields are replaced only after every step has finished, so the view moves to the new
        // song in one set of assignments.
        measureShapeArr = holder.measureShapeArr;
        beatShapeArr = holder.beatShapeArr;
        measureGroupShapeArr = holder.measureGroupShapeArr;

        // Posted, so that measuring and layout run later on the view's message queue, after this
        // call and after the adapter update that follows it in callers such as doInit.
        post(new Runnable() {
            @Override
            public void run() {
                ProMultipleRowRecycleView.this.measure(-1, -1);
                ProMultipleRowRecycleView.this.requestLayout();
            }
        });
    }

    /**
     * 根据控件宽度将小节分组，并计算组、小节以及节拍的位置信息
     */
    private void initMeasureGroupAndPosition( Holder holder ) {
        // Works in two passes. The first walks the measures in order and closes a row when adding
        // the next measure would exceed getmWidth(), or at the last measure. The second gives
        // every row, measure and beat its x position and stacks the rows in y. It needs at least
        // one measure, since it reads measureShapeArr[0].
        List<MeasureGroupShape> measureGroupShapes = new ArrayList<>();
        MeasureShape measureShape = holder.measureShapeArr[0];
        // A row's width starts with the group start and end margins, before any measure is added.
        float groupWidth = measureShape.getShapeHelper().measureGroupStartWidth + measureShape.getShapeHelper().measureGroupEndWidth;
        int measureStartIndex = 0;
        int beatCount = 0;
        int total = holder.measureShapeArr.length;
        //加上下一小节超出控件宽度时结束当前组
        for ( int measureIndex = 0 ; measureIndex < total ; measureIndex++ ) {
            if ( measureIndex == 12 ) {
                Log.d("jfieji", "fjie");
            }
            measureShape = holder.measureShapeArr[measureIndex];
            MeasureShape nextMeasureShape = ( measureIndex < holder.measureShapeArr
                    .length - 1 ) ? holder.measureShapeArr[measureIndex + 1] : null;
            beatCount += measureShape.getBeatCount();
            // Worked example: view width 1000, margins 40, measures 300, 400 and 350. After
            // measure 0 the width is 340, and 340+400 fits; after measure 1 it is 740, and 740+350
            // is 1090, so row 0 holds measures 0-1 at width 740. Row 1 restarts at 40 and closes
            // at the last measure with 390.
            groupWidth += measureShape.getBaseWidth();
            if ( nextMeasureShape == null ) {
                AutoShapeHelper shapeHelper = new AutoShapeHelper(false);
                MeasureGroupShape measureGroupShape = new MeasureGroupShape(getContext(), shapeHelper);
                measureGroupShape.setMeasureStartIndex(measureStartIndex);
                measureGroupShape.setMeasureEndIndex(total - 1);
                measureGroupShape.setBeatCountInGroup(beatCount);
                measureGroupShape.setBaseWidth(groupWidth);
                // Only a row whose own width exceeds the view is flagged for horizontal scrolling,
                // and such a row gets no stretching in the second pass.
                measureGroupShape.setIsHorizontalNeedScroll(groupWidth > getmWidth());
                measureGroupShapes.add(measureGroupShape);
                groupWidth = measureShape.getShapeHelper().measureGroupStartWidth + measureShape.getShapeHelper().measureGroupEndWidth;
                measureStartIndex = measureIndex + 1;
                beatCount = 0;
            } else {
                float nextMeasureWidth = nextMeasureShape == null ? 0 : nextMeasureShape.getBaseWidth();
                // A measure is never split: one that is wider than the view ends up alone in its
                // row.
                if ( groupWidth + nextMeasureWidth > getmWidth() ) {
                    AutoShapeHelper shapeHelper = new AutoShapeHelper(false);
                    MeasureGroupShape measureGroupShape = new MeasureGroupShape(getContext(), shapeHelper);
                    measureGroupShape.setMeasureStartIndex(measureStartIndex);
                    measureGroupShape.setMeasureEndIndex(measureIndex);
                    measureGroupShape.setIsHorizontalNeedScroll(groupWidth > getmWidth());
                    measureGroupShape.setBeatCountInGroup(beatCount);
                    measureGroupShape.setBaseWidth(groupWidth);
                    measureGroupShapes.add(measureGroupShape);
                    groupWidth = measureShape.getShapeHelper().measureGroupStartWidth + measureShape.getShapeHelper().measureGroupEndWidth;
                    measureStartIndex = measureIndex + 1;
                    beatCount = 0;
                }
            }
        }

        float groupStart = 0, groupEnd, measureStart, measureEnd, beatStart, beatEnd, cursorRealPosition = 0,//实际像素位置绝对值
                startY = 0, endY = 0;
        holder.measureGroupShapeArr = new MeasureGroupShape[measureGroupShapes.size()];
        for ( int groupIndex = 0 ; groupIndex < holder.measureGroupShapeArr.length ; groupIndex++ ) {
            MeasureGroupShape measureGroupShape = measureGroupShapes.get(groupIndex);
            AutoShapeHelper shapeHelper = measureGroupShape.getShapeHelper();
            // Row helpers start from the same measured size as the measure helpers built in
            // createBeatAndMeasureShapeWithInforAndTime.
            shapeHelper.setMeasuredWidth(6);
            shapeHelper.setMeasuredHeight(5 * ScreenMeasureHelper.getInstance().getDensity());
            //加载基础渲染数组
            shapeHelper.addShowInfor(AutoShapeHelper.SHOW_TOP);
            shapeHelper.addShowInfor(AutoShapeHelper.SHOW_STAFF);
            shapeHelper.addShowInfor(AutoShapeHelper.SHOW_RHYTHM);
            shapeHelper.addShowInfor(AutoShapeHelper.SHOW_MEASURE_NUMBER);
            shapeHelper.addShowInfor(AutoShapeHelper.SHOW_BOTTOM);
            // Only the first row shows the song title, and only when the title is non-empty.
            if ( groupIndex == 0 && !TextUtils.isEmpty(holder.song.getMusicScore().getTitle()) ) {
                measureGroupShape.setTitle(holder.song.getMusicScore().getTitle());
                shapeHelper.addShowInfor(AutoShapeHelper.SHOW_TITLE);
            }

            //记录小节数量以及每个小节信息
            int measureCount = measureGroupShape.getMeasureEndIndex() - measureGroupShape.getMeasureStartIndex() + 1;
            measureGroupShape.setMeasureCount(measureCount);
            measureGroupShape.setStartTime(holder.measureShapeArr[measureGroupShape.getMeasureStartIndex()].getStartTime());
            measureGroupShape.setEndTime(holder.measureShapeArr[measureGroupShape.getMeasureEndIndex()].getEndTime());
            MeasureShape[] measureShapeArrInGroup = new MeasureShape[measureCount];
            for ( int i = measureGroupShape.getMeasureStartIndex(), max = i + measureCount, j = 0 ; i < max ; i++, j++ ) {
                measureShape = holder.measureShapeArr[i];
                measureShapeArrInGroup[j] = measureShape;
                //单元shapeHelper信息加入到组单元的组绘制描述类中
                shapeHelper.addShowInfor(measureShape.getShapeHelper());
                measureGroupShape.setMeasureShapeArr(measureShapeArrInGroup);
            }
            //计算偏移
            shapeHelper.setMeasuredOffsetY();

            //组以及小节的shapeHelper全部更新为组中shpeHelper，并且更新偏移值
            for ( int i = 0 ; i < measureGroupShape.getMeasureShapeArr().length ; i++ ) {
                // Each measure helper then takes the row helper's items back and recomputes its
                // offsets, so every measure in a row ends up with the row's items.
                measureGroupShape.getMeasureShapeArr()[i].getShapeHelper().addShowInfor(shapeHelper);
                measureGroupShape.getMeasureShapeArr()[i].getShapeHelper().setMeasuredOffsetY();
            }

            //计算组高度和偏移值
            endY = startY + shapeHelper.getTotalHeight();
            final float groupHeight = shapeHelper.getTotalHeight();

            groupStart = cursorRealPosition;
            int beatIndexInGroup = 0;
            groupEnd = 0;
            // cursorRealPosition is x as if all rows stood in one line; the row-relative and
            // measure-relative values below are differences from groupStart and measureStart.
            cursorRealPosition += shapeHelper.measureGroupStartWidth;

            // Leftover view width is shared evenly among the row's beats: width 1000, base 740 and
            // 13 beats give 20 extra per beat. Scrolling rows get 0 and keep their base widths.
            float averageDivider = measureGroupShape.isHorizontalNeedScroll() ? 0 : ( getmWidth() - measureGroupShape.getBaseWidth() ) / measureGroupShape
                    .getBeatCountInGroup();
            for ( int i = 0 ; i < measureShapeArrInGroup.length ; i++ ) {
                measureShape = measureShapeArrInGroup[i];
                measureStart = cursorRealPosition;

                cursorRealPosition += shapeHelper.measureStartWidth;
                cursorRealPosition += measureShape.isNeedDrawHeader() ? shapeHelper.measureHeadWidth : 0;
                // The first beat's supplement widens the measure head for a long lyric or a
                // number-notation lead-in, as set in getMultipleRowsBeatMinWidth.
                if ( measureShape.getBeatShape(0).isNeedSupplementMeasureHead() ) {
                    cursorRealPosition += measureShape.getBeatShape(0).getMeasureHeadSupplementWidth();
                }
                for ( int j = 0 ; j < measureShape.getBeatShapes().length ; j++ ) {
                    //实际长度
                    beatStart = cursorRealPosition;
                    BeatShape beatShape = measureShape.getBeatShape(j);
                    cursorRealPosition += beatShape.getBaseWidth() + averageDivider;
                    beatEnd = cursorRealPosition;

                    // Each beat stores its span three ways: in the single-line coordinate,
                    // relative to the row start and relative to the measure start.
                    beatShape.setPositionStartXInTotalAsSingleLine(beatStart);
                    beatShape.setPositionStartXInMeasureGroup(beatStart - groupStart);
                    beatShape.setPositionStartXInMeasure(beatStart - measureStart);

                    beatShape.setPositionEndXInTotalAsSingleLine(beatEnd);
                    beatShape.setPositionEndXInMeasureGroup(beatEnd - groupStart);
                    beatShape.setPositionEndXInMeasure(beatEnd - measureStart);

                    beatShape.setGroupIndex(groupIndex);
                    beatShape.setBeatIndexInGroup(beatIndexInGroup);
                    beatShape.setRealHeight(groupHeight);
                    beatShape.setRealWidth(beatEnd - beatStart);

                    beatShape.setPositionStartY(startY);
                    beatShape.setPositionEndY(endY);


                    // Lays out the number-notation beats mapped to this tab beat, starting at the
                    // tab beat's x in the measure. The advance depends on duration: 4 or more adds
                    // one unit, 2 adds two units plus one more when dotted, 1 adds four units, and
                    // other values add nothing. With unit 10 and values 4, dotted 2 and 1 starting
                    // at 50, the x values are 50, 60 and 90.
                    if ( beatShape.getNumberNotationBeatStartIndexInMeasure() <
                            beatShape.getNumberNotationBeatEndIndexInMeasure() ) {
                        float beatShapeOffsetX = beatShape.getPositionStartXInMeasure();
                        for ( int k = beatShape.getNumberNotationBeatStartIndexInMeasure() ; k < beatShape
                                .getNumberNotationBeatEndIndexInMeasure() ; k++ ) {
                            int duration = beatShape.getNumberNotationBeatShapeArr()[k].getBeatInfor().duration;
                            beatShape.getNumberNotationBeatShapeArr()[k].setPositionStartXInMeasure(beatShapeOffsetX);
                            beatShape.getNumberNotationBeatShapeArr()[k].setPositionStartXInTotalAsSingleLine(measureStart + beatShapeOffsetX);
                            if ( duration >= 4 ) {
                                beatShapeOffsetX += shapeHelper.unitNumberNotationWidth;
                            } else if ( duration == 2 ) {
                                beatShapeOffsetX += shapeHelper.unitNumberNotationWidth * 2;
                                if ( beatShape.getNumberNotationBeatShapeArr()[k].getBeatInfor().isDotted ) {
                                    beatShapeOffsetX += shapeHelper.unitNumberNotationWidth;
                                }
                            } else if ( duration == 1 ) {
                                beatShapeOffsetX += shapeHelper.unitNumberNotationWidth * 4;
                            }
                        }
                    }
                }
                cursorRealPosition += shapeHelper.measureEndWidth;
                // measureEnd is row-relative while cursorRealPosition stays single-line; itemWidth
                // is the measure's full width, end margin included.
                measureEnd = cursorRealPosition - groupStart;
                float itemWidth = cursorRealPosition - measureStart;
                measureShape.setPositionStartXInTotalAsSingleLine(measureStart);
                measureShape.setPositionStartXInMeasure(measureStart - measureStart);
                measureShape.setPositionStartXInGroup(measureStart - groupStart);

                measureShape.setPositionEndXInTotalAsSingleLine(cursorRealPosition);
                measureShape.setPositionEndXInMeasure(cursorRealPosition - measureStart);
                measureShape.setPositionEndXInGroup(measureEnd);

                measureShape.setWidth(itemWidth);
                measureShape.setHeight(groupHeight);
                measureShape.setPositionStartY(startY);
                measureShape.setPositionEndY(endY);

                beatIndexInGroup++;
            }
            // The row width is taken from the laid-out positions, so a stretched row comes out
            // near the view width rather than its base width: 740 + 13×20 = 1000.
            cursorRealPosition += shapeHelper.measureGroupEndWidth;
            groupEnd = cursorRealPosition - groupStart;
            groupWidth = cursorRealPosition - groupStart;

            measureGroupShape.setPositionStartXInTotalAsSingleLine(groupStart);
            measureGroupShape.setPositionEndXInTotalAsSingleLine(cursorRealPosition);
            measureGroupShape.setPositionStartXInGroup(groupStart - groupStart);
            measureGroupShape.setPositionEndXInGroup(groupEnd);

            measureGroupShape.setGroupIndex(groupIndex);

            measureGroupShape.setPositionStartY(startY);
            measureGroupShape.setPositionEndY(endY);

            measureGroupShape.setWidth(groupWidth);
            measureGroupShape.setHeight(groupHeight);

            startY = endY;
            holder.measureGroupShapeArr[groupIndex] = measureGroupShape;
        }
        // The last row's endY is the content height.
        this.totalHeight = endY;
    }

    /**
     * 初始化基础宽度集工作
     */
    private void initBaseWidth( Holder holder ) {
        // Three passes in a fixed order: note drawing data for every beat, then every beat's
        // minimum width, then each measure's base width as the sum of its margins, head,
        // first-beat supplement and beat widths. All beat widths must exist before the measure
        // pass, which also reads the head supplement that the width pass may set on a first beat.
        for ( int i = 0 ; i < holder.beatShapeArr.length ; i++ ) {
            holder.beatShapeArr[i].initDrawNotesInfor();
        }

        for ( int i = 0 ; i < holder.beatShapeArr.length ; i++ ) {
            BeatShape beatShape = holder.beatShapeArr[i];
            AutoShapeHelper shapeHelper = beatShape.getShapeHelper();
            beatShape.setBaseWidth(getMultipleRowsBeatMinWidth(shapeHelper, holder.measureShapeArr[beatShape
                    .getMeasureIndex()], beatShape));
        }

        for ( int i = 0 ; i < holder.measureShapeArr.length ; i++ ) {
            MeasureShape measureShape = holder.measureShapeArr[i];
            float baseWidth = 0;
            AutoShapeHelper shapeHelper = measureShape.getShapeHelper();
            baseWidth += shapeHelper.measureStartWidth;
            baseWidth += measureShape.isNeedDrawHeader() ? shapeHelper.measureHeadWidth : 0;
            baseWidth += measureShape.getBeatShape(0).isNeedSupplementMeasureHead() ? measureShape
                    .getBeatShape(0).getMeasureHeadSupplementWidth() : 0;

            for ( int j = 0 ; j < measureShape.getBeatShapes().length ; j++ ) {
                baseWidth += measureShape.getBeatShape(j).getBaseWidth();
            }
            baseWidth += shapeHelper.measureEndWidth;
            measureShape.setBaseWidth(baseWidth);
        }
    }

    /**
     * Returns the widest of four needs: the helper's base beat width, the chord box width when
     * this beat and the next both draw a chord, the lyric spacing, and the number-notation width.
     * The next beat may sit in the following measure, since the links run across the whole track.
     * As a side effect, it sets the head supplement on a measure's first beat.
     */
    public float getMultipleRowsBeatMinWidth( AutoShapeHelper shapeHelper, MeasureShape measureShape,
            BeatShape beatShape ) {

        BeatShape nextBeatShape = beatShape.getNextBeatShape();

        boolean isNextBeatDrawChord = ( ( nextBeatShape == null ) ? false : nextBeatShape.isDrawChord() );
        boolean isDrawChord = beatShape.isDrawChord();
        float chordWidth = ( isDrawChord && isNextBeatDrawChord ) ? shapeHelper.mChordInforWidth : 0;
        float beatWidth = shapeHelper.baseBeatWidth;
        float width = Math.max(beatWidth, chordWidth);

        float thisLyricWidth = beatShape.getLyricWidth();
        float nextLyricWidth = nextBeatShape == null ? 0 : nextBeatShape.getLyricWidth();
        float lyricWidth = 0;
        float thisBeatNumberNotationWidth = 0;
        // With number notation shown, no lyric spacing is computed here, and the head supplement
        // is copied from the measure's first number-notation beat.
        if ( shapeHelper.contains(AutoShapeHelper.SHOW_NUMBER_NOTATION) ) {
            thisBeatNumberNotationWidth = beatShape.getNumberNotationBeatWidth(measureShape);
            if ( beatShape.getBeatIndexInMeaure() == 0 ) {
                beatShape.setNeedSupplementMeasureHead(beatShape.getNumberNotationBeatShapeArr()[0]
                        .isNeedSupplementMeasureHead());
                beatShape.setMeasureHeadSupplementWidth(beatShape.getNumberNotationBeatShapeArr()[0]
                        .getMeasureHeadSupplementWidth());
            }
        } else if ( beatShape.getBeatIndexInMeaure() == 0 ) {
            // For a first beat without number notation, half its lyric plus the divider must fit
            // before the beat. Example: start width 20, head 30, divider 10; a lyric of 80 needs
            // 50, which fits exactly, while 100 needs 60 and adds a supplement of 10.
            float offsetXStartBeat = shapeHelper.measureStartWidth + ( measureShape.isNeedDrawHeader() ? shapeHelper.measureHeadWidth : 0 );
            if ( thisLyricWidth / 2 + shapeHelper.mLyricDivider > offsetXStartBeat ) {
                beatShape.setMeasureHeadSupplementWidth(thisLyricWidth / 2 + shapeHelper.mLyricDivider - offsetXStartBeat);
                beatShape.setNeedSupplementMeasureHead(true);
            }
            // Like an inner beat, the first beat reserves half of its own lyric and half of the
            // next one, plus the divider; in a one-beat measure this branch is taken rather than
            // the last-beat branch.
            lyricWidth = ( thisLyricWidth + nextLyricWidth ) / 2 + shapeHelper.mLyricDivider;
        } else if ( measureShape.getBeatShapes().length - 1 == beatShape
                .getBeatIndexInMeaure() ) {
            // The last beat reserves only half of its own lyric, with no divider.
            lyricWidth = thisLyricWidth / 2;
        } else {
            lyricWidth = ( thisLyricWidth + nextLyricWidth ) / 2 + shapeHelper.mLyricDivider;
        }

        return Math.max(thisBeatNumberNotationWidth, Math.max(lyricWidth, width));
    }

    /**
     * Every beat and measure starts from the view height given by getmHeight().
     */
    private void initBaseHeight( Holder holder ) {
        for ( int i = 0 ; i < holder.beatShapeArr.length ; i++ ) {
            BeatShape beatShape = holder.beatShapeArr[i];
            beatShape.setBaseHeight(getmHeight());
        }
        for ( int i = 0 ; i < holder.measureShapeArr.length ; i++ ) {
            MeasureShape measureShape = holder.measureShapeArr[i];
            measureShape.setBaseHeight(getmHeight());
        }
    }

    /**
     * 初始化简谱信息
     */
    private void initNumberNotationInfor( Holder holder, Holder numberNotationHolder ) {
        // Pairs each tab beat with a run of number-notation beats in the same measure, using
        // rounded start and end times. preendIndex is a cursor into the measure's number-notation
        // beats: a tab beat's run starts at the cursor and ends after the first number-notation
        // beat whose end reaches the tab beat's end.
        for ( int i = 0, size = holder.measureShapeArr.length ; i < size ; i++ ) {
            MeasureShape measureShape = holder.measureShapeArr[i];
            MeasureShape numberNotationMeasureShape = numberNotationHolder.measureShapeArr[i];
            //加载简谱信息
            measureShape.getShapeHelper().addShowInfor(AutoShapeHelper.SHOW_NUMBER_NOTATION);
            measureShape.setDrawNumeration(true);
            measureShape.setNumberNotationMeasureShape(numberNotationMeasureShape);
            int preendIndex = 0;
            for ( int j = 0 ; j < measureShape.getBeatShapes().length ; j++ ) {
                measureShape.getBeatShape(j).setNumberNotationBeatShapeArr(numberNotationMeasureShape.getBeatShapes());
                measureShape.getBeatShape(j).setNumberNotationBeatStartIndexInMeasure(preendIndex);
                measureShape.getBeatShape(j).setNumberNotationBeatStartIndexInMeasure(j == 0 ? 0 : preendIndex);
                long startTime = Math.round(measureShape.getBeatShape(j).getStartTime());
                long endTime = Math.round(measureShape.getBeatShape(j).getEndTime());
                // Example: tab beats 0-500 and 500-1000, number-notation beats 0-250, 250-500 and
                // 500-1000. Tab beat 0 scans to the second beat, whose end of 500 reaches 500,
                // giving the run 0 to 2; tab beat 1 starts at 2 and gets 2 to 3. If the
                // number-notation beat at the cursor starts before the tab beat, the run is empty.
                if ( preendIndex >= numberNotationMeasureShape.getBeatShapes().length || Math.round(numberNotationMeasureShape.getBeatShape(preendIndex)
                        .getStartTime()) >= startTime ) {
                    for ( int k = preendIndex ; k < numberNotationMeasureShape.getBeatShapes().length ; k++ ) {
                        if ( Math.round(numberNotationMeasureShape.getBeatShape(k).getEndTime()) >= endTime ) {
                            preendIndex = k + 1;
                            measureShape.getBeatShape(j).setNumberNotationBeatEndIndexInMeasure(preendIndex);
                            break;
                        }
                    }
                } else {
                    measureShape.getBeatShape(j).setNumberNotationBeatEndIndexInMeasure(preendIndex);
                }
            }
        }
    }

    /**
     * 初始化歌词渲染信息
     */
    private void initLyrics( Holder holder ) {
        // Each lyric entry names its beat by beatRenderIndex, which is used directly as an index
        // into this track's beat array; a null lyric array means no lyrics. The text and its base
        // width are set for every entry, but SHOW_LYRICS is added only for non-empty text.
        BeatShape[] beatShapeArr = holder.beatShapeArr;
        LyricsRender[] lyricsRenderArr = holder.song.getMusicScoreRender().trackRenderArr[holder.trackIndex]
                .lyricsRenderArr;
        for ( int i = 0 ; lyricsRenderArr != null && i < lyricsRenderArr.length ; i++ ) {
            BeatShape beatShape = beatShapeArr[lyricsRenderArr[i].beatRenderIndex];
            beatShape.setLyric(lyricsRenderArr[i].data);
            beatShape.initLyricsBaseWidth();
            AutoShapeHelper shapeHelper = beatShape.getShapeHelper();
            if ( !TextUtils.isEmpty(lyricsRenderArr[i].data) )
                shapeHelper.addShowInfor(AutoShapeHelper.SHOW_LYRICS);
        }
    }

    /**
     * 初始化小节头信息
     */
    private void initMeasureHeadInfor( Holder holder, int trackIndex ) {
        // The first measure always draws a header, and a later one only when time signature, tempo
        // or key differs from the last header drawn. Every header shows tempo and key, plus capo
        // when the track's capo is not 0. Example: measures in 4/4, 3/4 and 3/4 at one tempo and
        // key get headers on measures 0 and 1 only.
        int measureDenominator = 0, measureNumerator = 0, tempo = 0, key = 0, capo =
                holder.song
                        .getMusicScoreRender().trackRenderArr[trackIndex].capo;

        for ( int i = 0 ; i < holder.measureShapeArr.length ; i++ ) {
            MeasureShape measureShape = holder.measureShapeArr[i];
            MeasureInfor measureInfor = measureShape.getMeasureInfor();
            if ( i == 0 ) {
                //第一小节都需要画分子分母
                measureShape.setIsNeedDrawHeader(true);
                measureDenominator = measureInfor.denominator;
                measureNumerator = measureInfor.numerator;
                tempo = measureInfor.tempo;
                key = measureInfor.key;
                if ( capo != 0 ) {
                    measureShape.getShapeHelper().addShowInfor(AutoShapeHelper.SHOW_CAPO);
                }
                measureShape.getShapeHelper().addShowInfor(AutoShapeHelper.SHOW_TEMPO);
                measureShape.getShapeHelper().addShowInfor(AutoShapeHelper.SHOW_KEY);
            } else if ( measureDenominator != measureInfor.denominator || measureNumerator != measureInfor.numerator || tempo != measureInfor.tempo || key != measureInfor.key ) {
                //与前一小节中分子分母变化需要画
                measureShape.setIsNeedDrawHeader(true);
                measureDenominator = measureInfor.denominator;
                measureNumerator = measureInfor.numerator;
                tempo = measureInfor.tempo;
                key = measureInfor.key;
                if ( capo != 0 ) {
                    measureShape.getShapeHelper().addShowInfor(AutoShapeHelper.SHOW_CAPO);
                }
                measureShape.getShapeHelper().addShowInfor(AutoShapeHelper.SHOW_TEMPO);
                measureShape.getShapeHelper().addShowInfor(AutoShapeHelper.SHOW_KEY);
            }
        }
    }

    /**
     * 设置每个节拍生效的和弦信息以及需要绘制的和弦信息，并加载和弦、闷音、泛音的显示信息
     */
    private void initPreviousAndNextChordInforByBeatAndMeasure( Holder holder ) {

        // The first loop carries a chord forward within a measure: a beat without a chord inherits
        // the previous beat's, and only a change of chord name is drawn. The carried chord resets
        // at each measure, so a measure's first chord is drawn even if it repeats the last one.
        // Example: chords C, none, C, G give effective C, C, C, G and drawn C, none, none, G.
        MeasureShape[] measureShapeArr = holder.measureShapeArr;
        for ( int i = 0 ; i < measureShapeArr.length ; i++ ) {
            ChordInfor effectChordInfor = null;
            MeasureShape measureShape = measureShapeArr[i];
            for ( int j = 0 ; j < measureShape.getBeatShapes().length ; j++ ) {
                BeatShape beatShape = measureShape.getBeatShape(j);
                BeatInfor beatInfor = beatShape.getBeatInfor();
                ChordInfor thisEffectChordInfor = beatInfor.chordInfor != null ? beatInfor.chordInfor : effectChordInfor;
                ChordInfor needShowChordInfor = ( thisEffectChordInfor == null ) ? null : effectChordInfor != null
                        && effectChordInfor.name.equals(thisEffectChordInfor.name) ? null : thisEffectChordInfor;

                beatShape.setEffectChordInfor(thisEffectChordInfor);
                beatShape.setDrawChordInfor(needShowChordInfor);
                effectChordInfor = thisEffectChordInfor;
            }
        }

        BeatShape[] beatShapeArr = holder.beatShapeArr;
        for ( int i = 0 ; i < beatShapeArr.length ; i++ ) {
            // The beats of one measure were constructed with the same helper object in
            // createBeatAndMeasureShapeWithInforAndTime, and the contains checks keep each show
            // item from being added twice.
            AutoShapeHelper shapeHelper = beatShapeArr[i].getShapeHelper();

            BeatInfor beatInfor = beatShapeArr[i].getBeatInfor();

            if ( shapeHelper.contains(AutoShapeHelper.SHOW_PALM_MUTE) && shapeHelper.contains(AutoShapeHelper.SHOW_HARMONIC) && shapeHelper
                    .contains(AutoShapeHelper.SHOW_CHORD_NAME) ) {
                continue;
            }
            // The note scan is skipped once both palm mute and harmonic are present, while the
            // chord check below still runs.
            if ( !( shapeHelper.contains(AutoShapeHelper.SHOW_PALM_MUTE) && shapeHelper.contains(AutoShapeHelper.SHOW_HARMONIC) ) )
                for ( int j = 0 ; j < beatInfor.noteInforArr.size() ; j++ ) {
                    NoteInfor noteInfor = beatInfor.noteInforArr.get(j);
                    //闷音
                    if ( noteInfor.isPalmMute && !shapeHelper.contains(AutoShapeHelper.SHOW_PALM_MUTE) ) {
                        shapeHelper.addShowInfor(AutoShapeHelper.SHOW_PALM_MUTE);
                    }
                    //泛音
                    if ( noteInfor.harmonic > 0 && !shapeHelper.contains(AutoShapeHelper.SHOW_HARMONIC) ) {
                        shapeHelper.addShowInfor(AutoShapeHelper.SHOW_HARMONIC);
                    }
                }
            if ( beatInfor.chordInfor != null && !shapeHelper.contains(AutoShapeHelper.SHOW_CHORD_NAME) ) {
                shapeHelper.addShowInfor(AutoShapeHelper.SHOW_CHORD_NAME);
                // The diagram goes with the chord name unless justShowChordName() is true; only
                // beats with their own chord, not inherited ones, add these items.
                if ( !justShowChordName() ) {
                    shapeHelper.addShowInfor(AutoShapeHelper.SHOW_CHORD_DIAGRAM);
                }
            }
        }
    }

    /**
     * 初始化，上一个节点和下个节点的beat和measureShape
     */
    private void initPreviousAndNextByBeatAndMeasure( Holder holder ) {
        //设置每个节拍和小节的上一个小节beat和measure
        BeatShape[] beatShapeArr = holder.beatShapeArr;
        // Links each measure to its previous shape and to both neighbours' info and render data,
        // and each beat to both neighbour shapes and their info and render data. Beats are linked
        // over the whole track array, so the last beat of one measure points at the first beat of
        // the next; the first and last items get null.
        MeasureShape[] measureShapeArr = holder.measureShapeArr;
        for ( int i = 0 ; i < measureShapeArr.length ; i++ ) {
            MeasureShape preMeasureShape = i == 0 ? null : measureShapeArr[i - 1];
            MeasureShape thisMeasureShape = measureShapeArr[i];
            MeasureShape nextMeasureShape = i == measureShapeArr.length - 1 ? null : measureShapeArr[i + 1];
            thisMeasureShape.setPreMeasureShape(preMeasureShape);
            thisMeasureShape.setPreMeasureInfor(preMeasureShape == null ? null : preMeasureShape.getMeasureInfor());
            thisMeasureShape.setPreMeasureRender(preMeasureShape == null ? null : preMeasureShape.getMeasureRender());

            thisMeasureShape.setNextMeasureInfor(nextMeasureShape == null ? null : nextMeasureShape.getMeasureInfor());
            thisMeasureShape.setNextMeasureRender(nextMeasureShape == null ? null : nextMeasureShape.getMeasureRender());
        }

        for ( int i = 0 ; i < beatShapeArr.length ; i++ ) {
            BeatShape preBeatShape = i == 0 ? null : beatShapeArr[i - 1];
            BeatShape thisBeatShape = beatShapeArr[i];
            BeatShape nextBeatShape = i == beatShapeArr.length - 1 ? null : beatShapeArr[i + 1];
            thisBeatShape.setPreBeatShape(preBeatShape);
            thisBeatShape.setPreBeatInfor(preBeatShape == null ? null : preBeatShape.getBeatInfor());
            thisBeatShape.setPreChordInfor(preBeatShape == null ? null : preBeatShape.getChordInfor());
            thisBeatShape.setPreBeatRender(preBeatShape == null ? null : preBeatShape.getBeatRender());

            thisBeatShape.setNextBeatInfor(nextBeatShape == null ? null : nextBeatShape.getBeatInfor());
            thisBeatShape.setNextBeatRender(nextBeatShape == null ? null : nextBeatShape.getBeatRender());
            thisBeatShape.setNextBeatShape(nextBeatShape);
        }
    }

    /**
     * 根据谱子信息和渲染信息生成小节beat以及measure
     */
    private Holder createBeatAndMeasureShapeWithInforAndTime( Song song, int trackIndex ) {
        // Builds one measure shape per render measure and one beat shape per render beat, walking
        // the render beats with a single running index across measures. Each measure's beats come
        // from the MeasureInfor its render entry points to, so the render beat order must follow
        // those infos, and all beats of a measure share that measure's new AutoShapeHelper.
        MusicScoreInfor musicScoreInfor = song.getMusicScoreInfor();
        MusicScoreRender musicScoreRender = song.getMusicScoreRender();

        TrackInfor trackInfor = musicScoreInfor.trackInforArr.get(trackIndex);
        List<MeasureInfor> measureInforArr = trackInfor.measureInforArr;

        TrackRender trackRender = musicScoreRender.trackRenderArr[trackIndex];
        MeasureRender[] measureRenderArr = trackRender.measureRenderArr;
        BeatRender[] beatRenderArr = trackRender.beatRenderArr;

        MeasureShape[] measureShapeArr = new MeasureShape[measureRenderArr.length];
        BeatShape[] beatShapeArr = new BeatShape[beatRenderArr.length];
        int measureIndex = 0, beatIndex = 0, beatIndexInMeasure = 0;
        byte capo = trackRender.capo;
        double[] beatTimeArr = trackRender.beatTimeArr;
        double[] beatTimeOffsetArr = trackRender.beatTimeOffsetArr;

        while ( measureIndex < measureShapeArr.length ) {
            AutoShapeHelper shapeHelper = new AutoShapeHelper(false);
            shapeHelper.setMeasuredWidth(6);
            shapeHelper.setMeasuredHeight(5 * ScreenMeasureHelper.getInstance().getDensity());
            MeasureShape measureShape = new MeasureShape(getContext(), shapeHelper);
            MeasureRender measureRender = measureRenderArr[measureIndex];
            measureShape.setMeasureRender(measureRender);

            // A render measure reaches its info through measureInforIndex, not by its own position
            // in the array.
            MeasureInfor measureInfor = measureInforArr.get(measureRenderArr[measureIndex].measureInforIndex);
            BeatShape[] beatShapeArrInMeasure = new BeatShape[measureInfor.beatInforArr.size()];
            beatIndexInMeasure = 0;
            while ( beatIndexInMeasure < measureInfor.beatInforArr.size() ) {
                BeatShape beatShape = new BeatShape(getContext(), shapeHelper);
                beatShape.setBeatRender(beatRenderArr[beatIndex]);
                beatShape.setMeasureIndex(measureIndex);
                beatShape.setBeatIndex(beatIndex);
                beatShape.setBeatIndexInMeaure(beatIndexInMeasure);
                //赋值start和end时间
                beatShape.setStartTime(beatTimeOffsetArr[beatIndex] * 1000);
                beatShape.setEndTime(( beatIndex == beatShapeArr.length - 1 ? ( beatTimeOffsetArr[beatIndex] + beatTimeArr[beatIndex] ) : beatTimeOffsetArr[beatIndex + 1] ) * 1000);
                //赋值beatInfor
                BeatInfor beatInfor = measureInfor.beatInforArr.get(beatIndexInMeasure);
                beatShape.setBeatInfor(beatInfor);
                beatShapeArr[beatIndex] = beatShape;
                beatShapeArrInMeasure[beatIndexInMeasure] = beatShape;

                beatIndexInMeasure++;
                beatIndex++;
            }
            //设置measure的时间
            measureShape.setStartTime(beatShapeArrInMeasure[0].getStartTime());
            measureShape.setEndTime(beatShapeArrInMeasure[beatShapeArrInMeasure.length - 1].getEndTime());

            measureShape.setBeatShapes(beatShapeArrInMeasure);
            measureShape.setMeasureInfor(measureInfor);
            measureShape.setMeasureCount(measureShapeArr.length);
            measureShape.setMeasureIndex(measureIndex);
            measureShape.setCapo(capo);
            measureShapeArr[measureIndex] = measureShape;
            measureIndex++;
        }

        //看是否是含有连音类型
        for ( measureIndex = 0 ; measureIndex < measureShapeArr.length ; measureIndex++ ) {
            MeasureShape measureShape = measureShapeArr[measureIndex];
            MeasureInfor measureInfor = measureShape.getMeasureInfor();
            if ( measureInfor.parseInfor != null && measureInfor.parseInfor.tupletInfor != null ) {
                measureShape.getShapeHelper().addShowInfor(AutoShapeHelper.SHOW_TUPLET);
            }
        }

        // The holder carries the track index and song along with the arrays, so later steps can
        // read that track's lyrics and capo.
        Holder holder = new Holder();
        holder.beatShapeArr = beatShapeArr;
        holder.measureShapeArr = measureShapeArr;
        holder.trackIndex = trackIndex;
        holder.song = song;

        return holder;
    }

    @Override
    public double getPlayingTime() {
        // Returns 0 for an empty beat array, as after release, instead of indexing it.
        return beatShapeArr.length == 0 ? 0 : AutoShapeHelper.getTime(0, beatShapeArr[playBeatIndex].getStartTime(), speed);
    }

    @Override
    public boolean isPlaying() {
        return playState == PlayingState.STATE_PLAYING;
    }

    /**
     * doPause cancels the tasks and fires the pause listener before the arrays are emptied; after
     * that, the view shows no rows and the counts return 0 until the next doInit.
     */
    @Override
    public void release() {
        doPause();
        measureGroupShapeArr = new MeasureGroupShape[0];
        measureShapeArr = new MeasureShape[0];
        beatShapeArr = new BeatShape[0];
        mAdapter.setMeasureGroupShapeArr(measureGroupShapeArr);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onChildViewAttachedToWindow( View view ) {

    }

    @Override
    public void onChildViewDetachedFromWindow( View view ) {

    }


    /**
     * A tapped beat pauses playback just as doPause does, listener call included. The tapped beat
     * then becomes the highlighted beat and is scrolled into view before the selection listener
     * runs.
     */
    @Override
    public void onItemSelected( BeatShape beatShape, int index, int positionXInWindow, int positionYInWindow ) {
        synchronized ( playState ) {
            playState = PlayingState.STATE_PREPARE_PLAYING;

            cancleTask();

            if ( onPlayPauseListener != null ) {
                onPlayPauseListener.onPlayPasue(this);
            }

            playBeatIndex = index;
            scrollToPlayingBeat();
            setPlayIndexsAndSelectedStateToView();

            if ( onItemSelecteListener != null ) {
                onItemSelecteListener.onItemSelected(beatShape, index, positionXInWindow, positionYInWindow);
            }
        }
    }

    public float getTotalHeight() {
        return totalHeight;
    }

    /**
     * 播放中，播放位置变化时将该组的横向滚动复位
     */
    @Override
    public void onPlayingIndexChanged( Object tab, BeatShape newBeat ) {
        // Acts only while playing; tab is cast to ProMeasureGroupShapeView, so callers must pass
        // that type, and its horizontal scroll is reset.
        if ( isPlaying() ) {
            ProMeasureGroupShapeView measureGroupShapeView = (ProMeasureGroupShapeView) tab;
            measureGroupShapeView.scrollToReset();
        }
    }

    /**
     * 在停下来的时候位置刷新
     */
    @Override
    public void onScrollStateChanged( int state ) {
        super.onScrollStateChanged(state);
        // While playing, if the user left the playing row off screen, the list jumps back to it
        // without animation.
        if ( state == SCROLL_STATE_IDLE && isPlaying() ) {
            // Unlike scrollToPlayingBeat, both cases put the row's top at the viewport top, with
            // no clamp at the end of content.
            BeatShape beatShape = beatShapeArr[playBeatIndex];
            float scrollPosition = getResetScrollPosition();
            float groupStartY = measureGroupShapeArr[beatShape.getGroupIndex()].getPositionStartY();
            float groupHeight = measureGroupShapeArr[beatShape.getGroupIndex()].getHeight();
            if ( groupStartY - scrollPosition < 0 ) {
                mLayoutManager.scrollToPositionWithOffset(beatShape.getGroupIndex(), 0);
            } else if ( groupStartY + groupHeight - scrollPosition > getHeight() ) {
                mLayoutManager.scrollToPositionWithOffset(beatShape.getGroupIndex(), 0);
            }
        }
    }
}
