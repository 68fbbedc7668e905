/*
 * A search screen with two data sources. Suggestions come from a trend list fetched each time the
 * view is created, and songs load ten at a time from the search endpoint. Submitting a query or
 * picking a suggestion sets kw, clears the list and requests the first page. A bottom pull
 * requests the page after last_id, and a top pull restarts. Each reply is appended to objects,
 * songs whose id is in the saved id set are marked as favourites, and the list adapter is
 * notified. Suggestions are filtered by prefix into a MatrixCursor whose _id column holds the
 * index into suggestions.
 */
package com.calmetro.bangtabs.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.calmetro.bangtabs.BaseListFragment;
import com.calmetro.bangtabs.R;
import com.calmetro.bangtabs.adapter.TabsAdapter;
import com.calmetro.bangtabs.model.Song;
import com.calmetro.bangtabs.tools.ApiHttpClient;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends BaseListFragment implements SwipyRefreshLayout.OnRefreshListener {
    SearchView sv = null;
	/**
	 * Static, so shared across instances; null until the first trend reply arrives, and
	 * populateAdapter and getSuggestion index into it.
	 */
	private static ArrayList suggestions;
    /**
     * Paging cursor: empty asks for the first page, and each reply replaces it.
     */
    private String last_id = "";
    private List<Song> objects = new ArrayList();
    private BaseAdapter adapter;
    private String URL = "search/all";
    private String kw = "";
    private SwipyRefreshLayout mSwipyRefreshLayout;
    private SimpleCursorAdapter mAdapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shows the keywords column in text1; the cursor stays null until populateAdapter supplies
        // one.
        final String[] from = new String[] {"keywords"};
        final int[] to = new int[] {android.R.id.text1};
        mAdapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_list_item_1,
                null,
                from,
                to,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        adapter = new TabsAdapter(getActivity(), objects);
        setListAdapter(this.adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search, container, false);

        sv = view.findViewById(R.id.sv);
        sv.setIconified(false);
        sv.setQueryHint(getResources().getString(R.string.search_placeholder));
        sv.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionClick(int position) {
                // Puts the keyword into the field without submitting and starts the search here;
                // returning true stops the view's own handling.
                kw = getSuggestion(position);
                sv.setQuery(kw, false);
                last_id = "";
                objects.clear();
                getData(last_id);
                return true;
            }

            @Override
            public boolean onSuggestionSelect(int position) {
                // Keyboard selection searches at once but leaves the field text unchanged.
                kw = getSuggestion(position);
                last_id = "";
                objects.clear();
                getData(last_id);
                return true;
            }
        });
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                kw = s;
                last_id = "";
                objects.clear();
                getData(last_id);
                // Returning false lets the SearchView's default submit handling run too.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Suggestions are filtered only once the trend list has arrived.
                if (suggestions != null && suggestions.size() > 0) {
                    populateAdapter(s);
                }
                // Two spaces is the sentinel that getTrend writes to list every suggestion, so it
                // is not taken as a keyword.
                if (!s.equals("  ")) {
                    kw = s;
                }
                return true;
            }
        });
        sv.setSuggestionsAdapter(mAdapter);

        mSwipyRefreshLayout = view.findViewById(R.id.swipyrefreshlayout);
        mSwipyRefreshLayout.setOnRefreshListener(this);

        getTrend();
        return view;
    }

    // The suggestion list is filtered, so map the shown row back to its index in suggestions
    private String getSuggestion(int position) {
        Cursor cursor = mAdapter.getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            return suggestions.get(cursor.getInt(0)).toString();
        }
        // Without a cursor row at that position, the position itself is used as the index.
        return suggestions.get(position).toString();
    }

    private void populateAdapter(String query) {
        // The _id column, required by CursorAdapter, stores the index into suggestions. E.g.
        // suggestions [abc, xyz, abd] and query ab give rows (0, abc) and (2, abd), so picking the
        // second shown row reads suggestions.get(2).
        final MatrixCursor c = new MatrixCursor(new String[]{ BaseColumns._ID, "keywords" });
        for (int i=0; i<suggestions.size(); i++) {
            String s = suggestions.get(i).toString();
            // Only the query is lowercased, so a suggestion beginning with a capital letter
            // matches only an empty query or the sentinel.
            if (s.startsWith(query.toLowerCase()) || query.equals("  ")) {
                c.addRow(new Object[] {i, s});
            }
        }
        // changeCursor swaps in the new rows and closes the previous cursor.
        mAdapter.changeCursor(c);
    }

    public void getTrend(){
        ApiHttpClient apiHttpClient = new ApiHttpClient();
        apiHttpClient.setHttpClient(new AsyncHttpClient());
        ApiHttpClient.get("trend", null, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Expects the trend strings under data.trend. A parse error is only logged,
                    // and the list keeps whatever was read before it.
                    JSONArray ja = response.getJSONObject("data").getJSONArray("trend");
                    // A fresh list replaces the old one, so repeated calls do not accumulate.
                    suggestions = (new ArrayList(ja.length()));
                    for (int i=0; i<ja.length(); i++) {
                        suggestions.add(ja.get(i).toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Writing the two-space sentinel without submitting fires onQueryTextChange, which
                // lists every suggestion.
                sv.setQuery("  ", false);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void getData(String _id){
        // Saved favourite ids are read before the request and used to mark each returned song.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("bangtabs", Activity.MODE_PRIVATE);
        final Set<String> savedCodes = sharedPreferences.getStringSet("bangtabs", null);

        ApiHttpClient apiHttpClient = new ApiHttpClient();
        apiHttpClient.setHttpClient(new AsyncHttpClient());
        RequestParams params = new RequestParams();
        params.add("last_id", _id);
        // Asks for ten songs per page; kw is read now, so later typing does not change this
        // request.
        params.add("count", "10");
        params.add("kw", kw);
        ApiHttpClient.post(URL, params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Replies other than 200 are ignored.
                if(statusCode == 200){
                    try {
                        Integer error = response.getInt("error");
                        // A positive error code only shows a toast; the songs are still parsed.
                        if(error > 0){
                            Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                        }
                        JSONArray songs = response.getJSONObject("data").getJSONArray("songs");
                        for(int i = 0; i<songs.length(); i++) {
                            // A malformed song entry is skipped and the rest are kept.
                            try {
                                JSONObject obj = songs.getJSONObject(i);
                                Boolean is_favor = false;
                                if(savedCodes != null){
                                    if (savedCodes.contains(obj.getString("id"))) {
                                        is_favor = true;
                                    }
                                }
                                objects.add(new Song(obj.getString("id"), obj.getString("gtp"), obj.getString("song"), obj.getString("artist_img"), obj.getString("artist"), obj.getInt("play_count"), is_favor));
                            }catch(JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The next page starts after the last_id read from the top level of the
                        // reply.
                        last_id = response.getString("last_id");
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        Log.d("MainActivity", "Refresh triggered at 1"
                + (direction == SwipyRefreshLayoutDirection.TOP ? "top" : "bottom"));
        // A top pull restarts from the first page; a bottom pull fetches the page after last_id.
        if(direction == SwipyRefreshLayoutDirection.TOP){
            last_id = "";
            objects.clear();
            getData("");
        }else{
            getData(last_id);
        }
        // The spinner is stopped on the next message-loop pass, right after the request is sent
        // rather than when its reply arrives.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSwipyRefreshLayout.setRefreshing(false);
                    }
                });
            }
        }, 0);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A tap only shows the row position as a toast.
        Toast.makeText(getActivity(), position+"", Toast.LENGTH_LONG).show();
    }
}
