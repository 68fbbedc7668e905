/*
 * Shows one row per track of a song: a radio button picks the current track and a checkbox chooses
 * whether that track sounds. Row state lives in TrackMode objects built by setData. Each listener
 * turns that state into a SparseBooleanArray of sounding tracks, feeds it back through
 * setSelectedState, redraws and reports it through OnSelectedChanged. The array carries one extra
 * key, equal to the track count, which is false when isMetronome is set and true otherwise. Under
 * selectedTrackNotAllow the current track is forced on and its checkbox is disabled.
 */
package com.calmetro.bangtabs.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.calmetro.bangtabs.R;

import java.util.ArrayList;
import java.util.List;

import me.evtatia.app.player.parse.Song;
import me.evtatia.app.player.parse.Track;

public class PopListAdapter extends BaseAdapter {
	private List<TrackMode> trackModes = new ArrayList<TrackMode>();
	/**
	 * Index of the track whose radio button is checked; setSelectedTrackNotAllow resets it to 0.
	 */
	private int mTrackIndex;
	private OnSelectedChanged onSelectedChanged;
	private Song song;
	private Context context;

	/**
	 * Read only by getDefautSelected, where false turns every track on by default.
	 */
	private boolean isEnable;
	private boolean selectedTrackNotAllow;
	private boolean soundDisabled;
	private boolean isMetronome;

	class ViewHolder {
		RadioButton radioButton;
		CheckBox soundCheckBox;
	}

	/**
	 * Per-row state: isSelected is the sound checkbox value, and isEnable says whether that
	 * checkbox may be toggled.
	 */
	class TrackMode {
		private int index = 0;
		private Track track;
		private boolean isSelected;
		private boolean isEnable = true;

		public boolean isEnable() {
			return isEnable;
		}

		public void setEnable(boolean isEnable) {
			this.isEnable = isEnable;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}

		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}

		public boolean isSelected() {
			return isSelected;
		}

		public void setTrack(Track track) {
			this.track = track;
		}
	}

	public PopListAdapter(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Resetting the current track to 0 makes the first track the forced one when the flag is true.
	 */
	public void setSelectedTrackNotAllow(boolean isSelectedTrackNotAllow) {
		mTrackIndex = 0;
		selectedTrackNotAllow = isSelectedTrackNotAllow;
	}

	public void setMetronome(boolean isMetronome) {
		this.isMetronome = isMetronome;
	}

	/** 获取默认选中声音 **/
	public SparseBooleanArray getDefautSelected() {
		// Needs a non-null song from setData, and counts tracks from the song rather than from
		// trackModes. With isEnable false every track is on; with isEnable true only mTrackIndex
		// is on, and only under selectedTrackNotAllow. E.g. 3 tracks, isEnable true, flag true,
		// mTrackIndex 1 and isMetronome true give {0:false, 1:true, 2:false, 3:false} with a count
		// of 1.
		int trackNumber = song.getMusicScore().getTracks().size();
		SparseBooleanArray sparseBooleanArray = new SparseBooleanArray();
		int selectedSoundNumber = 0;
		for (int i = 0; i < trackNumber; i++) {
			if (isEnable) {
				if (i == mTrackIndex && selectedTrackNotAllow) {
					sparseBooleanArray.put(i, true);
					selectedSoundNumber++;
				} else {
					sparseBooleanArray.put(i, false);
				}
			} else {
				sparseBooleanArray.put(i, true);
				selectedSoundNumber++;
			}
		}

		if (isMetronome) {
			sparseBooleanArray.put(trackNumber, false);
		} else {
			sparseBooleanArray.put(trackNumber, true);
			selectedSoundNumber++;
		}

		// Null rather than an all-false array signals that nothing sounds, e.g. with isEnable
		// true, flag false and isMetronome true.
		if (selectedSoundNumber == 0) {
			sparseBooleanArray = null;
		}

		return sparseBooleanArray;
	}

	public SparseBooleanArray getSelected() {
		// Copies each row's checkbox value and adds the metronome key as getDefautSelected does;
		// no rows, or nothing on, yields null.
		SparseBooleanArray sparseBooleanArray = new SparseBooleanArray();
		if (this.trackModes != null && this.trackModes.size() > 0) {
			int selectedSoundNumber = 0;
			for (int i = 0; i < this.trackModes.size(); i++) {
				sparseBooleanArray.put(i, this.trackModes.get(i).isSelected());
				if (this.trackModes.get(i).isSelected()) {
					selectedSoundNumber++;
				}
			}

			if (isMetronome) {
				sparseBooleanArray.put(this.trackModes.size(), false);
			} else {
				sparseBooleanArray.put(this.trackModes.size(), true);
				selectedSoundNumber++;
			}

			if (selectedSoundNumber == 0) {
				sparseBooleanArray = null;
			}
		} else {
			sparseBooleanArray = null;
		}

		return sparseBooleanArray;
	}

	public boolean isAllSelected(SparseBooleanArray sparseBooleanArray) {
		// Reads keys 0 to size-1, which are the contiguous keys both builders produce, so the
		// metronome key is checked too. With isMetronome set the result is therefore false for any
		// non-null array, e.g. {0:true, 1:true, 2:false}; null also gives false.
		boolean allSelected = false;
		if (sparseBooleanArray != null) {
			for (int i = 0; i < sparseBooleanArray.size(); i++) {
				if (!sparseBooleanArray.get(i)) {
					return allSelected;
				}
			}
			allSelected = true;
		}

		return allSelected;
	}

	public void setOnSelectedChanged(OnSelectedChanged onSelectedChanged) {
		this.onSelectedChanged = onSelectedChanged;
	}

	public void setTrackIndex(int index) {
		this.mTrackIndex = index;
	}

	public void setSelectedState(SparseBooleanArray selectedList) {
		// Copies selectedList into the rows, except that under selectedTrackNotAllow the current
		// track is forced on and disabled; a null list turns every other row off. The metronome
		// key is never read, since the loop stops at the row count.
		for (int i = 0; i < this.trackModes.size(); i++) {
			TrackMode trackMode = this.trackModes.get(i);
			trackMode
					.setSelected(this.selectedTrackNotAllow && i == mTrackIndex ? true
							: (selectedList == null ? false : selectedList
									.get(i)));
			trackMode.setEnable(!this.selectedTrackNotAllow || i != mTrackIndex);
		}
	}

	public void setData(Song song) {
		this.song = song;

		// Rows are rebuilt unselected, so earlier sound choices are dropped; a null song leaves
		// the list empty.
		this.trackModes.clear();
		if (song != null) {
			for (int i = 0; i < this.song.getMusicScore().getTracks().size(); i++) {
				TrackMode trackMode = new TrackMode();
				trackMode.setIndex(i);
				trackMode.setSelected(false);
				trackMode.setTrack(this.song.getMusicScore().getTracks().get(i));

				this.trackModes.add(trackMode);
			}
		}
	}

	@Override
	public int getCount() {
		return this.trackModes.size();
	}

	@Override
	public TrackMode getItem(int location) {
		return this.trackModes.get(location);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		final TrackMode trackMode = getItem(position);
		final Track track = trackMode.track;

		// A row is inflated only when no recycled view is passed in, and its two buttons are
		// cached in a ViewHolder tag.
		if (view == null) {

			view = LayoutInflater.from(context).inflate(
					R.layout.pop_game_tracks_item, parent, false);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.radioButton = view
					.findViewById(R.id.track_name);
			viewHolder.soundCheckBox = view
					.findViewById(R.id.track_sound_btn);
			view.setTag(viewHolder);
		}
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		// Listeners are detached before setChecked, so binding a recycled row does not fire the
		// previous row's listener and report a change nobody made.
		viewHolder.radioButton.setOnCheckedChangeListener(null);
		viewHolder.soundCheckBox.setOnCheckedChangeListener(null);
		viewHolder.radioButton.setText(track.getName());
		viewHolder.radioButton.setChecked(position == mTrackIndex);
		// When set, every sound checkbox is disabled, whatever the row's own state.
		viewHolder.soundCheckBox
				.setEnabled(this.soundDisabled ? false : trackMode.isEnable);
		viewHolder.soundCheckBox.setChecked(trackMode.isSelected);
		viewHolder.radioButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							// Changing track under the flag also resets sounds to the defaults so
							// the new current track sounds, then both callbacks fire; the last
							// onTrackChanged argument is always 0.
							if (selectedTrackNotAllow) {
								mTrackIndex = position;
								SparseBooleanArray selectedList = getDefautSelected();
								boolean allSelected = isAllSelected(selectedList);
								setSelectedState(selectedList);
								notifyDataSetChanged();
								if (onSelectedChanged != null) {
									onSelectedChanged.onTrackChanged(song,
											position, 0);
									onSelectedChanged.onSoundChanged(
											selectedList, allSelected);
								}
							} else {
								mTrackIndex = position;
								if (onSelectedChanged != null) {
									onSelectedChanged.onTrackChanged(song,
											position, 0);
								}
								notifyDataSetChanged();
							}
						}
					}
				});

		viewHolder.soundCheckBox.setTag(trackMode);
		viewHolder.soundCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						TrackMode mode = (TrackMode) buttonView.getTag();
						mode.setSelected(isChecked);
						// The whole selection is rebuilt from the rows and reapplied, which keeps
						// the forced current track on.
						SparseBooleanArray selectedList = getSelected();
						boolean allSelected = isAllSelected(selectedList);
						setSelectedState(selectedList);
						notifyDataSetChanged();
						if (onSelectedChanged != null) {
							onSelectedChanged.onSoundChanged(selectedList,
									allSelected);
						}
					}
				});

		return view;
	}

	public void doReset() {
		// Turns every row off, the forced current track included, without reapplying
		// setSelectedState or calling OnSelectedChanged.
		for (int i = 0; i < this.trackModes.size(); i++) {
			TrackMode trackMode = this.trackModes.get(i);
			trackMode.setSelected(false);
		}

		notifyDataSetChanged();
	}

	public void setEnable(boolean isEnable) {
		this.isEnable = isEnable;
	}

	public void setSoundDisabled(boolean soundDisabled) {
		this.soundDisabled = soundDisabled;
	}

	public int getTrackIndex() {
		return this.mTrackIndex;
	}

	/**
	 * onSoundChanged receives null when nothing sounds.
	 */
	public interface OnSelectedChanged {
		public void onTrackChanged(Song song, int track, int position);

		public void onSoundChanged(SparseBooleanArray currentSelected,
				boolean allSelected);
	}
}
