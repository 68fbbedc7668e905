/*
 * Lists songs for whichever tab the host activity shows, either the hot list or the favourites,
 * picked by comparing the tab tag with string resources. Loading starts in onCreate and continues
 * by pull: a top pull clears the rows and restarts, and a bottom pull fetches the ten songs after
 * last_id. Each reply is appended to objects, and songs whose id is in the saved id set are marked
 * as favourites. On the favourites tab the returned ids are also merged into that set.
 */
package com.calmetro.bangtabs.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.calmetro.bangtabs.BaseListFragment;
import com.calmetro.bangtabs.R;
import com.calmetro.bangtabs.activity.MainActivity;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabsFragment extends BaseListFragment implements SwipyRefreshLayout.OnRefreshListener {
    private BaseAdapter adapter;
    private String last_id = "";
    private List<Song> objects = new ArrayList();
    /**
     * Endpoint for the tab; stays null when the tag matches neither resource.
     */
    private String URL;
    private SwipyRefreshLayout mSwipyRefreshLayout;
    private String current_tag;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity mainActivity = ((MainActivity) getActivity());
        // The host must be MainActivity, or this cast throws.
        current_tag = mainActivity.getCurrentTabTag();
        context = getActivity();

        if (current_tag.equals(getResources().getString(R.string.tab_tabs))) {
            URL = "list/hot";
        } else if (current_tag.equals(getResources().getString(R.string.tab_favorites))) {
            URL = "favor";
        }

        // The request starts before the adapter exists; its reply is handled later on the main
        // thread, after the adapter below is set.
        getData(last_id);

        adapter = new TabsAdapter(context, objects);
        setListAdapter(this.adapter);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
       View view = inflater.inflate(R.layout.fragment_tabs, container, false);
        mSwipyRefreshLayout = view.findViewById(R.id.swipyrefreshlayout);
        mSwipyRefreshLayout.setOnRefreshListener(this);
        return view;
    }

    //刷新数据
    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        Log.d("MainActivity", "Refresh triggered at 1"
                + (direction == SwipyRefreshLayoutDirection.TOP ? "top" : "bottom"));
        // A top pull clears the rows and restarts with an empty id; a bottom pull continues after
        // last_id.
        if(direction == SwipyRefreshLayoutDirection.TOP){
            last_id = "";
            objects.clear();
            getData("");
        }else{
            getData(last_id);
        }
        // The spinner stops right after the request is sent, not when the reply arrives.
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

    /**
     * Appends the page after _id, so callers clear objects before passing "". A reply is dropped
     * when last_id has moved on from _id since the request, so a repeated or overtaken pull adds
     * no rows twice.
     */
    private void getData(final String _id){

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("bangtabs", Activity.MODE_PRIVATE);
        final Set<String> savedCodes = sharedPreferences.getStringSet("bangtabs", null);

        ApiHttpClient apiHttpClient = new ApiHttpClient();
        apiHttpClient.setHttpClient(new AsyncHttpClient());
        RequestParams params = new RequestParams();
        params.add("last_id", _id);
        params.add("count", "10");
        ApiHttpClient.get(URL, params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                // E.g. two quick bottom pulls with last_id 20: the first reply sets last_id to 30,
                // so the second reply, sent with 20, is dropped.
                if(statusCode == 200 && _id.equals(last_id)){
                    try {

                        Integer error = response.getInt("error");
                        if(error > 0){
                            // A positive error code only shows a toast; the songs are still
                            // parsed.
                            Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
                        }
                        JSONObject data = response.getJSONObject("data");

                        JSONArray songs = data.getJSONArray("songs");
                        // Stays empty and unwritten on the hot list.
                        Set<String> new_favor_codes = new HashSet<>();
                        SharedPreferences sharedPreferences = context.getSharedPreferences("bangtabs", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        if(URL.equals("favor")){
                            // The favourites tab starts from the saved set and only adds ids, so
                            // an id missing from the reply stays saved.
                            Set<String> old_favor_codes = sharedPreferences.getStringSet("bangtabs", null);
                            if(old_favor_codes != null){
                                new_favor_codes.addAll(old_favor_codes);
                            }
                        }
                        for(int i = 0; i<songs.length(); i++) {
                            try {
                                JSONObject obj = songs.getJSONObject(i);
                                Boolean is_favor = false;
                                // Marking uses the set read before the request, so an id first
                                // saved by this reply is not marked in this page.
                                if (savedCodes != null) {
                                    if (savedCodes.contains(obj.getString("id"))) {
                                        is_favor = true;
                                    }
                                }
                                objects.add(new Song(obj.getString("id"), obj.getString("gtp"), obj.getString("song"), obj.getString("artist_img"), obj.getString("artist"), obj.getInt("play_count"), is_favor));
                                if(URL.equals("favor")){
                                    new_favor_codes.add(obj.getString("id"));
                                }
                            }catch(JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The next page starts after the last_id inside data.
                        last_id = data.getString("last_id");
                        adapter.notifyDataSetChanged();
                        if(URL.equals("favor")){
                            // clear() drops every key in this preferences file before the merged
                            // set is written back under bangtabs; commit writes synchronously.
                            editor.clear();
                            editor.putStringSet("bangtabs", new_favor_codes);
                            editor.commit();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
