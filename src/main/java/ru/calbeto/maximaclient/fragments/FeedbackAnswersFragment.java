/*
 * Shows the service-desk messages held by the ServiceDeskScreen state and keeps the list updated
 * from incoming events. onCreateView looks that state up; if it is absent, the controller is
 * refreshed and a bare layout is returned. Otherwise a MessageAdapter is bound to the state's
 * messages. Event 35 appends the state's messages to the adapter and then goes on to the base
 * handler, while event 57 schedules a fetch fifteen seconds later if the app is visible. Closing
 * and main navigation both remove the ServiceDeskScreen states and refresh the controller.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ru.calbeto.maximaclient.adapter.MessageAdapter;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.event.Envelope;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.activeorder.ServiceDeskScreen;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.log.LogUtils;

public class FeedbackAnswersFragment extends BaseFragment2 {
	/**
	 * Null until onCreateView finds the state, and stays null if none exists.
	 */
	ServiceDeskScreen messages;


	public static BaseFragment2 create() {
		return new FeedbackAnswersFragment();
	}

	
	private MessageAdapter adapter;

	/**
	 * Close shares loadMessages with main navigation: the service-desk states are removed and the
	 * controller picks the screen again.
	 */
	private void close() {
		loadMessages();
	}

	private void loadMessages() {
		try {
			ScreenController.getInstance().removeStatesOfType(ServiceDeskScreen.class);
			ScreenController.getInstance().refreshState(null);
		} catch (Exception e) {
			ErrorReporter.report(getActivity(), e);
		}
	}
	
	@Override
	protected void handleMessage(Envelope msg) {
		switch (msg.code) {
		case 35:
			// The null checks cover the early return in onCreateView, where no adapter is created.
			if (adapter != null && messages != null) 
				adapter.addNewItems(messages.getMessages());
			// далее событие обрабатывается базовым классом
		default:
			super.handleMessage(msg);
			break;
		// Placed after default, so it is reached only for code 57 and, unlike 35, never reaches
		// the base handler.
		case 57:
			// The visibility check and the read of messages happen when the runnable fires 15
			// seconds later; any exception at that point is logged.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						if (AppConfig.isVisibleNow())
							messages.fetchMessages();
					} catch (Exception e) {
						LogUtils.logError(e);
					}
				}
			}, 15 * 1000); 
			break;
		}		
	}
	
	@Override
	protected void navigateToMain() {
		loadMessages();
	}

	@Override
	public String getFragmentClassName() {
		return "Обратная связь: Ответы";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment__messages, container, false);
        messages = (ServiceDeskScreen) ScreenController.getInstance().findStateOfType(ServiceDeskScreen.class);
        // With no state there is nothing to list: refreshState(null) lets the controller choose
        // the screen again, and neither navigation nor the close button is bound.
        if (messages == null) {
        	ScreenController.getInstance().refreshState(null);
        	return result;
        }
        
        TextView header = (TextView) result.findViewById(R.id.title);
        header.setText(R.string.service_desk__answers_title);
        
        bindMainNavigation(result);
        View closeButton = result.findViewById(R.id.btnClose);
        // This layout may lack a close button, hence the null check.
        if (closeButton != null)
        closeButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
        
        ListView items = (ListView) result.findViewById(R.id.items);

        adapter = new MessageAdapter(getActivity(), messages.getMessages());
        items.setAdapter(adapter);

        return result;
	}

}
