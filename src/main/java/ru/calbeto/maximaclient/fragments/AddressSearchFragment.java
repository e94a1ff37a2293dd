/*
 * Base screen for picking an address from a search field. Every text change filters the
 * saved-address history locally. For trimmed queries longer than two characters, it also schedules
 * a delayed request to searchService or, when there is none, calls the subclass's searchAddresses.
 * Remote results are appended to the same adapter in batches, and lastRequestId makes sure only
 * answers to the newest query are shown. Choosing a "house" or "place" item turns it into an
 * Address for the subclass's handleAddress; any other item is written into the field to narrow the
 * search. Subclasses supply the title, hint, local search, next action and content reload.
 */
package ru.calbeto.maximaclient.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

import ru.calbeto.maximaclient.adapter.AddressItem;
import ru.calbeto.maximaclient.adapter.AddressListAdapter;
import ru.calbeto.maximaclient.adapter.SavedAddressItem;
import ru.calbeto.maximaclient.app.Address;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.api.GeoSearch.ResultCallback;
import ru.calbeto.maximaclient.api.GeoSearch.SearchCallback;
import ru.calbeto.maximaclient.util.net.IdGenerator;
import ru.calbeto.maximaclient.ui.controls.CustomAutoCompleteTextView;
import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.log.LogUtils;

public abstract class AddressSearchFragment extends BaseFragment2
{

    View clearButton;
    SearchTextWatcher textWatcher;
    ListView itemsList;
    InputMethodManager inputMethodManager;

    /**
     * Id of the newest remote request; each callback compares its own id with this value before
     * touching the list.
     */
    private long lastRequestId = 0;
    protected CustomAutoCompleteTextView searchField;
    AddressListAdapter adapter;
    /**
     * The remote search waiting for its delay; it is removed before a new one is scheduled and
     * when the query becomes too short.
     */
    Runnable pendingSearch = null;
    View progressView;
    View emptyView;

    protected TextView nextButton;
    View searchIcon;
    View progressIcon;
    String query;

    /**
     * When null, filterAddresses uses the subclass's searchAddresses instead of a remote request.
     */
    protected SearchCallback searchService;


    private void selectItem(int position)
    {
        try
        {
            // Exceptions from the adapter or from address conversion are reported instead of
            // crashing the click handler.
            AddressItem item = (AddressItem) adapter.getItem(position);
            handleMessage(item);
        } catch (Exception e)
        {
            ErrorReporter.report(getActivity(), e);
        }
    }

    /**
     * Items whose type is "house" or "place" (any case) are final and go to handleAddress. Any
     * other item replaces the field text with its full address and puts the cursor at the end.
     * Through the text watcher, that replacement starts a new filter and search.
     */
    private void handleMessage(final AddressItem item)
    {
        if ("house".equalsIgnoreCase(item.getType()) || "place".equalsIgnoreCase(item.getType()))
        {
            Address addr = Address.fromLocation(item);
            handleAddress(addr);
        } else
        {
            searchField.setText(item.getFullAddress());
            searchField.setSelection(item.getFullAddress().length());
            focusSearchField();
        }
    }

    protected abstract void handleAddress(Address address);


    private void onNextClicked()
    {
        try
        {
            onNextAction();
        } catch (Exception e)
        {
            LogUtils.logError(e);
            ErrorReporter.report(getActivity(), e);
        }
    }

    private void focusSearchField()
    {
        if (searchField != null)
        {
            searchField.focusSearch(View.FOCUS_DOWN);
            searchField.requestFocus();
            if (inputMethodManager != null)
            {
                inputMethodManager.showSoftInput(searchField, 0);
            }
        }
    }

    private void clearSearch()
    {
        query = "";
        // setText fires the text watcher, so the list goes back to the full history and any
        // pending remote search is cancelled.
        searchField.setText("");
        clearButton.setVisibility(View.INVISIBLE);
    }

    protected int getLayoutId()
    {
        return R.layout.fragment__addr_history_selector;
    }

    protected abstract int getTitleResId();

    /**
     * The main-navigation action reloads this screen's content instead of leaving it.
     */
    @Override
    protected void navigateToMain()
    {
        onLoadContent();
    }

    @Override
    public String getFragmentClassName()
    {
        return "Поиск адреса и история адресов";
    }


    protected abstract List<AddressItem> searchAddresses(String search);

    protected abstract int getHintResId();

    /**
     * Rebuilds the list for one query. It clears the remote results, filters the history, and then
     * either schedules a delayed remote search, calls the local search, or cancels the pending
     * search when the query is too short. Any exception restores the search icon and is reported
     * with a short message.
     */
    void filterAddresses(final String search)
    {
        try
        {
            clearButton.setVisibility(StringUtils.isBlank(search) ? View.INVISIBLE : View.VISIBLE);

            adapter.setSearchResults((List) null);
            adapter.setSavedItems(new Vector<SavedAddressItem>());
            Vector<SavedAddressItem> allHistoryItems = ScreenController.getInstance().getSavedItems();
            Vector<SavedAddressItem> filtered;

            if (StringUtils.isBlank(search))
            {
                // An empty query shows a copy of the whole history.
                filtered = new Vector<SavedAddressItem>(allHistoryItems);
            } else
            {
                filtered = new Vector<SavedAddressItem>();
                for (SavedAddressItem savedAddressItem : allHistoryItems)
                {
                    // Case-insensitive substring match on name or full address; for example,
                    // "park" matches an item named "Park Gate".
                    if (savedAddressItem.getName().toLowerCase().contains(search.toLowerCase()) || savedAddressItem.getFullAddress().toLowerCase().contains(search.toLowerCase()))
                    {
                        filtered.add(savedAddressItem);
                    }
                }
            }

            adapter.setSavedItems(filtered);
            adapter.notifyDataSetChanged();

            // Uses the trimmed length: "ab " trims to 2 and skips the remote search, while "abc"
            // triggers it.
            if (!StringUtils.isBlank(search) && search.trim().length() > 2)
            {

                if (searchService != null)
                {
                    // A fresh id is taken before scheduling, so late answers to earlier requests
                    // stop matching.
                    lastRequestId = IdGenerator.nextLongId();
                    searchIcon.setVisibility(View.INVISIBLE);
                    progressIcon.setVisibility(View.VISIBLE);

                    if (pendingSearch != null)
                    {
                        handler.removeCallbacks(pendingSearch);
                    }

                    // the request is sent after a pause in typing; stale answers are ignored by request id
                    pendingSearch = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                searchService.onSearch(lastRequestId, search, new ResultCallback()
                                {
                                    @Override
                                    public void onResults(final long requestId, final Vector<AddressItem> results, final boolean finalBatch)
                                    {
                                        // The id is checked again inside the posted runnable,
                                        // because a newer query can replace it between the post
                                        // and the run.
                                        if (requestId == lastRequestId)
                                        {
                                            handler.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    if (requestId == lastRequestId)
                                                    {
                                                        adapter.appendResults(results);
                                                        // Only the final batch restores the search icon and
                                                        // sorts the list by distance from AppConfig's
                                                        // default coordinates.
                                                        if (finalBatch)
                                                        {
                                                            searchIcon.setVisibility(View.VISIBLE);
                                                            progressIcon.setVisibility(View.INVISIBLE);
                                                            adapter.sortByDistance(new GeoPoint2(AppConfig.defaultLat, AppConfig.defaultLon));
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            } catch (Exception ex)
                            {
                                LogUtils.logError(ex);
                            }
                        }
                    };
                    // Each keystroke within one second cancels the previous runnable and schedules
                    // a new one, so only the last query is sent.
                    handler.postDelayed(pendingSearch, 1000);
                } else
                {
                    // The result of the subclass search is not used here.
                    searchAddresses(search);
                }
            } else
            {
                searchIcon.setVisibility(View.VISIBLE);
                progressIcon.setVisibility(View.INVISIBLE);
                // A short or empty query resets the request id, cancels the scheduled search and
                // brings back the search icon.
                lastRequestId = 0;
                if (pendingSearch != null)
                    handler.removeCallbacks(pendingSearch);
            }
        } catch (Exception e)
        {
            // Hides the spinner before reporting, so a failed search does not leave it running.
            searchIcon.setVisibility(View.VISIBLE);
            progressIcon.setVisibility(View.INVISIBLE);

            ErrorReporter.reportWithMessage(getString(R.string.error_on_address_search_light), e);
        }
    }

    /**
     * Filters the list after every edit, including text set in code.
     */
    class SearchTextWatcher implements TextWatcher
    {

        public SearchTextWatcher()
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            filterAddresses(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }
    }


    /**
     * Reloads the history only while the field is empty, so an active search is not overwritten.
     */
    protected void refreshHistory()
    {
        if (searchField != null)
        {
            boolean isSearchEmpty = StringUtils.isEmptySequence(searchField.getText());
            if (isSearchEmpty)
            {
                adapter.setSavedItems(ScreenController.getInstance().getSavedItems());
            }
        }
    }

    protected abstract void onLoadContent();

    protected abstract void onNextAction();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Fetched once here; focusSearchField checks it for null before showing the keyboard.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(getLayoutId(), container, false);

        bindMainNavigation(view);

        TextView titleLabel = (TextView) view.findViewById(R.id.title);
        titleLabel.setText(getTitleResId());

        searchIcon = view.findViewById(R.id.searchIcon);
        progressIcon = view.findViewById(R.id.progressIcon);

        searchField = (CustomAutoCompleteTextView) view.findViewById(R.id.search);
        searchField.setHint(getHintResId());
        searchField.addTextChangedListener(textWatcher = new SearchTextWatcher());
        // The field's own drop-down threshold of 4 characters is separate from the two-character
        // rule in filterAddresses.
        searchField.setThreshold(4);
        progressView = view.findViewById(R.id.progress);
        emptyView = view.findViewById(R.id.empty);
        clearButton = view.findViewById(R.id.clear);
        clearButton.setVisibility(View.INVISIBLE);
        clearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clearSearch();
            }
        });

        adapter = new AddressListAdapter(getActivity(), getActivity().getLayoutInflater(), null)
        {

        };

        itemsList = (ListView) view.findViewById(R.id.items);
        itemsList.setAdapter(adapter);


        itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, final android.view.View v, final int position, long id)
            {
                selectItem(position);
                // After a click, the adapter's closeAllItems is called on the list.
                adapter.closeAllItems();
            }
        });

        nextButton = (TextView) view.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onNextClicked();
            }
        });

        // Fills the list with the history before anything has been typed.
        refreshHistory();

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Focuses the field and opens the keyboard once the view exists.
        focusSearchField();
    }
}
