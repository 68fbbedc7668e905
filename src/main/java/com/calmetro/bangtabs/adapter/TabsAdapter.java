/*
 * Turns a list of songs into ListView rows. getView inflates a row only when no recycled view is
 * given, keeps that row's four views in a ViewHolder stored as the view's tag, and then fills them
 * from the song at that position. getItem returns the Song itself, and the list screens cast it
 * back when a row is tapped.
 */
package com.calmetro.bangtabs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calmetro.bangtabs.R;
import com.calmetro.bangtabs.model.Song;

import java.util.List;

/**
 * One row per song: its name, artist, play count and a mark when it is a favourite. The list is
 * the caller's, so rows follow it after notifyDataSetChanged().
 */
public class TabsAdapter extends BaseAdapter {
    private Context context;
    private List<Song> songs;

    public TabsAdapter(Context context, List<Song> songs) {
        this.context = context;
        this.songs = songs;
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Song getItem(int position) {
        return songs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so a row's id changes when songs before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to reuse, so a row is inflated and its views
        // are looked up once; a reused row carries its holder in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_tabs_item, parent, false);
            holder = new ViewHolder();
            holder.song = convertView.findViewById(R.id.tv_song);
            holder.artist = convertView.findViewById(R.id.tv_artist);
            holder.playCount = convertView.findViewById(R.id.tv_play_count);
            holder.favor = convertView.findViewById(R.id.tv_favor);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Song song = getItem(position);
        holder.song.setText(song.song);
        holder.artist.setText(song.artist);
        holder.playCount.setText(context.getString(R.string.play_count, song.play_count));
        // Comparing with Boolean.TRUE makes a null is_favor count as not a favourite; INVISIBLE
        // keeps the mark's space, so rows line up either way.
        holder.favor.setVisibility(Boolean.TRUE.equals(song.is_favor) ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    private static class ViewHolder {
        TextView song;
        TextView artist;
        TextView playCount;
        View favor;
    }
}
