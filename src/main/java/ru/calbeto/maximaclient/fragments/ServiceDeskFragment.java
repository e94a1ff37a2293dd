/*
 * Builds the feedback screen, where the user picks a topic on a wheel and types a message that is
 * sent through the ServiceDeskScreen state. The view starts with a progress indicator and an
 * empty, hidden wheel. Message code 56 reports whether the topic list loaded: on success the wheel
 * is filled with the reply titles and shown, and on failure loading is retried after 5000 ms.
 * Sending needs a non-blank message and loaded topics, and passes the code of the topic at the
 * wheel's current item. If no ServiceDeskScreen exists when the view is built, ScreenController is
 * asked to refresh and no controls are wired.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.Vector;

import ru.calbeto.maximaclient.app.pair.CodeTitle;
import ru.calbeto.maximaclient.event.Envelope;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.activeorder.ServiceDeskScreen;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.ui.controls.wheel.AbstractWheel;
import ru.calbeto.maximaclient.ui.controls.wheel.AbstractWheelView;
import ru.calbeto.maximaclient.ui.controls.wheel.OnWheelChangedListener;
import ru.calbeto.maximaclient.ui.controls.wheel.adapters.WheelArrayAdapter;
import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.log.LogUtils;

public class ServiceDeskFragment extends BaseFragment2 {
	ServiceDeskScreen deskService;

	EditText messageInput;
	AbstractWheelView topicWheel;
	View topicSelectorView;
	View progressContainer;

	public static BaseFragment2 newInstance() {
		ServiceDeskFragment service = new ServiceDeskFragment();
		return service;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View container1 = inflater.inflate(
				R.layout.fragment__service_desk_message, container,
				false);
		progressContainer = container1.findViewById(R.id.progress_container);
		setViewVisibility(progressContainer, View.VISIBLE);
		
		// Same view as topicWheel; it stays hidden until the topics arrive.
		topicSelectorView = container1.findViewById(R.id.topicSelector);
		setViewVisibility(topicSelectorView, View.GONE);

		deskService = (ServiceDeskScreen) ScreenController
				.getInstance().findStateOfType(ServiceDeskScreen.class);
		if (deskService == null) {
			ScreenController.getInstance().refreshState(null);
		} else {
			bindMainNavigation(container1);

			View button = container1.findViewById(R.id.btnSend);
			if (button != null) {
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						sendMessage();

					}
				});
			}
			messageInput = (EditText) container1
					.findViewById(R.id.customMessage);

			topicWheel = (AbstractWheelView) container1
					.findViewById(R.id.topicSelector);

			// empty until the categories are loaded
			String[] items = new String[0];

			WheelArrayAdapter<String> wheelAdapter = new WheelArrayAdapter<String>(
					getActivity(), items);

			wheelAdapter.setItemResource(R.layout.vwheel_item_wo_divider);
			wheelAdapter
					.setItemTextResource(ru.tinkoff.acquiring.sdk.R.id.text);

			wheelAdapter.setEmptyItemEnabled(true);
			topicWheel.setViewAdapter(wheelAdapter);

			// The listener is empty; the selection is read from the wheel only when a message is
			// sent.
			topicWheel.addChangingListener(new OnWheelChangedListener() {

				public void onChanged(AbstractWheel wheel, int oldValue,
						int newValue) {
				}
			});

			getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		}

		return container1;

	}

	@Override
	public void onDestroy() {
		getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		super.onDestroy();
	}

	private void sendMessage() {
		try {
			String message = messageInput.getText().toString();
			if (StringUtils.isBlank(message)) {
				showToast(getString(R.string.service_desk__input_error__empty_message));
			} else if (topicWheel == null || !deskService.isReplied()) {
				showToast(getString(R.string.service_desk__input_error__no_selected_category));
			} else {
				int category = getSelectedCategoryId();
				deskService.sendMessage(category, message);
			}
		} catch (Exception err) {
			ErrorReporter.report(getActivity(), err);
		}
	}

	private int getSelectedCategoryId() {
		// The wheel was filled from getReplies in the same order, so its current index maps
		// straight to the reply's code; an index outside the list throws, and sendMessage's catch
		// reports it.
		return ((CodeTitle) deskService.getReplies()
				.elementAt(topicWheel.getCurrentItem())).code;
	}

	@Override
	protected void navigateToMain() {
		try {
			// The main-navigation action here pauses ScreenController; a failure is reported, not
			// thrown.
			ScreenController.getInstance().onPause();
		} catch (Exception e) {
			ErrorReporter.report(getActivity(), e);
		}
	}

	@Override
	protected void handleMessage(Envelope action) {
		switch (action.code) {
		case 56:
			// The payload is a Boolean telling whether the topic list loaded.
			boolean result = (Boolean) action.payload;
			if (!result) {
				// retry loading the categories later
				final ServiceDeskScreen deskService = this.deskService;
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							deskService.loadReplies();
						} catch (final Exception e) {
							LogUtils.logError(e);
						}
					}
				}, 5000);
			} else {

				if (deskService.isReplied()) {
					Vector<CodeTitle> items1 = deskService.getReplies();

					// Copied into an array for WheelArrayAdapter; the getItemText override shows
					// each entry's title.
					CodeTitle[] items = new CodeTitle[items1.size()];

					items1.toArray(items);
					WheelArrayAdapter<CodeTitle> wheelAdapter = new WheelArrayAdapter<CodeTitle>(
							getActivity(), items) {

						@Override
						public CharSequence getItemText(int index) {
							return items[index].title;
						}
					};

					wheelAdapter
							.setItemResource(R.layout.vwheel_item_wo_divider);
					wheelAdapter
							.setItemTextResource(ru.tinkoff.acquiring.sdk.R.id.text);
					wheelAdapter.setEmptyItemEnabled(true);

					topicWheel.setViewAdapter(wheelAdapter);

				}
				// Runs on every successful result, even when isReplied is false, and then shows
				// the wheel with whatever adapter it already had.
				setViewVisibility(progressContainer, View.GONE);
				setViewVisibility(topicSelectorView, View.VISIBLE);
			}

			break;
		default:
			// Any other code is handled by the base class.
			super.handleMessage(action);
			break;
		}

	}

	@Override
	public String getFragmentClassName() {
		return "Обратная связь: Сообщение";
	}

}
