/*
 * Shows pending notices in a swipeable list and handles reading and dismissing them. The adapter
 * starts with the Vector from ServiceProxy.getPending() and keeps that reference. Pull-to-refresh
 * calls loadNews, which records a new requestId and hands it to ServiceProxy, and handleMessage
 * accepts only the CommandResult carrying that id, prepending its payload. Tapping a row's content
 * or a list item opens a dialog for the notice, while the row's delete control and the adapter's
 * openItem(int) go through markAsRead, which passes the notice to ScreenController and then
 * removes it from the list.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

import com.daimajia.swipe.util.Attributes;
import ru.calbeto.maximaclient.event.CommandResult;
import ru.calbeto.maximaclient.event.Envelope;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.notice.Notice;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.service.ServiceProxy;
import ru.calbeto.maximaclient.util.net.IdGenerator;
import ru.calbeto.util.log.LogUtils;

public class NewsFragment extends BaseFragment2 {

    public static NewsFragment newInstance() {
        return new NewsFragment();
    }

    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private View progressView;
    private View emptyView;
    private NewsAdapter adapter;
    /**
     * Id of the latest news request; a result with any other commandId is ignored, so only the
     * most recent refresh is applied.
     */
    private long requestId;


    /**
     * Adapter over a Vector of notices; Single mode lets only one row be swiped open at a time.
     */
    class NewsAdapter extends com.daimajia.swipe.adapters.BaseSwipeAdapter {

        LayoutInflater inflater;
        Vector<Notice> items;

        public NewsAdapter(LayoutInflater inflater, Vector<Notice> items) {
            this.inflater = inflater;
            // Keeps the given Vector itself as its item list, or a new empty one when null, so
            // prepends and removals change that Vector.
            this.items = (items != null) ? items : new Vector<Notice>();
            setMode( Attributes.Mode.Single );
        }

        final int viewTypeRead = 0;
        final int viewTypeUnread = 1;
        final int viewTypeExtra = 2;

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType( int position ) {
            return items.get( position ).isRead() ? viewTypeUnread : viewTypeRead;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipeItem;
        }

        /**
         * Every row uses one layout. The click handlers read their Notice from the view tags set
         * in fillValues(int, View).
         */
        @Override
        public View generateView(int position, ViewGroup parent) {
            View view = inflater.inflate(R.layout.news_item_unread, parent, false);
            view.findViewById(R.id.llContent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NewsFragment.this.openItem((Notice) view.getTag());
                }
            });
            view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    processMessage((Notice) view.getTag());
                }
            });
            return view;
        }

        /**
         * Runs markAsRead later on the handler; any exception, including a position no longer
         * inside items, is logged rather than thrown.
         */
        @Override
        public void openItem(int position) {
            handler.post( new Runnable() {
                @Override
                public void run() {
                    try {
                        markAsRead( items.get( position ) );
                    } catch( Exception e ) {
                        LogUtils.logError(e);
                    }
                }
            });
        }

        @Override
        public void fillValues(int position, View view) {
            Notice item = items.get(position);

            // Both clickable views carry the current notice as their tag, because the listeners
            // from generateView are created once per view and must find this row's notice when
            // clicked.
            view.findViewById(R.id.llContent).setTag(item);
            view.findViewById(R.id.delete).setTag(item);
            TextView titleView = (TextView) view.findViewById(ru.tinkoff.acquiring.sdk.R.id.title);
            titleView.setText(item.getTitle());
        }

        /**
         * Walks the new items backwards and inserts each at index 0, so they keep their order
         * ahead of the old ones: prepending [a, b] to [x] gives [b, x] and then [a, b, x]. A null
         * list changes nothing but still refreshes the empty view.
         */
        public void prependItems(List<Notice> items) {
            if (items != null) {
                for (int i = items.size() - 1; i >= 0; i--)
                    this.items.insertElementAt(items.get(i), 0);
                notifyDataSetChanged();
            }
            updateEmptyState();
        }

        /**
         * The empty view is only updated when the last item goes; closeAllItems collapses any row
         * left swiped open before the list is redrawn.
         */
        public void removeItem(Notice item) {
            items.remove(item);

            if(items.size() == 0)
                updateEmptyState();
            closeAllItems();
            notifyDatasetChanged();
        }
    }

    /**
     * Item click on the ListView itself shows the same dialog as tapping a row's content.
     */
    private void onItemClick2(int position, long id) {
        Notice message = (Notice) adapter.getItem(position);
        showNotice( message );
    }


    /**
     * A failure to start the request is logged and shown as a toast; the refresh spinner is
     * stopped only by setLoading(false).
     */
    private void refresh() {
        try {
            loadNews();
        } catch( Exception e ) {
            LogUtils.logError(e);
            postToast(e.getMessage());
        }
    }

    private void processMessage(Notice message) {
        markAsRead( message );
    }

    /**
     * ScreenController handles the notice first; if that throws, the notice stays in the list and
     * the error message is shown as a toast.
     */
    private void markAsRead(Notice message) {
        try {
            ScreenController.getInstance().handleNotice( message );
            adapter.removeItem( message );
        } catch( Exception e ) {
            LogUtils.logError( e );
            postToast( e.getMessage() );
        }
    }

    private void openItem(Notice message) {
        showNotice(message);
    }

    /**
     * The new id must be stored before the request goes out, so handleMessage can match the result
     * to it.
     */
    private void loadNews() {
        requestId = IdGenerator.nextLongId();
        ServiceProxy.getInstance().deleteItem( requestId );
    }

    private void updateEmptyState() {
        emptyView.setVisibility( adapter.getCount() == 0 ? View.VISIBLE : View.GONE );
    }

    @Override
    protected void handleMessage(Envelope envelope) {
        // response to the news request
        if (envelope.code == 10) {
            CommandResult commandResult = (CommandResult) envelope;
            // Results of older or unrelated commands are skipped; the matching one ends loading
            // before its error or payload is used.
            if (commandResult.commandId == requestId) {
                setLoading(false);
                if (commandResult.hasError) {
                    postToast(commandResult.errorMessage);
                } else {
                    // The payload is cast to a notice list and placed above the existing items.
                    adapter.prependItems((List<Notice>) commandResult.payload);
                }
            }
        }
        // Every envelope, matched or not, still goes to the base class.
        super.handleMessage(envelope);
    }

    void showNotice(Notice message) {
        showMessageDialog( message.getTitle(), message.getContent() );
    }

    /**
     * true only shows the progress view; false also stops the pull-to-refresh spinner and
     * re-evaluates the empty view.
     */
    public void setLoading(boolean isLoading) {
        if(isLoading) {
            progressView.setVisibility(View.VISIBLE);
        }
        else {
            refreshLayout.setRefreshing(false);
            progressView.setVisibility(View.GONE);
            updateEmptyState();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_news, container, false);

        refreshLayout = (SwipeRefreshLayout)root.findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                refresh();
            }
        });

        listView = (ListView) root.findViewById(R.id.list);
        emptyView = root.findViewById( R.id.rlEmpty );
        // Hidden first, then set from the adapter's count once the adapter exists, since
        // updateEmptyState reads adapter.getCount().
        emptyView.setVisibility(View.GONE);

        progressView = root.findViewById(R.id.rlWaiting);
        adapter = new NewsAdapter(getActivity().getLayoutInflater(), ServiceProxy.getInstance().getPending() );
        listView.setAdapter(adapter);
        updateEmptyState();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClick2(position, id);
            }
        });
        return root;
    }
}
