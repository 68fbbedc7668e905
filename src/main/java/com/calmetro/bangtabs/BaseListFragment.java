package com.calmetro.bangtabs;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.calmetro.bangtabs.activity.SixLineActivity;
import com.calmetro.bangtabs.model.Song;

/**
 * The support ListFragment that the app's list screens extend. Tapping a song opens it in the tab
 * player.
 */
public class BaseListFragment extends ListFragment {
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Song song = (Song) l.getItemAtPosition(position);
        startActivity(new Intent(getActivity(), SixLineActivity.class).putExtra("pro_file_path", song.gtp));
    }
}
