package com.cyrotro.picplaypost.ui;

import android.app.ActionBar;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.cyrotro.picplaypost.R;
import com.cyrotro.picplaypost.adapters.AdapterYoutubeBouncyRecycler;
import com.cyrotro.picplaypost.databinding.ActivityYoutubeBBinding;
import com.cyrotro.picplaypost.databinding.ItemSearchViewBinding;
import com.cyrotro.picplaypost.databinding.ItemYoutubeBBinding;
import com.cyrotro.picplaypost.manager.youtube.YouTubeApi;
import com.cyrotro.picplaypost.manager.youtube.model.Item;
import com.cyrotro.picplaypost.manager.youtube.model.Videos;
import com.cyrotro.picplaypost.utils.IOnClickListener;
import com.cyrotro.picplaypost.viewmodel.SearchViewModel;
import com.cyrotro.picplaypost.viewmodel.YoutubeViewModel;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

/**
 * Finds a YouTube video to use as a clip. The search bar in the action bar queries the YouTube
 * Data API; a tapped result opens in YouTubePlayerActivityB, and the clip that screen brings back
 * (data = the file's Uri, "use" extra) is handed on as this screen's result.
 *
 * YoutubeViewModel drives the screen: shown while a search runs (progress), expanded while
 * results fill the list (the hint panel is hidden).
 */
public class YouTubeActivityB extends PPPBaseActivity {

    private static final int REQUEST_PLAYER = 200;
    private static final int MAX_RESULTS = 20;

    private ActivityYoutubeBBinding binding;
    private ItemSearchViewBinding searchBinding;
    private final SearchViewModel searchViewModel = new SearchViewModel();
    private AdapterYoutubeBouncyRecycler adapter;
    private CompositeSubscription subscriptions;

    private final IOnClickListener itemClickListener = new IOnClickListener() {
        @Override
        public void onClick(View view) {
            ItemYoutubeBBinding itemBinding = DataBindingUtil.getBinding(view);
            Intent intent = new Intent(YouTubeActivityB.this, YouTubePlayerActivityB.class);
            intent.putExtra("videoid", itemBinding.getViewModel().getVideoId());
            startActivityForResult(intent, REQUEST_PLAYER);
        }
    };

    /** The search bar's cancel: drops the query, a running search and the results. */
    private final IOnClickListener cancelClickListener = new IOnClickListener() {
        @Override
        public void onClick(View view) {
            subscriptions.clear();
            searchBinding.searchInput.setQuery("", false);
            binding.getViewModel().setShown(false);
            showHint(getString(R.string.youtube_search_hint));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_youtube_b);
        binding.setViewModel(new YoutubeViewModel());
        subscriptions = new CompositeSubscription();

        // The click listener must be set before the first row is created.
        adapter = new AdapterYoutubeBouncyRecycler(this).setClickListener(itemClickListener);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        binding.recyclerView.setItemAnimator(new DefaultItemAnimator());
        binding.recyclerView.setAdapter(adapter);

        searchBinding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.item_search_view, null, false);
        searchBinding.setViewModel(searchViewModel);
        searchBinding.setClickListener(cancelClickListener);
        searchBinding.searchInput.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                searchBinding.searchInput.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                searchViewModel.getSearchEnabled().set(!text.isEmpty());
                return false;
            }
        });

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(searchBinding.getRoot(), new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onDestroy() {
        subscriptions.unsubscribe();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a clip file goes back to the caller; the player's other exits leave the list open.
        if (requestCode == REQUEST_PLAYER && resultCode == RESULT_OK && data != null && data.getData() != null) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /** A new search replaces a running one; row 0 of the list is the adapter's header. */
    private void search(final String query) {
        final YoutubeViewModel viewModel = binding.getViewModel();
        subscriptions.clear();
        viewModel.setShown(true);
        viewModel.setExpanded(true);

        subscriptions.add(YouTubeApi.queryVideos(query, MAX_RESULTS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Videos>() {
                    @Override
                    public void call(Videos videos) {
                        viewModel.setShown(false);
                        List<Item> found = videos.items();
                        if (found == null || found.isEmpty()) {
                            showHint(getString(R.string.youtube_no_results, query));
                            return;
                        }
                        List<Item> items = new ArrayList<>();
                        items.add(new Item());
                        items.addAll(found);
                        adapter.setItems(items).notifyDataSetChanged();
                        searchBinding.resultCountText.setText(getResources().getQuantityString(
                                R.plurals.youtube_result_count, found.size(), found.size()));
                        searchViewModel.getFilterEnabled().set(true);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Timber.e(throwable, "YouTube search failed");
                        viewModel.setShown(false);
                        showHint(getString(R.string.youtube_search_error));
                    }
                }));
    }

    /** Empties the list and shows the hint panel with the message. */
    private void showHint(String message) {
        adapter.clear().notifyDataSetChanged();
        searchViewModel.getFilterEnabled().set(false);
        binding.titleView.setText(message);
        binding.getViewModel().setExpanded(false);
    }
}
