/*
 * Lists the messages held by the FavoritesScreen state that ScreenController holds. If there is no
 * such state, it asks the controller to refresh and returns the bare layout with nothing bound.
 * The close button and main navigation remove every FavoritesScreen state and refresh the
 * controller. An envelope with code 35 adds the state's current items to the adapter, and the base
 * class then handles every envelope.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ru.calbeto.maximaclient.adapter.MessageAdapter;
import ru.calbeto.maximaclient.event.Envelope;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.activeorder.FavoritesScreen;
import ru.calbeto.maximaclient.activeorder.Screen;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.util.ErrorReporter;

public class MessagesFragment extends BaseFragment2
{

    private MessageAdapter messagesAdapter;
    FavoritesScreen messagesService;

    public static BaseFragment2 newInstance()
    {
        BaseFragment2 dialog = new MessagesFragment();
        return dialog;
    }

    private void onCloseClicked()
    {
        loadMessages();
    }

    /**
     * Removes all FavoritesScreen states and then refreshes the controller with no screen given;
     * errors are reported.
     */
    private void loadMessages()
    {
        try
        {
            ScreenController.getInstance().removeStatesOfType(FavoritesScreen.class);
            ScreenController.getInstance().refreshState((Screen) null);
        } catch (Exception e)
        {
            ErrorReporter.report(getActivity(), e);
        }
    }


    @Override
    protected void navigateToMain()
    {
        loadMessages();
    }

    @Override
    protected void handleMessage(Envelope e)
    {
        switch (e.code)
        {
            case 35:
                // Both checks are needed because the adapter and state are set only when the view
                // was built with a state present.
                if (messagesAdapter != null)
                {
                    if (messagesService != null)
                    {
                        messagesAdapter.addNewItems(messagesService.getItems());
                    }
                }
                break;
        }
        // Runs for every envelope, including code 35, after the local handling.
        super.handleMessage(e);
    }

    @Override
    public String getFragmentClassName()
    {
        return "Сообщения с гарантированной доставкой";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        messagesService = (FavoritesScreen) ScreenController.getInstance().findStateOfType(FavoritesScreen.class);

        View view = inflater.inflate(R.layout.fragment__messages, container, false);
        // Without a state, the controller is refreshed and the layout is returned with no
        // navigation, close button or list bound.
        if (messagesService == null)
        {
            ScreenController.getInstance().refreshState((Screen) null);
        } else
        {
            bindMainNavigation(view);

            View closeButton = view.findViewById(R.id.btnClose);
            if (closeButton != null)
            {
                closeButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onCloseClicked();
                    }
                });
            }

            ListView listView = (ListView) view.findViewById(R.id.items);
            listView.setAdapter(messagesAdapter = new MessageAdapter(getActivity(), messagesService.getItems()));

            // Message text in the list is rendered as HTML.
            messagesAdapter.setUseHtml(true);
        }
        return view;
    }
}
