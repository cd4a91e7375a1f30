/*
 * Lets the user pick a search category in a spinner, type a prefix and press Enter to run a loader
 * whose SearchItem results fill the list. Each result row is drawn according to its item type, and
 * tapping a row opens a composer, album, work or performer screen. The spinner, text field and key
 * listeners are wired in onViewCreated. The list adapter is only created later in
 * onActivityCreated, so those listeners assume it exists by the time they fire. The chosen
 * category lives in the static searchType_position, which onCreateLoader reads to tell
 * SearchLoader what kind of search to run.
 */
package com.privaza.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.privaza.AlbumDetailsActivity;
import com.privaza.LibraryCategoryActivity;
import com.privaza.PrivaZaApplication;
import com.privaza.R;
import com.privaza.WorkDetailsActivity;
import com.privaza.WorkSearchActivity;
import com.privaza.schema.SearchItem;
import com.privaza.schema.SearchLoader;
import com.privaza.service.dto.ComposerOnlineAPIJson;
import com.privaza.service.dto.PerformerJson;
import com.privaza.service.dto.SearchAlbumJSON;
import com.privaza.service.dto.WorkTitleJson;

import java.util.List;

public class LibrarySearchFragment extends ListFragment {

    /**
     * Bundle key under which the parsed album id is handed to AlbumDetailsActivity.
     */
    private static final String EXTRA_ALBUM_ID = PrivaZaApplication.PACKAGE + ".EXTRA_ALBUM_ID";

    public static final String TAG = LibrarySearchFragment.class.getSimpleName();
    private static final int LOADER_SEARCH = 1;
    public static final String NAME_PREFIX = "name_prefix";
    private Spinner search_select;
    private static final int SEARCH_THRESHOLD = 3;
    private EditText searchField;
    private Handler searchHandler = new Handler();
    private BaseAdapter composersAdapter;
    private ArrayAdapter<String> adapter;
    private ImageView imgCross;
    private boolean searchMode = false;
    public static boolean SEARCHING = false;
    /**
     * Index into search_options of the last real category chosen (1 to 4), passed to SearchLoader
     * as the search type. Being static, it is shared by every instance and survives view
     * recreation. Picking the placeholder at index 0 never overwrites it.
     */
    public static int searchType_position;
    private ProgressBar bufferingBar;

    /**
     * Index 0 is a placeholder that blocks typing; indices 1 to 4 line up with spinner positions
     * and become searchType_position.
     */
    private final String[] search_options = new String[]{"Please Select..", "Composer", "Performer", "Work Title", "Album"};

    public static LibrarySearchFragment newInstance() {
        LibrarySearchFragment fragment = new LibrarySearchFragment();
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bufferingBar = (ProgressBar) view.findViewById(R.id.buffering_indicator);
        search_select = (Spinner) view.findViewById(R.id.search_select);
        searchField = (EditText) view.findViewById(R.id.search_field);
        imgCross = (ImageView) view.findViewById(R.id.imgCross);
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
                search_options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        search_select.setAdapter(adapter);

        if (getListView() != null) {
            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Separator rows are disabled by PerformerAdapter.isEnabled, so a click here
                    // always lands on a real result item.
                    SearchItem item = (SearchItem) composersAdapter.getItem(position);
                    if (item.getType() == SearchItem.TYPE_COMPOSER) {
                        LibraryCategoryActivity
                                .showComposerCategories(getActivity(), item.getComposerJson().getId(),
                                        item.getComposerJson().getN());
                    }  else if (item.getType() == SearchItem.TYPE_ALBUM) {
                        Intent intent = new Intent(getActivity(), AlbumDetailsActivity.class);
                        Bundle bundle = new Bundle();
                        String heading, at, ln;
                        // Strips the [[HL]] and [[/HL]] highlight markers from server text before
                        // it is used as a heading, so "[[HL]]Bach[[/HL]] Suites" becomes "Bach
                        // Suites".
                        at = item.getMalbumJson().getAT().replace("[[HL]]", "").replace("[[/HL]]", "");
                        ln = item.getMalbumJson().getLN().replace("[[HL]]", "").replace("[[/HL]]", "");
                        // The album id arrives as a string; a non-numeric value makes
                        // Long.parseLong throw NumberFormatException here.
                        bundle.putLong(EXTRA_ALBUM_ID, Long.parseLong(item.getMalbumJson().getAId()));
                        // The heading is LN then AT joined by " - ", which is the reverse of the
                        // AT-LN order shown in the list row.
                        heading = ln + " - " + at;
                        bundle.putString("heading", heading);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else if (item.getType() == SearchItem.TYPE_WORKTITLE) {
                        Intent intent = new Intent(getActivity(), WorkSearchActivity.class);
                        Bundle bundle = new Bundle();
                        String heading, work_title, composer_name;
                        work_title = item.getWorkTitleJson().getWork_title().replace("[[HL]]", "").replace("[[/HL]]", "");
                        composer_name = item.getWorkTitleJson().getComposer_name().replace("[[HL]]", "").replace("[[/HL]]", "");
                        bundle.putLong("workId", item.getWorkTitleJson().getWork_id());
                        heading = composer_name + " - " + work_title;
                        bundle.putString("heading", heading);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        // Any type not matched above is treated as a performer and handed to
                        // WorkDetailsActivity.
                        WorkDetailsActivity.forPerformer(getActivity(), item.getPerformerJson());
                    }
                }
            });
        }
        imgCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchField.setText("");
            }
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear-text cross is shown only while the field holds text. Tapping it sets
                // the text to "", which brings it back here and hides it again.
                if (s.length() == 0) {
                    imgCross.setVisibility(View.GONE);
                } else {
                    imgCross.setVisibility(View.VISIBLE);
                }
            }
        });
        search_select.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("searchType_position", position + "");
                // Switching to a different category clears the typed prefix, hides the progress
                // bar and empties the list, so results from the old category never stay on screen.
                // Reselecting the same position keeps them.
                if (searchType_position != position) {
                    searchField.getText().clear();
                    hideBuffering();
                    ((PerformerAdapter) composersAdapter).setPerformers(null);
                }
                // A real category focuses the field and raises the keyboard with a matching hint,
                // for example "Composer name..." or "Work Title...". The placeholder restores the
                // default hint and drops the keyboard.
                if (position > 0) {
                    searchType_position = position;
                    switch (searchType_position) {
                        default:
                            if (search_options [position].equals("Work Title")) {
                                searchField.setHint(search_options [position] + "...");
                            } else {
                                searchField.setHint(search_options [position] + " name...");
                            }
                            keyboardOn();
                    }

                } else {
                    searchField.setHint(getResources().getString(R.string.search_hint));
                    keyboardOff();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Losing focus always hides the soft keyboard, whatever moved the focus away.
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                }
            }
        });
        // While the placeholder is selected, every touch returns true and is consumed, so the
        // field never gains focus or a keyboard. On finger-up the spinner dropdown opens instead.
        // The == test works because the spinner hands back the same String objects held in
        // search_options.
        searchField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return search_select.getSelectedItem().toString() == search_options[0];
                }
                if (search_select.getSelectedItem().toString() == search_options[0]) {
                    search_select.performClick();

                } else {
                    keyboardOn();
                }
                return search_select.getSelectedItem().toString() == search_options[0];
            }
        });
        // Enter, or the matched action codes, starts or ends a search. The listener returns true
        // so the key is consumed; all other keys return false and reach the EditText normally.
        searchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                if ((keyCode == EditorInfo.IME_ACTION_SEARCH)
                        || (keyCode == EditorInfo.IME_ACTION_DONE)
                        || (event.getAction() == KeyEvent.ACTION_DOWN
                                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (search_select.getSelectedItem().toString() == search_options[0]) {
                        search_select.performClick();
                    } else {
                        // A non-empty prefix restarts the loader, which replaces any query already
                        // in flight with the new one. An empty prefix while searching ends search
                        // mode instead, and the destroyed loader's reset empties the list.
                        if (searchField.getText().length() > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putString(NAME_PREFIX, searchField.getText().toString());
                            getLoaderManager()
                                    .restartLoader(LOADER_SEARCH, bundle, performerCallbacks);
                            searchMode = true;
                        } else {
                            if (searchMode) {
                                quitSearchMode();
                            }
                        }
                        InputMethodManager imm =
                                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                    }
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Re-fetches the field from the current view before requesting focus and showing the keyboard.
     * It assumes getView() is non-null, so it must run only while the view exists.
     */
    private void keyboardOn() {
        searchField = (EditText) getView().findViewById(R.id.search_field);
        if (searchField != null) {
            searchField.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void keyboardOff() {
        searchField = (EditText) getView().findViewById(R.id.search_field);
        if (searchField != null) {
            searchField.clearFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // ListFragment requires this layout to contain a ListView with the id android.R.id.list,
        // or getListView() fails.
        return inflater.inflate(R.layout.fragment_library_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so the click and spinner listeners registered there only reach
        // a non-null adapter once this has executed.
        composersAdapter = new PerformerAdapter(getActivity());
        setListAdapter(composersAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws visible rows on return, for example after a detail screen was shown.
        composersAdapter.notifyDataSetChanged();
    }

    private void quitSearchMode() {
        // The loader teardown is posted to the main-thread handler so it runs after the current
        // key callback returns. searchMode is cleared at once, so another Enter on an empty field
        // will not post a second teardown.
        searchHandler.post(new Runnable() {
            @Override
            public void run() {
                getLoaderManager().destroyLoader(LOADER_SEARCH);
            }
        });
        searchMode = false;
    }

    LoaderManager.LoaderCallbacks<List<SearchItem>> performerCallbacks =
            new LoaderManager.LoaderCallbacks<List<SearchItem>>() {

                @Override
                public Loader<List<SearchItem>> onCreateLoader(int id, Bundle args) {
                    // Each new query shows the progress bar. onLoadFinished and onLoaderReset are
                    // the places that hide it again.
                    showBuffering();
                    return new SearchLoader(getActivity(), args.getString(NAME_PREFIX), searchType_position);
                }

                @Override
                public void onLoadFinished(Loader<List<SearchItem>> loader, List<SearchItem> artists) {
                    // Hides the progress bar and swaps in the new results, which may be null.
                    // setPerformers then notifies the list to redraw.
                    if (composersAdapter instanceof PerformerAdapter) {
                        hideBuffering();
                        ((PerformerAdapter) composersAdapter).setPerformers(artists);
                    }
                }

                @Override
                public void onLoaderReset(Loader<List<SearchItem>> loader) {
                    if (composersAdapter instanceof PerformerAdapter) {
                        hideBuffering();
                        ((PerformerAdapter) composersAdapter).setPerformers(null);
                    }
                }

            };

    /**
     * Backs the result list with a mixed-type list in which each row's view type is the item's own
     * SearchItem type. The list keeps whatever reference setPerformers was given.
     */
    private class PerformerAdapter extends BaseAdapter{

        private List<SearchItem> mSearchItems;
        private Context context;

        public void setPerformers(List<SearchItem> searchItems) {
            this.mSearchItems = searchItems;
            notifyDataSetChanged();
        }

        private PerformerAdapter(Context context) {
            this.context = context;
        }


        @Override
        public int getCount() {
            // A null list reports zero rows. The other accessors index mSearchItems directly, so
            // they rely on being called only for positions below this count.
            return mSearchItems == null ? 0 : mSearchItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mSearchItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mSearchItems.get(position).getId();
        }

        @Override
        public int getViewTypeCount() {
            // Android requires getItemViewType to return values from 0 to this count minus 1. The
            // five SearchItem type constants must therefore fall in 0 to 4 for view recycling to
            // work.
            return 5;
        }

        @Override
        public boolean isEnabled(int position) {
            // Separator rows cannot be clicked or selected; every other type can.
            return getItemViewType(position) != SearchItem.TYPE_SEPARATOR;
        }

        @Override
        public int getItemViewType(int position) {
            return mSearchItems.get(position).getType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Dispatching on type means each recycled convertView comes from a row of the same
            // type, so the casts to TextView in the helpers match the inflated layout.
            int type = getItemViewType(position);
            switch (type) {
                case SearchItem.TYPE_COMPOSER:
                    return getComposerView(position, convertView, parent);
                case SearchItem.TYPE_PERFORMER:
                    return getPerformerView(position, convertView, parent);
                case SearchItem.TYPE_WORKTITLE:
                    return getWorkTitleView(position, convertView, parent);
                case SearchItem.TYPE_ALBUM:
                    return getAlbumView(position, convertView, parent);
                case SearchItem.TYPE_SEPARATOR:
                    return getSeparatorView(position, convertView, parent);
                default:
                    // An unrecognised type yields null rather than a view.
                    return null;
            }
        }

        private View getSeparatorView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.search_separator, parent, false);
            }
            TextView separatorText = (TextView) convertView;
            // The separator text is the item's title, for example a group label between result
            // kinds.
            separatorText.setText(mSearchItems.get(position).getTitle());
            return convertView;
        }

        private View getComposerView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.simple_list_item, parent, false);
            }
            TextView title = (TextView) convertView;
            ComposerOnlineAPIJson composer = mSearchItems.get(position).getComposerJson();
            title.setText(composer.getN());
            // The 0x10 bit is tested first, so it wins when both bits are set: F = 0x12 gives
            // RedText_Bigger, F = 0x02 gives RedText, and F = 0x01 falls back to the plain
            // appearance.
            if ((composer.getF() & 0x10) == 0x10) {
                title.setTextAppearance(getActivity(), R.style.RedText_Bigger);
            } else if ((composer.getF() & 0x2) == 0x2) {
                title.setTextAppearance(getActivity(), R.style.RedText);
            } else {
                // The appearance is reset explicitly because a recycled row may still carry a red
                // style from an earlier composer.
                title.setTextAppearance(getActivity(), android.R.style.TextAppearance);
            }

            // Rows alternate backgrounds by list position. Separators count toward the parity, so
            // the even/odd pattern restarts relative to them.
            if (position % 2 == 0) {
                convertView.setBackgroundResource(R.drawable.list_selector_holo_light);
            } else {
                convertView.setBackgroundResource(R.drawable.list_selector_odd_holo_light);
            }

            return convertView;
        }

        private View getPerformerView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.simple_list_item, parent, false);
            }
            TextView title = (TextView) convertView;
            PerformerJson performer = mSearchItems.get(position).getPerformerJson();
            title.setText(performer.getName());
            // Notable performers are shown in red; others are reset to the default style so
            // recycled rows lose any earlier red.
            if (performer.isNotable()) {
                title.setTextAppearance(context, R.style.RedText);
            } else {
                title.setTextAppearance(context, android.R.style.TextAppearance);
            }

            if (position % 2 == 0) {
                convertView.setBackgroundResource(R.drawable.list_selector_holo_light);
            } else {
                convertView.setBackgroundResource(R.drawable.list_selector_odd_holo_light);
            }

            return convertView;
        }

        private View getWorkTitleView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.simple_list_item, parent, false);
            }
            TextView title = (TextView) convertView;
            WorkTitleJson workTitleJson = mSearchItems.get(position).getWorkTitleJson();
            String work_title = null, composer_name = null, final_title = null;
            work_title = workTitleJson.getWork_title().replace("[[HL]]", "").replace("[[/HL]]", "");
            composer_name = workTitleJson.getComposer_name().replace("[[HL]]", "").replace("[[/HL]]", "");
            // Shows composer and work joined by a bare hyphen, for example "Mozart-Requiem". The
            // heading built on click uses " - " instead.
            final_title = composer_name + "-" + work_title;
            title.setText(final_title);
            title.setTextAppearance(context, android.R.style.TextAppearance);

            if (position % 2 == 0) {
                convertView.setBackgroundResource(R.drawable.list_selector_holo_light);
            } else {
                convertView.setBackgroundResource(R.drawable.list_selector_odd_holo_light);
            }

            return convertView;
        }

        private View getAlbumView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.simple_list_item, parent, false);
            }
            TextView title = (TextView) convertView;
            SearchAlbumJSON albumjson = mSearchItems.get(position).getMalbumJson();
            String at, ln, str = null;
            Log.d("AlbumJson", albumjson + "");
            ln = albumjson.getLN().replace("[[HL]]", "").replace("[[/HL]]", "");
            at = albumjson.getAT().replace("[[HL]]", "").replace("[[/HL]]", "");
            // Row text is AT then LN with a bare hyphen, after the highlight markers have been
            // removed from both.
            str = at + "-" + ln;
            title.setText(str);
            title.setTextAppearance(context, android.R.style.TextAppearance);

            if (position % 2 == 0) {
                convertView.setBackgroundResource(R.drawable.list_selector_holo_light);
            } else {
                convertView.setBackgroundResource(R.drawable.list_selector_odd_holo_light);
            }
            Log.d("AlbumJson", albumjson + "");
            return convertView;
        }
    }


    /**
     * Shows the progress bar; it must not be called before onViewCreated has looked the bar up.
     */
    private void showBuffering() {
        bufferingBar.setVisibility(View.VISIBLE);
    }

    private void hideBuffering() {
        bufferingBar.setVisibility(View.GONE);
    }

}
