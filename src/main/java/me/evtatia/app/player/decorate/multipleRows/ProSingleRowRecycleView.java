/*
 * Shows a song track as one horizontal row of measures and plays it back with a Timer. Each
 * measure is its own group. initSongRenderInfor turns a Song track into beat, measure and group
 * shapes: it links neighbours, resolves chords, headers, lyrics and an optional number-notation
 * track, computes widths, and lays out x positions along a single line. The results replace
 * measureShapeArr, beatShapeArr and measureGroupShapeArr, which the adapter and every playback
 * method read. Playback state is shared by doPlay, doPause, doChangeSpeed, the track-change path,
 * onPlaying and the repeat methods: playState, playBeatIndex, the loop range
 * playStartMeasureIndex..playEndMeasureIndex, speed and asStartPlayTime. After changing any index,
 * they call setPlayIndexsAndSelectedStateToView and then usually scrollToPlayingBeat.
 */
package me.evtatia.app.player.decorate.multipleRows;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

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

/**
 * A horizontal player view. Each constructor passes false to init, and scrolling and positioning
 * use x coordinates measured along one continuous line.
 */
public class ProSingleRowRecycleView extends ProRecycleView{


	public ProSingleRowRecycleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(false);
	}

	public ProSingleRowRecycleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(false);
	}

	public ProSingleRowRecycleView(Context context) {
		super(context);
		init(false);
	}

	protected void init(boolean isVertical) {
		super.init(isVertical);
	}

	@Override
	public int getBeatCounts(){
		// Counts beats across the whole track, because beatShapeArr is the flat array built over
		// all measures.
		return beatShapeArr.length;
	}

	@Override
	public void doInit(Song song, int trackIndex, int numberNotationtrackIndex) {
		// The state is held at STATE_DEFAULT while the shapes are rebuilt, and doPlay refuses to
		// start in that state. It ends in STATE_PREPARE_PLAYING, which is the state doPlay needs.
		synchronized (playState) {
			playState = PlayingState.STATE_DEFAULT;
			// If song is null, this returns early and the arrays from the previous song stay in
			// place, so the indexes below are computed from those arrays.
			initSongRenderInfor(song, trackIndex, numberNotationtrackIndex);
			isRepeatOpen = false;
			playBeatIndex = 0;
			playStartMeasureIndex = 0;
			// With no repeat loop, the play range covers every measure. An empty track makes this
			// index -1.
			playEndMeasureIndex = measureShapeArr.length - 1;
			speed = 1f;
			mAdapter.setMeasureGroupShapeArr(measureGroupShapeArr);
			setPlayIndexsAndSelectedStateToView();
			playState = PlayingState.STATE_PREPARE_PLAYING;
			if (onInitedListener != null) {
				onInitedListener.onInited(this);
			}
		}
	}

	@Override
	public void setGameMode() {
	}

	@Override
	public void doPlay() {
		synchronized (playState) {
			// Starts only when there are beats and the view has been prepared, either by doInit, a
			// pause, an end or a repeat. Calling it while already playing does nothing.
			if (beatShapeArr.length > 0 && (playState != PlayingState.STATE_PLAYING && playState != PlayingState.STATE_DEFAULT)) {
				playState = PlayingState.STATE_PLAYING;
				// Any tasks still queued from an earlier run are cancelled before new ones are
				// scheduled, so beats do not fire twice.
				cancleTask();
				setPlayIndexsAndSelectedStateToView();
				scrollToPlayingBeat();
				int startPlayingTime = (int) (beatShapeArr[playBeatIndex].getStartTime() / speed);

				mTimer = new Timer();
				MeasureShape measureShape = measureShapeArr[playEndMeasureIndex];
				// Global index of the last beat in the end measure of the loop. With no loop, that
				// is the final beat of the song.
				int endBeatIndex = measureShape.getBeatShape(measureShape.getBeatShapes().length - 1).getBeatIndex();
				int scheduleBeatIndex = playBeatIndex;
				long currentTimeMillis = System.currentTimeMillis();
				// Sets the clock base so that each delay below works out to getTime(beat) minus
				// getTime(current beat). For example, a current value of 2000 and a beat value of
				// 2500 give a delay of 500 ms.
				asStartPlayTime = currentTimeMillis - AutoShapeHelper.getTime(0, beatShapeArr[scheduleBeatIndex].getStartTime(), speed);
				for (; scheduleBeatIndex <= endBeatIndex; scheduleBeatIndex++) {
					double disTime = asStartPlayTime - currentTimeMillis + AutoShapeHelper.getTime(0, beatShapeArr[scheduleBeatIndex].getStartTime(), speed);
					// The current beat itself gets a delay of 0 and is skipped, because
					// setPlayIndexsAndSelectedStateToView has already marked it. Only later beats
					// get type-1 tasks.
					if (disTime > 0) {
						mTimer.schedule(new PlayTimerTask(mHandler, scheduleBeatIndex, 1), (long) disTime);
					}
				}

				// One type-2 task is queued at the end time of the last scheduled beat, after all
				// the per-beat type-1 tasks.
				double disTime = asStartPlayTime - currentTimeMillis + AutoShapeHelper.getTime(0, beatShapeArr[endBeatIndex].getEndTime(), speed);
				if (disTime > 0) {
					mTimer.schedule(new PlayTimerTask(mHandler, endBeatIndex, 2), (long) disTime);
				}
				if (onPlayStartListener != null) {
					// The listener receives the current beat's start in ms divided by speed and
					// truncated to an int. For example, 3000 ms at speed 1.5 gives 2000.
					onPlayStartListener.onPlayStart(this, startPlayingTime);
				}
			}
		}
	}


	@Override
	public void doPause() {
		synchronized (playState) {
			// Going back to prepare lets a later doPlay resume from playBeatIndex. The resume
			// point is the start of the last beat reached, not the exact moment of the pause.
			playState = PlayingState.STATE_PREPARE_PLAYING;
			cancleTask();
		}
	}

	/** 应处理歌曲正常播放 */
	@Override
	public void doChangeSpeed(float speed) {
		synchronized (playState) {
			// The new speed is stored even when paused, and the next doPlay uses it.
			this.speed = speed;
			if (playState == PlayingState.STATE_PLAYING) {
				cancleTask();
				mTimer = new Timer();
				MeasureShape measureShape = measureShapeArr[playEndMeasureIndex];
				int endBeatIndex = measureShape.getBeatShape(measureShape.getBeatShapes().length - 1).getBeatIndex();
				int scheduleBeatIndex = playBeatIndex;
				long currentTimeMillis = System.currentTimeMillis();
				// The clock is rebased on the present moment. The remaining beats are timed from
				// the current beat's start as if that beat had just begun, using the new speed.
				asStartPlayTime = currentTimeMillis - AutoShapeHelper.getTime(0, beatShapeArr[scheduleBeatIndex].getStartTime(), speed);
				for (; scheduleBeatIndex <= endBeatIndex; scheduleBeatIndex++) {
					double disTime = asStartPlayTime - currentTimeMillis + AutoShapeHelper.getTime(0, beatShapeArr[scheduleBeatIndex].getStartTime(), speed);
					if (disTime > 0) {
						mTimer.schedule(new PlayTimerTask(mHandler, scheduleBeatIndex, 1), (long) disTime);
					}
				}
				double disTime = asStartPlayTime - currentTimeMillis + AutoShapeHelper.getTime(0, beatShapeArr[endBeatIndex].getEndTime(), speed);
				if (disTime > 0) {
					mTimer.schedule(new PlayTimerTask(mHandler, endBeatIndex, 2), (long) disTime);
				}
			}
		}
	}

	@Override
	public void doChangeTracksOrChangeShowState(Song song, int trackIndex, int numberNotationtrackIndex) {
		// Rebuilds the shapes for another track or display setup while keeping the playback
		// position. The position is carried across as song time in ms, because beat indexes differ
		// between tracks.
		boolean playing = isPlaying();
		if (playing) {
			cancleTask();
			initSongRenderInfor(song, trackIndex, numberNotationtrackIndex);
			mAdapter.setMeasureGroupShapeArr(measureGroupShapeArr);
			// Song time elapsed equals wall-clock time since asStartPlayTime multiplied by speed.
			// For example, 3000 ms at speed 0.5 gives 1500 ms of song. asStartPlayTime is kept
			// unchanged, so the new tasks stay on the same clock.
			double playTime = (System.currentTimeMillis() - asStartPlayTime) * speed;
			searchPlayBeatIndexByTime(playTime);
			// The rebuilt arrays may have a different number of measures, so the play range is
			// reset to cover all of them.
			playStartMeasureIndex = 0;
			playEndMeasureIndex = measureShapeArr.length - 1;
			//simulate doPlay
			mTimer = new Timer();
			MeasureShape measureShape = measureShapeArr[playEndMeasureIndex];
			int endBeatIndex = measureShape.getBeatShape(measureShape.getBeatShapes().length - 1).getBeatIndex();
			for (int scheduleBeatIndex = playBeatIndex; scheduleBeatIndex <= endBeatIndex; scheduleBeatIndex++) {
				// Delays are measured against the present moment, so beats whose time has already
				// passed come out at zero or below and are not scheduled.
				double disTime = asStartPlayTime + AutoShapeHelper.getTime(0, beatShapeArr[scheduleBeatIndex].getStartTime(), speed) - System.currentTimeMillis();
				if (disTime > 0) {
					mTimer.schedule(new PlayTimerTask(mHandler, scheduleBeatIndex, 1), (long) disTime);
				}
			}

			double disTime = asStartPlayTime + AutoShapeHelper.getTime(0, beatShapeArr[endBeatIndex].getEndTime(), speed) - System.currentTimeMillis();
			if (disTime > 0) {
				mTimer.schedule(new PlayTimerTask(mHandler, endBeatIndex, 2), (long) disTime);
			}
			setPlayIndexsAndSelectedStateToView();
			scrollToPlayingBeat();
		} else {
			// When not playing, the position is the current beat's start at speed 1, which is
			// unscaled song time. It must be read before initSongRenderInfor replaces
			// beatShapeArr.
			double playTime = AutoShapeHelper.getTime(0, beatShapeArr[playBeatIndex].getStartTime(), 1f);
			initSongRenderInfor(song, trackIndex, numberNotationtrackIndex);
			mAdapter.setMeasureGroupShapeArr(measureGroupShapeArr);
			searchPlayBeatIndexByTime(playTime);
			playStartMeasureIndex = 0;
			playEndMeasureIndex = measureShapeArr.length - 1;
			setPlayIndexsAndSelectedStateToView();
			scrollToPlayingBeat();
		}
		if (onTrackChangeListener != null) {
			onTrackChangeListener.onTrackChanged(this);
		}
	}

	@Override
	public void scrollToPlayingBeat(){
		// An index at or past the end of the array, for example after release, leaves the scroll
		// untouched.
		if(playBeatIndex < beatShapeArr.length){
			// Refreshes the cached offset from the laid-out children before needScrollWhenPlaying
			// compares beat positions against it.
			scrollPosition = getResetScrollPosition();
		if(needScrollWhenPlaying()){
			BeatShape beatShape = beatShapeArr[playBeatIndex];
			float positionStartXInMeasureGroup = beatShape.getPositionStartXInMeasureGroup();
			int measureIndex = beatShape.getMeasureIndex();
			int groupIndex = beatShape.getGroupIndex();
			int beatIndexInMeasure = beatShape.getBeatIndexInMeaure();
			MeasureShape measureShape = measureShapeArr[measureIndex];
			float width = measureShape.getWidth();//measureShape中提前计算好的值，实质不变
			// On the first beat of the loop start measure, the view scrolls smoothly so that
			// measure sits 50 px from the left edge.
			if(measureIndex == playStartMeasureIndex && beatIndexInMeasure == 0){
				smoothScrollBy(getScrollPositionByPlayStartMeasureIndex(), 0);
			}else if(width > getWidth()){
				mLayoutManager.scrollToPositionWithOffset(groupIndex, 50 - Math.round(getWidth() - (width - positionStartXInMeasureGroup)));
			}else {
				// The group start is placed so the beat lands 50 px from the left edge. For
				// example, a beat at 300 in its group gives an offset of -250.
				mLayoutManager.scrollToPositionWithOffset(groupIndex, 50 - Math.round(positionStartXInMeasureGroup));
			}
		}
		}
	}

	private int getResetScrollPosition() {
		// The scroll position is the single-line x of the first visible group minus its x in this
		// view (window x less this view's window x). Example: 2400 shown at -100 gives 2500. It
		// keeps the last value when no holder matches.
		int first = mLayoutManager.findFirstVisibleItemPosition();
		// Only holders the adapter currently keeps are searched. A group is matched when its group
		// index equals the first visible adapter position.
		for (ViewHolder holder : mAdapter.getHolders()) {
			if(holder.measureGroupShapeView.getMeasureGroupShape().getGroupIndex() == first){
				int[] location = new int[2];
				holder.itemView.getLocationInWindow(location);
				int[] self = new int[2];
				getLocationInWindow(self);
				return (int) (holder.measureGroupShapeView.getMeasureGroupShape().getPositionStartXInTotalAsSingleLine() - (location[0] - self[0]));
			}
		}
		return scrollPosition;
	}

	/**
	 * 循环播放中，需要播放播放位置向循环开始位置选中样式
	 */
	@Override
	protected void doRepeat(){
		// Each repeat pass restarts at the first beat of the loop start measure. The state goes back
		// to prepare, so the doPlay() that the repeat listener calls plays again.
		playState = PlayingState.STATE_PREPARE_PLAYING;
		// Global index of beat 0 of the loop start measure.
		playBeatIndex = measureShapeArr[playStartMeasureIndex].getBeatShape(0).getBeatIndex();
		setPlayIndexsAndSelectedStateToView();
		scrollToPlayingBeat();
		if(onPlayRepeatListener != null){
			onPlayRepeatListener.onRepeat(this, needBackCount());
		}
	}

	/**
	 * 需处理视图重置之类的 滚动条归0之类的
	 */
	@Override
	protected void doPlayerEnded() {
		// Going back to prepare with index 0 means the next doPlay starts from the top of the
		// song. The result listener is notified with null.
		playState = PlayingState.STATE_PREPARE_PLAYING;
		playBeatIndex = 0;
		setPlayIndexsAndSelectedStateToView();//自中播放进度，重置播放标识
		scrollToPosition(0);//滚动到第一个元素
		if(onPlayEndedListener != null){
			onPlayEndedListener.onPlayEnded(this);
		}
		if(onScoreResultCreatedListener != null){
			onScoreResultCreatedListener.onResultCreated(null);
		}
	}

	/**
	 * 简单而言 初始化就好
	 */
	@Override
	public void doRestart(){
		cancleTask();
		// Read before playState is forced to prepare, so the restart listener learns whether
		// playback was running.
		boolean playing = isPlaying();
		playState = PlayingState.STATE_PREPARE_PLAYING;
		isRepeatOpen = false;
		playBeatIndex = 0;
		playStartMeasureIndex = 0;
		playEndMeasureIndex =measureShapeArr.length - 1;
		speed = 1f;
		// The offset is refreshed first so that scrolling back by it brings the row to x = 0.
		scrollPosition = getResetScrollPosition();
		setPlayIndexsAndSelectedStateToView();
		scrollBy(-scrollPosition, 0);
		if(onRestartListener != null){
			onRestartListener.onRestart(this, playing);
		}
	}

	/** 
	 * 根据播放节拍索引、选择节拍区域索引、循环模式状态、测量播放标识、测量选择状态
	 */
	@Override
	public void setPlayIndexsAndSelectedStateToView(){
		int length = measureShapeArr.length;
		for(int i = 0; i <= length - 1;i ++){//开始结束指定选中
			// Measures are only marked selected while repeat is open, and then only those inside
			// the loop range. All start and end markers are cleared first, so only one measure
			// carries each.
			if(isRepeatOpen && i >= playStartMeasureIndex && i <= playEndMeasureIndex ){
				measureShapeArr[i].setIsSelected(true);
			}else{
				measureShapeArr[i].setIsSelected(false);
			}
			measureShapeArr[i].setIsSelectedStart(false);
			measureShapeArr[i].setIsSelectedEnd(false);
		}
		if(isRepeatOpen){//开始结束指定选中
			measureShapeArr[playStartMeasureIndex].setIsSelectedStart(true);
			measureShapeArr[playEndMeasureIndex].setIsSelectedEnd(true);
		}
		int size = beatShapeArr.length;
		for (int i = 0; i < size; i++) {
			// At most one beat is flagged playing, the one at playBeatIndex. If that index is out
			// of range, no beat is flagged.
			beatShapeArr[i].setIsPlaying(i == playBeatIndex);
		}
		// Rebinds every item so each visible group redraws with the new flags.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public int getCurrentSelectedMeaureIndex() {
		// Throws when the track has no beats, because the array is indexed directly.
		return beatShapeArr[playBeatIndex].getMeasureIndex();
	}

	@Override
	public void onScrollStateChanged(int newState) {
		super.onScrollStateChanged(newState);
		// Every change of scroll state re-derives the cached offset, so later scroll deltas are
		// computed from where the user actually left the row.
		scrollPosition = getResetScrollPosition();
	}

	private int getScrollPositionByPlayStartMeasureIndex() {
		// The target puts the loop start measure 50 px from the left edge. It is clamped to at
		// least 0 and at most totalWidth - viewWidth, and the delta from the current offset is
		// returned. For example, a start of 800 and an offset of 300 give a target of 750 and a
		// delta of 450.
		int dScrollPosition = (int)(measureShapeArr[playStartMeasureIndex].getPositionStartXInTotalAsSingleLine() - 50);
		if(dScrollPosition < 0){
			dScrollPosition = 0;
		}

		if(dScrollPosition > getTotalWidth() - getWidth()){
			dScrollPosition = (int) (getTotalWidth() - getWidth());
		}
		return dScrollPosition - scrollPosition;
	}

	/**
	 * 关闭重复播放
	 */
	@Override
	public void closeRepeatMode() {//需要刷新选中状态
		// Does nothing when repeat is already closed. Otherwise the range goes back to the whole
		// song while playBeatIndex stays where it is.
		if(isRepeatOpen){
			isRepeatOpen = false;
			playStartMeasureIndex = 0;
			playEndMeasureIndex = measureShapeArr.length-1;
			setPlayIndexsAndSelectedStateToView();
		}
	}


	@Override
	public void openRepeatMode(int startIndex, int endIndex) {
		// Ignored while a loop is already open, so the setRepeat methods are used to change the
		// range. The playhead moves to the first beat of the start measure.
		if(!isRepeatOpen){
			isRepeatOpen = true;
			playStartMeasureIndex = startIndex;
			playEndMeasureIndex = endIndex;
			playBeatIndex = measureShapeArr[startIndex].getBeatShape(0).getBeatIndex();
			setPlayIndexsAndSelectedStateToView();
			//判断一下如果依然在开始小节之前则要滚到那个position

			if(needScrollByPlayStartMeasureIndex()){
				smoothScrollBy(getScrollPositionByPlayStartMeasureIndex(), 0);
			}
		}
	}

	@Override
	public void setRepeatStartIndex(int repeatStartIndex) {
		// Does not check isRepeatOpen. The playhead jumps to the new start measure in either case.
		playStartMeasureIndex = repeatStartIndex;
		playBeatIndex = measureShapeArr[repeatStartIndex].getBeatShape(0).getBeatIndex();
		setPlayIndexsAndSelectedStateToView();
		if(needScrollByPlayStartMeasureIndex()){
			smoothScrollBy(getScrollPositionByPlayStartMeasureIndex(), 0);
		}
	}

	/**
	 * 1.当前在开始小节之前
	 * 2.开始小节下屏幕之后
	 */
	private boolean needScrollByPlayStartMeasureIndex() {
		// True when the start measure begins left of the visible offset, or more than one view
		// width to its right. For example, with a 1000 px view and an offset of 300, a start at
		// 1400 needs a scroll and a start at 900 does not.
		return measureShapeArr[playStartMeasureIndex].getPositionStartXInTotalAsSingleLine() - getWidth() > scrollPosition ||
				measureShapeArr[playStartMeasureIndex].getPositionStartXInTotalAsSingleLine()  < scrollPosition;
	}

	@Override
	public void setRepeatEndIndex(int repeatEndIndex) {
		playEndMeasureIndex = repeatEndIndex;
		// Changing the end of the loop also sends the playhead back to the loop start.
		playBeatIndex = measureShapeArr[playStartMeasureIndex].getBeatShape(0).getBeatIndex();
		setPlayIndexsAndSelectedStateToView();
		if(needScrollByPlayEndMeasureIndex()){
			smoothScrollBy(getScrollPositionByPlayEndMeasureIndex(), 0);
		}
	}

	private boolean needScrollByPlayEndMeasureIndex(){
		return measureShapeArr[playEndMeasureIndex].getPositionEndXInTotalAsSingleLine() - getWidth() > scrollPosition ||
				measureShapeArr[playStartMeasureIndex].getPositionEndXInTotalAsSingleLine()  < scrollPosition;
	}

	private int getScrollPositionByPlayEndMeasureIndex() {
		// The target puts the end measure's right edge 50 px inside the view's right edge, clamped
		// the same way as the start case. For example, an end at 2600 with a 1000 px view gives
		// 1650.
		int dScrollPosition = (int) measureShapeArr[playEndMeasureIndex].getPositionEndXInTotalAsSingleLine() + 50 - getWidth();
		if(dScrollPosition < 0){
			dScrollPosition = 0;
		}

		if(dScrollPosition > getTotalWidth() - getWidth()){
			dScrollPosition = (int) (getTotalWidth() - getWidth());
		}
		return dScrollPosition - scrollPosition;
	}

	private float getTotalWidth(){
		// The end x of the last measure. This does not include the group end padding, which is
		// added after the measure positions are set.
		return measureShapeArr.length > 0 ? measureShapeArr[measureShapeArr.length-1].getPositionEndXInTotalAsSingleLine() : 0;
	}

	@Override
	protected void onPlaying(int beatIndex) {
		playBeatIndex = beatIndex;
				// Stops any fling or drag in progress so the view can follow the playing beat.
				stopScroll();
		setPlayIndexsAndSelectedStateToView();
		scrollToPlayingBeat();
		if(onPlayingListener != null){
			onPlayingListener.onPlayingIndex(beatIndex);
		}
	}

	private boolean needScrollWhenPlaying() {
		if(beatShapeArr.length == 0){
			return false;
		}
		// Scroll when the beat starts left of the visible offset.
		if( beatShapeArr[playBeatIndex].getPositionStartXInTotalAsSingleLine() < scrollPosition){
			return true;
		}
		// Also scroll when the row can still scroll right and the beat ends past the right edge.
		// For example, with a 1000 px view and an offset of 0, a beat ending at 1200 triggers a
		// scroll.
		if( getTotalWidth() - getWidth() > scrollPosition &&
				(beatShapeArr[playBeatIndex].getPositionEndXInTotalAsSingleLine() - getWidth() > scrollPosition)){
			return true;
		}
		return false;
	}


	@Override
	public void onChildViewAttachedToWindow(View view) {
	}
	@Override
	public void onChildViewDetachedFromWindow(View view) {
	}

	/*************************************************测量-初始化**************************************************************************/

	@Override
	public boolean isRepeatOpen() {
		return isRepeatOpen;
	}

	@Override
	public int getTotalMeasureCount() {
		return measureShapeArr.length;
	}

	/** 总时间，获取int */
	@Override
	public long getTotalTime() {
		// The end time of the final beat in ms, rounded to a whole number.
		return beatShapeArr.length - 1 > 0 ? Math.round(beatShapeArr[beatShapeArr.length-1].getEndTime()) : 0;
	}

	/**
	 * 1. 创建beatShape->MeasureShape
	 * 2. 初始化measureGroup->否则位置信息会异常
	 * 3. 初始化呈现信息:Beat...
	 */
	@Override
	public void initSongRenderInfor(Song song, int trackIndex, int numberNotationtrackIndex) {
		if(song == null){
			return;
		}
		// The order of steps matters. Neighbours and chords come first. Headers, lyrics and number
		// notation must be in place before initBaseWidth reads them. Base widths feed the layout,
		// and the group array only exists after the layout step.
		Holder holder = createBeatAndMeasureShapeWithInforAndTime(song, trackIndex);
		initPreviousAndNextByBeatAndMeasure(holder);
		initPreviousAndNextChordInforByBeatAndMeasure(holder);
		initMeasureHeadInfor(holder);
		initLyrics(holder);
		if(numberNotationtrackIndex >= 0){
			// The number-notation track gets its own shapes, linked and given lyrics, so that its
			// beats can be matched by time to the beats of the main track.
			Holder numberNotationHolder = createBeatAndMeasureShapeWithInforAndTime(song, numberNotationtrackIndex);
			initPreviousAndNextByBeatAndMeasure(numberNotationHolder);
			initLyrics(numberNotationHolder);
			initNumberNotationInfor(holder, numberNotationHolder);
		}
		initBaseHeight(holder);
		initBaseWidth(holder);
		initMeasureGroupAndPosition(holder);
		initShapeHelperOffsetY(holder);
		// The fields are replaced only after the whole build, so other methods keep seeing the
		// old, consistent arrays until this point.
		measureShapeArr = holder.measureShapeArr; beatShapeArr = holder.beatShapeArr; measureGroupShapeArr = holder.measureGroupShapeArr;
		// Posted so that measuring and layout run on the UI thread after the current work is done.
		post(new Runnable() {
			
			@Override
			public void run() {
				measure(-1, -1);
				requestLayout();
			}
		});
	}


	private void initShapeHelperOffsetY(Holder holder) {
		// Uses the helper of the first group, which all shapes of the track share. It throws on a
		// track with no measures.
		holder.measureGroupShapeArr[0].getShapeHelper().setMeasuredOffsetY();
	}

	/** 每个小节单独成组，计算节拍、小节、小节组在单行中的位置 */
	private void initMeasureGroupAndPosition(Holder holder) {
		// positionEndXAsInSingleLine is a cursor that runs across the whole row.
		// positionStartXInTotalAsSingleLine holds the start of the group being built.
		float positionStartXInTotalAsSingleLine = 0;
		float startY = 0;
		float endY = getmHeight();
		float height = getmHeight();
		float positionEndXAsInSingleLine = 0;//总体的位置
		BeatShape beatShape;
		AutoShapeHelper shapeHelper = holder.measureShapeArr[0].getShapeHelper();
		holder.measureGroupShapeArr = new MeasureGroupShape[holder.measureShapeArr.length];

		for (int i = 0; i < holder.measureShapeArr.length; i++) {
			int beatCountInGroup = 0;
			int measureCountInGroup = 1;
			int needScrollState = 0;
			//将measureShape包装成了Array..因为要调整内部关系
			MeasureShape[] measureShapeArrInGroup = new MeasureShape[measureCountInGroup];
			measureShapeArrInGroup[0] = holder.measureShapeArr[i];
			measureShapeArrInGroup[0].setIsStartInGroup(true);
			measureShapeArrInGroup[measureShapeArrInGroup.length -1].setIsEndInGroup(true);
			//每个measureGroupShape的width应该和measureShape的width一样,不过要考虑measureGroupStartWidth和measureGroupEndWidth
			float positionStartXInGroup = 0;
			float positionEndXInGroup = 0;//在组中的位置
			// This evaluates to 0, because the group start is set to the cursor at the end of
			// every pass.
			positionStartXInGroup = positionEndXAsInSingleLine - positionStartXInTotalAsSingleLine;
			// Only the first group gets the leading group padding.
			positionEndXAsInSingleLine += i == 0 ? shapeHelper.measureGroupStartWidth : 0;
			for (int m = 0; m < measureShapeArrInGroup.length; m++) {
				int beatIndexInGroup = 0;
				MeasureShape measureShape = measureShapeArrInGroup[m];
				BeatShape[] beatShapes = measureShape.getBeatShapes();
				beatCountInGroup += beatShapes.length;
				float currentMeasureStartAsSingleLine = positionEndXAsInSingleLine;
				float measureStartXPositionInGroup = positionEndXAsInSingleLine - positionStartXInTotalAsSingleLine;
				// Always 0, because the measure start was just taken from the cursor.
				float measureStartXPositionInMeasure = positionEndXAsInSingleLine - currentMeasureStartAsSingleLine;//相对两点距离不变，顾用前者表示
				BeatShape firstBeatShape = measureShape.getBeatShape(0);
				// The lead-in is the measure start width, plus the header width when the header is
				// drawn, plus any lyric or number-notation supplement on the first beat. These are
				// the same terms initBaseWidth adds up.
				float measureLeadInWidth = shapeHelper.measureStartWidth +
										(measureShape.isNeedDrawHeader() ? shapeHelper.measureHeadWidth : 0) +
										(firstBeatShape.isNeedSupplementMeasureHead() ? firstBeatShape.getMeasureHeadSupplementWidth() : 0);
				positionEndXAsInSingleLine +=  measureLeadInWidth;

				for (int j = 0; j < beatShapes.length; j++) {
					beatShape = beatShapes[j];
					beatShape.setBeatIndexInGroup(beatIndexInGroup);
					beatShape.setBeatCountInGroup(beatCountInGroup);
					float beatWidth = beatShape.getBaseWidth();
					float positionStartXAsInSingleLine = positionEndXAsInSingleLine;
					float beatPositionStartXInGroup = positionStartXAsInSingleLine - positionStartXInTotalAsSingleLine;
					float beatPositionStartXInMeasure = positionStartXAsInSingleLine - currentMeasureStartAsSingleLine;
					// Advances the cursor by the beat's base width and records the new cursor
					// position as the beat's end.
					float beatPositionEndXAsInSingleLine = positionEndXAsInSingleLine +=  beatWidth;
					float beatPositionEndXInGroup = beatPositionEndXAsInSingleLine - positionStartXInTotalAsSingleLine;
					float beatPositionEndXInMeasure = beatPositionEndXAsInSingleLine - currentMeasureStartAsSingleLine;
					beatShape.setRealWidth(beatWidth);
					beatShape.setRealHeight(height);
					beatShape.setPositionStartY(startY);
					beatShape.setPositionEndY(endY);
					beatShape.setGroupIndex(i);
					beatShape.setPositionStartXInTotalAsSingleLine(positionStartXAsInSingleLine);
					beatShape.setPositionStartXInMeasure(beatPositionStartXInMeasure);//实质是差值
					beatShape.setPositionStartXInMeasureGroup(beatPositionStartXInGroup);
					beatShape.setPositionEndXInTotalAsSingleLine(beatPositionEndXAsInSingleLine);
					beatShape.setPositionEndXInMeasureGroup(beatPositionEndXInGroup);
					beatShape.setPositionEndXInMeasure(beatPositionEndXInMeasure);

					//处理numberBeat相关
					if(beatShape.getNumberNotationBeatStartIndexInMeasure() < beatShape.getNumberNotationBeatEndIndexInMeasure()){
						float beatShapeOffsetX = beatShape.getPositionStartXInMeasure();
						for (int k = beatShape.getNumberNotationBeatStartIndexInMeasure(); k < beatShape.getNumberNotationBeatEndIndexInMeasure(); k++) {
							int duration = beatShape.getNumberNotationBeatShapeArr()[k].getBeatInfor().duration;

							beatShape.getNumberNotationBeatShapeArr()[k].setPositionStartXInMeasure(beatShapeOffsetX);
							beatShape.getNumberNotationBeatShapeArr()[k].setPositionStartXInTotalAsSingleLine(currentMeasureStartAsSingleLine + beatShapeOffsetX);
							if(duration >= 4){
								beatShapeOffsetX +=  shapeHelper.unitNumberNotationWidth;
							}else if(duration == 2){
								beatShapeOffsetX +=  2 * shapeHelper.unitNumberNotationWidth;
								if(beatShape.getNumberNotationBeatShapeArr()[k].getBeatInfor().isDotted){//带符点
									beatShapeOffsetX +=  shapeHelper.unitNumberNotationWidth;
								}
							}else if(duration == 1){
								beatShapeOffsetX +=  4 * shapeHelper.unitNumberNotationWidth;
							}
						}
					}
					beatIndexInGroup++;
				}
				//measureShape 测量之后设置属性
				float measureEndXPositionAsInSingleLine = positionEndXAsInSingleLine += shapeHelper.measureEndWidth;
				// Because the start in the measure is 0, the end in the measure equals the measure
				// width.
				float measureEndXPositionInMeasure = measureStartXPositionInMeasure + (measureEndXPositionAsInSingleLine - currentMeasureStartAsSingleLine);//加上本小节的宽度
				float measureEndXPositionInGroup = measureEndXPositionAsInSingleLine - positionStartXInTotalAsSingleLine;

				// The width is the lead-in plus the beat widths plus the end width. For example,
				// 10 + 30 + 40 + 40 + 10 gives 130, matching the base width from initBaseWidth.
				float measureWidth = measureEndXPositionAsInSingleLine - currentMeasureStartAsSingleLine;
				measureShape.setWidth(measureWidth);
				measureShape.setHeight(height);
				measureShape.setPositionStartY(startY);
				measureShape.setPositionEndY(endY);
				measureShape.setPositionStartXInTotalAsSingleLine(currentMeasureStartAsSingleLine);
				measureShape.setPositionEndXInTotalAsSingleLine(measureEndXPositionAsInSingleLine);
				measureShape.setPositionStartXInGroup(measureStartXPositionInGroup);
				measureShape.setPositionEndXInGroup(measureEndXPositionInGroup);
				measureShape.setPositionStartXInMeasure(measureStartXPositionInMeasure);
				measureShape.setPositionEndXInMeasure(measureEndXPositionInMeasure);
			}
			//measureGroup
			positionEndXAsInSingleLine += i == holder.measureGroupShapeArr.length - 1 ? shapeHelper.measureGroupEndWidth : 0;
			double beatStartTime = measureShapeArrInGroup[0].getBeatShape(0).getStartTime();
			double beatEndTime = measureShapeArrInGroup[measureShapeArrInGroup.length - 1].getEndTime();
			// The group width includes any group padding, so the first and last groups are wider
			// than their measure.
			float finalWidth = positionEndXAsInSingleLine - positionStartXInTotalAsSingleLine;
			//measureGroupShape 测量之后设置属性
			MeasureGroupShape measureGroupShape = new MeasureGroupShape(getContext(), shapeHelper);
			measureGroupShape.setMeasureShapeArr(measureShapeArrInGroup);
			measureGroupShape.setPositionStartXInTotalAsSingleLine(positionStartXInTotalAsSingleLine);
			measureGroupShape.setPositionEndXInTotalAsSingleLine(positionEndXAsInSingleLine);
			measureGroupShape.setPositionStartXInGroup(positionStartXInGroup);
			measureGroupShape.setPositionEndXInGroup(positionEndXInGroup);
			measureGroupShape.setGroupIndex(i);
			measureGroupShape.setIsHorizontalNeedScroll(needScrollState == 1);
			measureGroupShape.setWidth(finalWidth);
			measureGroupShape.setPositionStartY(startY);
			measureGroupShape.setPositionEndY(endY);
			measureGroupShape.setHeight(height);
			measureGroupShape.setStartTime(beatStartTime);
			measureGroupShape.setEndTime(beatEndTime);
			measureGroupShape.setBeatCountInGroup(beatCountInGroup);
			holder.measureGroupShapeArr[i] = measureGroupShape;
			//以供过程保存吧
			positionStartXInTotalAsSingleLine = positionEndXAsInSingleLine;
		}
	}


	private void initMeasureHeadInfor(Holder holder) {
		MeasureShape currentMeasureShape = null;
		MeasureInfor currentMeasureInfor = null;
		int denominator = 0;
		int numerator = 0;
		int tempo = 0;
		int key = 0;
		for (int i = 0; i < holder.measureShapeArr.length; i++) {
			currentMeasureShape = holder.measureShapeArr[i];
			currentMeasureInfor = currentMeasureShape.getMeasureInfor();
			// A header is drawn on the first measure and on each measure where the denominator,
			// numerator, tempo or key changes from the values of the last header. For example, 4/4
			// for four measures and then 3/4 twice puts headers only on measures 1 and 5.
			if(i == 0){
				currentMeasureShape.setIsNeedDrawHeader(true);
				denominator = currentMeasureInfor.denominator;
				numerator = currentMeasureInfor.numerator;
				tempo = currentMeasureInfor.tempo;
				key = currentMeasureInfor.key;
			}else{
				if(denominator != currentMeasureInfor.denominator || numerator != currentMeasureInfor.numerator || tempo != currentMeasureInfor.tempo || key != currentMeasureInfor.key){
					currentMeasureShape.setIsNeedDrawHeader(true);
					denominator = currentMeasureInfor.denominator;
					numerator = currentMeasureInfor.numerator;
					tempo = currentMeasureInfor.tempo;
					key = currentMeasureInfor.key;
				}
			}
		}
	}

	/**
	 * 可再减小些计算，根据beatRender的坐标，只需计算前前后后的即可
	 */
	private void initBaseWidth(Holder holder) {
		//解析noteShapeArr
		for (int i = 0; i < holder.beatShapeArr.length; i++) {
			// Note drawing data is built for every beat before any width is computed.
			holder.beatShapeArr[i].initDrawNotesInfor();
		}
		//获取到既想要的
		for (int i = 0; i < holder.beatShapeArr.length; i++) {
			BeatShape beatShape = holder.beatShapeArr[i];
			AutoShapeHelper shapeHelper = beatShape.getShapeHelper();
			// A beat's width reads the next beat's lyric and chord flags, and for a first beat it
			// sets the supplement flags. That is why this loop runs before the measure sums below.
			beatShape.setBaseWidth(getSingleLineBeatWidth(shapeHelper, holder.measureShapeArr[beatShape.getMeasureIndex()], beatShape));
		}
		//算MeasureShape宽度写在beat之后
		for (int i = 0; i < holder.measureShapeArr.length; i++) {
			MeasureShape shape = holder.measureShapeArr[i];
			float baseWidth = 0;
			AutoShapeHelper shapeHelper = shape.getShapeHelper();
			baseWidth += shapeHelper.measureStartWidth;
			baseWidth += shape.isNeedDrawHeader() ? shapeHelper.measureHeadWidth : 0;
			// Reads the supplement that getSingleLineBeatWidth stored on the measure's first beat.
			baseWidth += shape.getBeatShape(0).isNeedSupplementMeasureHead() ? shape.getBeatShape(0).getMeasureHeadSupplementWidth() : 0;
			for (int j = 0; j < shape.getBeatShapes().length; j++) {			
				baseWidth += shape.getBeatShape(j).getBaseWidth();
			}
			baseWidth += shapeHelper.measureEndWidth;
			shape.setBaseWidth(baseWidth);
		}
	}


	/**
	 * init base height
	 */
	private void initBaseHeight(Holder holder) {
		for (int i = 0; i < holder.beatShapeArr.length; i++) {
			BeatShape beatShape = holder.beatShapeArr[i];
			// Beats and measures all take the view's own height.
			beatShape.setBaseHeight(getmHeight());
		}
		for (int i = 0; i < holder.measureShapeArr.length; i++) {
			MeasureShape shape = holder.measureShapeArr[i];
			shape.setBaseHeight(getmHeight());
		}
	}

	/**
	 * 浪费计算量
	 */
	private float getSingleLineBeatWidth(AutoShapeHelper shapeHelper, MeasureShape measureShape, BeatShape beatShape) {
		BeatInfor beatInfor = beatShape.getBeatInfor();
		BeatShape nextBeatShape = beatShape.getNextBeatShape();
		// The chord width only applies when both this beat and the next one draw a chord, so that
		// two chord names side by side do not overlap.
		boolean nextHasChordInfor = nextBeatShape != null && nextBeatShape.isDrawChord();
		boolean hasChordInfor = beatShape.isDrawChord();
		float chordWidth = 0;
		//本节拍和下一节拍都绘制和弦时才有chordWidth
		if(hasChordInfor && nextHasChordInfor){
			chordWidth = shapeHelper.mChordInforWidth;
		}
		float durationWidth = 0;
		// Duration 1 uses the full width, 2 the half width, and every other value the base width.
		if(beatInfor.duration == 1){
			durationWidth = shapeHelper.fullBeatWidth;
		}else if(beatInfor.duration == 2){
			durationWidth = shapeHelper.halfBeatWidth;
		}else{
			durationWidth = shapeHelper.baseBeatWidth;
		}
		float durationOrChordWidth = Math.max(durationWidth, chordWidth);

		float lyricThisBeatWidth = beatShape.getLyricWidth();
		float lyricNextBeatWidth = nextBeatShape == null ? 0 : nextBeatShape.getLyricWidth();
		float lyricWidth = 0;
		float numberNotationWidth = 0;
		if(shapeHelper.contains(AutoShapeHelper.SHOW_NUMBER_NOTATION)){
			// In number-notation mode, lyric widths are ignored, and the first beat copies its
			// supplement from the first number-notation beat of the measure.
			numberNotationWidth = beatShape.getNumberNotationBeatWidth(measureShape);
			if(beatShape.getBeatIndexInMeaure() == 0){
				beatShape.setNeedSupplementMeasureHead(beatShape.getNumberNotationBeatShapeArr()[0].isNeedSupplementMeasureHead());
				beatShape.setMeasureHeadSupplementWidth(beatShape.getNumberNotationBeatShapeArr()[0].getMeasureHeadSupplementWidth());
			}
		}else{
			//🌟lyric
			if(beatShape.getBeatIndexInMeaure() == 0){// 小节第一个节拍 评鉴和measureHead
				// The space available before the first beat, counted without any supplement.
				float startPosition = shapeHelper.measureStartWidth + (measureShape.isNeedDrawHeader() ? shapeHelper.measureHeadWidth : 0);//噢 此时是无补充的
				// When half of the lyric plus the divider exceeds that space, the shortfall
				// becomes the supplement. For example, a lyric of 80, a divider of 10 and a start
				// of 30 give 40, so the supplement is 10.
				if(lyricThisBeatWidth / 2  + shapeHelper.mLyricDivider > startPosition){
					beatShape.setMeasureHeadSupplementWidth(lyricThisBeatWidth / 2  + shapeHelper.mLyricDivider - startPosition);
					beatShape.setNeedSupplementMeasureHead(true);
				}
				// Half of this lyric, half of the next lyric, plus the divider. For example,
				// lyrics of 80 and 60 with a divider of 10 give 80. A measure with one beat also
				// takes this branch.
				lyricWidth = (lyricThisBeatWidth + lyricNextBeatWidth) / 2 + shapeHelper.mLyricDivider;
			}else if(measureShape.getBeatShapes().length - 1 == beatShape.getBeatIndexInMeaure()){//最后一个 只评鉴
				// The last beat of a measure only needs room for half of its own lyric.
				lyricWidth =  lyricThisBeatWidth / 2;
			}else{
				lyricWidth = (lyricThisBeatWidth + lyricNextBeatWidth) / 2 + shapeHelper.mLyricDivider;
			}
		}
		// The widest of the three needs decides the beat width.
		return Math.max(numberNotationWidth, Math.max(lyricWidth, durationOrChordWidth));
	}


	/**
	 * 为每个节拍关联简谱声部中对应的节拍区间
	 */
	private void initNumberNotationInfor(Holder holder, Holder numberNotationHolder) {
		// Switches the main track's shared helper into number-notation mode. Measures are matched
		// by index, so the number-notation track must have at least as many measures.
		holder.measureShapeArr[0].getShapeHelper().addShowInfor(AutoShapeHelper.SHOW_NUMBER_NOTATION);
		for (int i = 0; i < holder.measureShapeArr.length; i++) {
			MeasureShape measureShape = holder.measureShapeArr[i];
			MeasureShape needNumberNotationMeasureShape = numberNotationHolder.measureShapeArr[i];
			measureShape.setDrawNumeration(true);
			measureShape.setNumberNotationMeasureShape(needNumberNotationMeasureShape);

			// index walks through the number-notation beats of the measure. Each main beat gets
			// the run of them that ends at or after the main beat's end time.
			int index = 0;
			for (int j = 0; j < measureShape.getBeatShapes().length; j++) {
				measureShape.getBeatShape(j).setNumberNotationBeatShapeArr(needNumberNotationMeasureShape.getBeatShapes());
				measureShape.getBeatShape(j).setNumberNotationBeatStartIndexInMeasure(index);
				measureShape.getBeatShape(j).setNumberNotationBeatStartIndexInMeasure(j == 0 ? 0 : index);
				long startTime = Math.round(measureShape.getBeatShape(j).getStartTime());
				long endTime = Math.round(measureShape.getBeatShape(j).getEndTime());
				//计算index
				if(index >= needNumberNotationMeasureShape.getBeatShapes().length || Math.round(needNumberNotationMeasureShape.getBeatShape(index).getStartTime()) >= startTime){//需要计算
					for (int k = index; k < needNumberNotationMeasureShape.getBeatShapes().length; k++) {
						if(Math.round(needNumberNotationMeasureShape.getBeatShape(k).getEndTime()) >= endTime){
							index = k + 1;
							measureShape.getBeatShape(j).setNumberNotationBeatEndIndexInMeasure(index);
							break;
						}
					}
				}else{//并不需要
					// When the number-notation beat at index starts before this main beat, the end
					// is set to index, so the range may be empty.
					measureShape.getBeatShape(j).setNumberNotationBeatEndIndexInMeasure(index);
				}
			}
		}
	}


	private void initLyrics(Holder holder) {
		BeatShape[] beatShapes = holder.beatShapeArr;
		int trackIndex = holder.trackIndex;

		// Lyrics point into the track's flat beat array by beatRenderIndex. A null lyric array
		// means nothing is assigned.
		LyricsRender[] lyricsRenders = holder.song.getMusicScoreRender().trackRenderArr[trackIndex].lyricsRenderArr;
		for (int i = 0; lyricsRenders != null && i < lyricsRenders.length; i++) {
			BeatShape beatShape = beatShapes[lyricsRenders[i].beatRenderIndex];
			beatShape.setLyric(lyricsRenders[i].data);
			// The lyric is set before its base width is measured, and getSingleLineBeatWidth later
			// reads that width.
			beatShape.initLyricsBaseWidth();
			//且当存在lyric信息时添加lyric呈现信息
			AutoShapeHelper shapeHelper = beatShape.getShapeHelper();
			if(!TextUtils.isEmpty(lyricsRenders[i].data)){
				// Any non-empty lyric turns on lyric display for every shape that shares this
				// helper.
				shapeHelper.addShowInfor(AutoShapeHelper.SHOW_LYRICS);
			}
		}
	}

	/**
	 * 1. beat测量
	 * 2. measure测量
	 * 3. 信息开关默认设置
	 */
	private Holder createBeatAndMeasureShapeWithInforAndTime(Song song, int trackIndex) {
		// A new helper per call, shared by every beat and measure of this track, so display flags
		// added later apply to the whole track.
		AutoShapeHelper shapeHelper = new AutoShapeHelper(true);
		shapeHelper.addShowInfor(AutoShapeHelper.SHOW_TOP);
		shapeHelper.addShowInfor(AutoShapeHelper.SHOW_TEMPO);
		shapeHelper.addShowInfor(AutoShapeHelper.SHOW_KEY);
		if( song.getMusicScoreRender().trackRenderArr[trackIndex].capo != 0){
			// Capo display is only enabled when the capo is not zero.
			shapeHelper.addShowInfor(AutoShapeHelper.SHOW_CAPO);
		}
		shapeHelper.addShowInfor(AutoShapeHelper.SHOW_STAFF);
		shapeHelper.addShowInfor(AutoShapeHelper.SHOW_RHYTHM);
		shapeHelper.addShowInfor(AutoShapeHelper.SHOW_MEASURE_NUMBER);
		shapeHelper.addShowInfor(AutoShapeHelper.SHOW_BOTTOM);
		shapeHelper.addShowInfor(AutoShapeHelper.SHOW_SPARE);

		shapeHelper.setMeasuredWidth(8);//!!!就是这个值控制者那个大小。
		// The drawing height is derived from the view height through measureScale.
		shapeHelper.setMeasuredHeight(shapeHelper.measureScale(getmHeight()));


		MusicScoreInfor musicScoreInfor = song.getMusicScoreInfor();
		MusicScoreRender musicScoreRender = song.getMusicScoreRender();
		//basic测量
		TrackInfor trackInfor = musicScoreInfor.trackInforArr.get(trackIndex);
		List<MeasureInfor> measureInforArr = trackInfor.measureInforArr;
		TrackRender trackRender = musicScoreRender.trackRenderArr[trackIndex];
		MeasureRender[] measureRenderArr = trackRender.measureRenderArr;
		BeatRender[] beatRenderArr = trackRender.beatRenderArr;

		MeasureShape[] measureShapeArr = new MeasureShape[measureRenderArr.length];
		BeatShape[] beatShapeArr = new BeatShape[beatRenderArr.length];
		byte capo = trackRender.capo;
		MeasureShape measureShape;
		MeasureRender measureRender;
		MeasureInfor measureInfor;
		BeatRender beatRender;
		double[] beatTimeArr = trackRender.beatTimeArr;
		double[] beatTimeOffsetArr = trackRender.beatTimeOffsetArr;

		int beatIndex = 0;
		for (int i = 0; i < measureShapeArr.length; i++) {
			//简单的属性赋值
			measureShape = new MeasureShape(getContext(), shapeHelper);
			measureRender = measureRenderArr[i];
			measureShape.setMeasureRender(measureRender);
			measureShape.setMeasureIndex(i);
			// The measure data is found through measureInforIndex, not through the render
			// position.
			measureInfor = measureInforArr.get(measureRenderArr[i].measureInforIndex);
			BeatShape[] measureBeatShapeArr = new BeatShape[measureInfor.beatInforArr.size()];

			// beatIndex counts across all measures, so beat renders and beat shapes share one
			// global index.
			for (int j = 0; j < measureInfor.beatInforArr.size(); j++) {
				BeatShape beatShape = new BeatShape(getContext(), shapeHelper);
				beatRender = beatRenderArr[beatIndex];
				beatShape.setBeatRender(beatRender);
				beatShape.setMeasureIndex(i);
				beatShape.setBeatIndex(beatIndex);
				beatShape.setBeatIndexInMeaure(j);			
				beatShape.setStartTime(beatTimeOffsetArr[beatIndex] * 1000);
				// The end of a beat is the next beat's offset. For the final beat, it is its own
				// offset plus its length. For example, offsets of 1.5 and 2.0 give 1500 to 2000.
				beatShape.setEndTime((beatIndex == beatShapeArr.length - 1 ? (beatTimeOffsetArr[beatIndex] + beatTimeArr[beatIndex]) : beatTimeOffsetArr[beatIndex + 1]) * 1000);

				//对象实体类
				BeatInfor beatInfor = measureInfor.beatInforArr.get(j);
				beatShape.setBeatInfor(beatInfor);
				//保存
				beatShapeArr[beatIndex] = beatShape;
				measureBeatShapeArr[j] = beatShape;
				beatIndex++;
			}

			measureShape.setStartTime(measureBeatShapeArr[0].getStartTime());
			measureShape.setEndTime(measureBeatShapeArr[measureBeatShapeArr.length - 1].getEndTime());
			measureShape.setBeatShapes(measureBeatShapeArr);
			measureShape.setMeasureInfor(measureInfor);
			measureShape.setMeasureCount(measureShapeArr.length);
			measureShape.setCapo(capo);
			//保存
			measureShapeArr[i] = measureShape;
		}

		for (int i = 0; i < measureShapeArr.length; i++) {
			measureInfor = measureShapeArr[i].getMeasureInfor();
			// Tuplet display is enabled as soon as any measure has tuplet data.
			if(measureInfor.parseInfor != null && measureInfor.parseInfor.tupletInfor != null){
				shapeHelper.addShowInfor(AutoShapeHelper.SHOW_TUPLET);
				break;
			}
		}
		//return
		Holder holder = new Holder();
		holder.beatShapeArr = beatShapeArr;
		holder.measureShapeArr = measureShapeArr;
		holder.trackIndex = trackIndex;
		holder.song = song;
		return holder;
	}

	private void initPreviousAndNextByBeatAndMeasure(Holder holder) {
		BeatShape[] beatShapeArr = holder.beatShapeArr;
		MeasureShape[] measureShapeArr = holder.measureShapeArr;

		MeasureShape preMeasureShape;
		MeasureShape currentMeasureShape;
		MeasureShape nextMeasureShape;
		for (int i = 0; i < measureShapeArr.length; i++) {
			// Links cross measure boundaries. The first and last items get null neighbours.
			preMeasureShape = i == 0 ? null : measureShapeArr[i - 1];
			currentMeasureShape = measureShapeArr[i];
			nextMeasureShape = i == measureShapeArr.length - 1 ? null : measureShapeArr[i + 1];

			currentMeasureShape.setPreMeasureShape(preMeasureShape);
			currentMeasureShape.setPreMeasureInfor(preMeasureShape == null ? null : preMeasureShape.getMeasureInfor());
			currentMeasureShape.setPreMeasureRender(preMeasureShape == null ? null : preMeasureShape.getMeasureRender());
			currentMeasureShape.setNextMeasureInfor(nextMeasureShape == null ? null : nextMeasureShape.getMeasureInfor());
			currentMeasureShape.setNextMeasureRender(nextMeasureShape == null ? null : nextMeasureShape.getMeasureRender());
		}

		BeatShape preBeatShape;
		BeatShape currentBeatShape;
		BeatShape nextBeatShape;
		for (int i = 0; i < beatShapeArr.length; i++) {
			preBeatShape = i == 0 ? null : beatShapeArr[i - 1];
			currentBeatShape = beatShapeArr[i];
			// Beats are linked through the flat array, so the last beat of one measure points to
			// the first beat of the next.
			nextBeatShape = i == beatShapeArr.length - 1 ? null : beatShapeArr[i + 1];
			currentBeatShape.setPreBeatShape(preBeatShape);
			currentBeatShape.setPreBeatInfor(preBeatShape == null ? null : preBeatShape.getBeatInfor());
			currentBeatShape.setPreChordInfor(preBeatShape == null ? null : preBeatShape.getChordInfor());
			currentBeatShape.setPreBeatRender(preBeatShape == null ? null : preBeatShape.getBeatRender());
			currentBeatShape.setNextBeatInfor(nextBeatShape == null ? null : nextBeatShape.getBeatInfor());
			currentBeatShape.setNextBeatRender(nextBeatShape == null ? null : nextBeatShape.getBeatRender());
			currentBeatShape.setNextBeatShape(nextBeatShape);
		}
 	}

	private void initPreviousAndNextChordInforByBeatAndMeasure(Holder holder) {
		MeasureShape[] measureShapeArr = holder.measureShapeArr; 
		//处理beatShape.getDrawChordInfor()/setDrawChordInfor
		ChordInfor preBeatEffectChordInfor = null;
		ChordInfor currentBeatEffectChordInfor = null;
		ChordInfor currentBeatDrawChordInfor = null;
		BeatShape beatShape;
		for (int i = 0; i < measureShapeArr.length; i++) {
			// Carried chords reset at each measure, so a measure's first beat only draws a chord
			// it owns.
			preBeatEffectChordInfor = null;//重新初始化 小节之间不影响 不互相影响
			MeasureShape measureShape = measureShapeArr[i];
			for (int j = 0; j < measureShape.getBeatShapes().length; j++) {
				beatShape = measureShape.getBeatShape(j);
				BeatInfor beatInfor = beatShape.getBeatInfor();
				currentBeatEffectChordInfor = beatInfor.chordInfor != null ? beatInfor.chordInfor :preBeatEffectChordInfor;//本小节首节拍处有和弦信息就用，本小节上个节拍处有和弦信息就用
				// The chord in effect is the beat's own chord, or else the one carried from the
				// previous beat. It is drawn only when its name differs from the previous chord in
				// effect. For example, C, none, C, G draws C on the first beat and G on the last.
				currentBeatDrawChordInfor = currentBeatEffectChordInfor == null ? null : (preBeatEffectChordInfor != null && preBeatEffectChordInfor.name.equals(currentBeatEffectChordInfor.name) ? null : currentBeatEffectChordInfor);

				beatShape.setEffectChordInfor(currentBeatEffectChordInfor);
				beatShape.setDrawChordInfor(currentBeatDrawChordInfor);
				preBeatEffectChordInfor = currentBeatEffectChordInfor;
			}
		}
		//处理是否有commontContainer
		BeatShape[] beatShapeArr = holder.beatShapeArr;
		for (int i = 0; i < beatShapeArr.length; i++) {	
			AutoShapeHelper shapeHelper = beatShapeArr[i].getShapeHelper();
			BeatInfor beatInfor = beatShapeArr[i].getBeatInfor();
			if(shapeHelper.contains(AutoShapeHelper.SHOW_PALM_MUTE) && shapeHelper.contains(AutoShapeHelper.SHOW_HARMONIC) && shapeHelper.contains(AutoShapeHelper.SHOW_CHORD_NAME)){
				// Stops scanning once all three flags are set on the shared helper.
				break;
			}else if(!shapeHelper.contains(AutoShapeHelper.SHOW_PALM_MUTE) || !shapeHelper.contains(AutoShapeHelper.SHOW_HARMONIC)){
				for (int j = 0; j < beatInfor.noteInforArr.size(); j++) {
					NoteInfor noteInfor = beatInfor.noteInforArr.get(j);
					if(!shapeHelper.contains(AutoShapeHelper.SHOW_PALM_MUTE) && noteInfor.isPalmMute){shapeHelper.addShowInfor(AutoShapeHelper.SHOW_PALM_MUTE);}
					if(!shapeHelper.contains(AutoShapeHelper.SHOW_HARMONIC) && noteInfor.harmonic > 0){shapeHelper.addShowInfor(AutoShapeHelper.SHOW_HARMONIC);}
				}
			}
			// A chord on any beat enables both chord names and chord diagrams for the track.
			if(beatInfor.chordInfor != null && !shapeHelper.contains(AutoShapeHelper.SHOW_CHORD_NAME)){
				shapeHelper.addShowInfor(AutoShapeHelper.SHOW_CHORD_NAME);
				shapeHelper.addShowInfor(AutoShapeHelper.SHOW_CHORD_DIAGRAM);
			}
		}
 	}


	/*************************************************其他*******************************************************************************/

	@Override
	public double getPlayingTime() {
		// The start of the current beat scaled by speed, or 0 when there are no beats.
		return beatShapeArr.length != 0 ? AutoShapeHelper.getTime(0, beatShapeArr[playBeatIndex].getStartTime(), speed) : 0;
	}


	@Override
	public boolean isPlaying() {
		return playState == PlayingState.STATE_PLAYING;
	}

	@Override
	public void release() {
		// Pausing first cancels the timer tasks, and the empty arrays then make length checks
		// elsewhere return early.
		doPause();
		measureGroupShapeArr = new MeasureGroupShape[0];
		measureShapeArr = new MeasureShape[0];
		beatShapeArr = new BeatShape[0];
		mAdapter.setMeasureGroupShapeArr(measureGroupShapeArr);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemSelected(BeatShape beatShape, int beatIndex,
							   int screenX, int screenY) {
		synchronized (playState) {
			// Selecting a beat pauses playback, reports the pause, and moves the playhead to that
			// beat, so the next doPlay starts from there.
			playState = PlayingState.STATE_PREPARE_PLAYING;
			cancleTask();
			if(onPlayPauseListener != null){
				onPlayPauseListener.onPlayPasue(this);
			}
			playBeatIndex = beatIndex;
			setPlayIndexsAndSelectedStateToView();
			scrollToPlayingBeat();
			if(onItemSelecteListener != null){
				onItemSelecteListener.onItemSelected(beatShape, beatIndex, screenX, screenY);
			}
		}
	}

	@Override
	public void onPlayingIndexChanged(Object tab, BeatShape beatShape) {
	}

}
