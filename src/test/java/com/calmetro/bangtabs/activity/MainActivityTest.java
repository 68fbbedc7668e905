/*
 * Drives MainActivity's tab host through its three tabs: hot list, favourites and search. Before
 * every test, launch starts StubServer and builds the activity from the package's launch intent.
 * open switches tabs by tag and runs the looper until the fragment manager holds the fragment with
 * that tag. The tests then wait on adapter counts, which change only as the looper delivers the
 * server's replies. They check paging, favourites and search against the song data named in the
 * class comment.
 */
package com.calmetro.bangtabs.activity;

import static com.calmetro.bangtabs.StubServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.widget.ListAdapter;

import com.calmetro.bangtabs.R;
import com.calmetro.bangtabs.StubServer;
import com.calmetro.bangtabs.fragment.TabsFragment;
import com.calmetro.bangtabs.model.Song;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The three tabs against the API stand-in (stubs/data/songs.json: 14 songs, favourites 3, 8, 12). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private FragmentTabHost tabHost;

    @Before
    public void launch() throws Exception {
        // Runs before each test, so every test gets a fresh activity; start returns at once when
        // the server already answers.
        StubServer.start();
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs the activity through create, start and resume to visible, as the launcher
        // would start it.
        activity = (MainActivity) Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        tabHost = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
    }

    private ListFragment open(int tag) throws InterruptedException {
        tabHost.setCurrentTabByTag(activity.getString(tag));
        // The tab's fragment can appear only after the looper runs, so the lookup is repeated
        // inside waitFor rather than done once.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(activity.getString(tag)) != null);
        return (ListFragment) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(tag));
    }

    @Test
    public void hotListShowsPageOneAndAPullAtTheBottomAppendsPageTwo() throws Exception {
        // The hot list is the tab shown on launch.
        assertEquals(activity.getString(R.string.tab_tabs), activity.getCurrentTabTag());
        TabsFragment hot = (TabsFragment) open(R.string.tab_tabs);
        ListAdapter list = hot.getListAdapter();
        // Page one holds 10 of the 14 songs.
        waitFor(() -> list.getCount() == 10);
        // a second pull before page two comes adds it once
        hot.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        hot.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        // Both pulls together must add only the remaining 4 songs: 10 + 4 = 14.
        waitFor(() -> list.getCount() == 14);
        // Runs the looper for one more second, so a second copy of page two arriving late would
        // still change the count before it is checked again.
        long settled = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(14, list.getCount());
        Set<String> ids = new HashSet<>();
        // Each id must be new, and play counts must not rise down the list, so the appended page
        // neither repeats songs nor breaks the order.
        for (int i = 0; i < 14; i++) {
            Song song = (Song) list.getItem(i);
            assertTrue(ids.add(song.id));
            assertTrue(i == 0 || ((Song) list.getItem(i - 1)).play_count >= song.play_count);
        }
    }

    @Test
    public void favouritesFillTheSavedSetAndMarkThoseSongsInTheHotList() throws Exception {
        ListAdapter favourites = open(R.string.tab_favorites).getListAdapter();
        waitFor(() -> favourites.getCount() == 3);
        // Opening favourites stores the ids of its 3 songs as a string set under key "bangtabs",
        // in the preferences file of the same name.
        Set<String> saved = activity.getSharedPreferences("bangtabs", Context.MODE_PRIVATE).getStringSet("bangtabs", null);
        assertEquals(new HashSet<>(Arrays.asList("3", "8", "12")), saved);

        TabsFragment hot = (TabsFragment) open(R.string.tab_tabs);
        // A pull at the top reloads page one, so its rows are marked against the saved set.
        hot.onRefresh(SwipyRefreshLayoutDirection.TOP);
        ListAdapter list = hot.getListAdapter();
        waitFor(() -> list.getCount() == 10);
        int marked = 0;
        // Each row's is_favor must match the saved set, and all 3 favourites fall within the first
        // 10 rows.
        for (int i = 0; i < 10; i++) {
            Song song = (Song) list.getItem(i);
            assertEquals(saved.contains(song.id), song.is_favor);
            marked += song.is_favor ? 1 : 0;
        }
        assertEquals(3, marked);
    }

    @Test
    public void searchSuggestsTrendByPrefixAndListsTheSongsOfASubmittedKeyword() throws Exception {
        ListFragment search = open(R.string.tab_search);
        SearchView sv = (SearchView) search.getView().findViewById(R.id.sv);
        CursorAdapter suggestions = sv.getSuggestionsAdapter();
        // The suggestions adapter fills with 7 trend entries before any query is typed.
        waitFor(() -> suggestions.getCount() == 7);
        sv.setQuery("bl", false);
        // Typing "bl" without submitting narrows the suggestions by prefix, from 7 to 2.
        assertEquals(2, suggestions.getCount());

        sv.setQuery("Blue", true);
        ListAdapter list = search.getListAdapter();
        // Submitting "Blue" lists 5 songs, each with "blue" somewhere in its title or artist, case
        // ignored.
        waitFor(() -> list.getCount() == 5);
        for (int i = 0; i < 5; i++) {
            Song song = (Song) list.getItem(i);
            assertTrue((song.song + song.artist).toLowerCase().contains("blue"));
        }
    }
}
