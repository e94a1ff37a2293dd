/*
 * Lets the user edit an order comment and pick an entrance from a wheel, then writes both back to
 * the DebugScreen state found through ScreenController. When the view is created, the editor and
 * wheel are filled from that state's current comment and entrance. A text watcher hides the clear
 * button while the comment is blank. The main button copies the text and the selected entrance
 * label into the state and calls its onPause. The input method manager obtained in onCreate is
 * used in onDestroy to hide the keyboard.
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
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

import ru.calbeto.maximaclient.activeorder.DebugScreen;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.ui.controls.wheel.AbstractWheel;
import ru.calbeto.maximaclient.ui.controls.wheel.adapters.WheelArrayAdapter;
import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.StringUtils;

public class CommentFragment extends BaseFragment2 {
	EditText commentText;
	AbstractWheel entranceWheel;
	InputMethodManager inputMethod;
	private DebugScreen orderService;
	private View clearButton;

	private void submitComment(View view) {
		if(commentText != null)
			getOrderService().setComment(commentText.getText().toString());
		if(entranceWheel != null){
			// The array is read again so that the wheel index maps to the same labels the adapter
			// was built from in onCreateView.
			String[] entrances = getResources().getStringArray(R.array.entrances);
			String entranceStr = entrances[entranceWheel.getCurrentItem()];
			getOrderService().setEntrance(entranceStr);
		}
		// onPause runs after both setters, and it runs even when neither view was found in the
		// layout.
		getOrderService().onPause();
	}

	public static CommentFragment newInstance() {
		return new CommentFragment();
	}

	private void clearComment() {
		// Setting empty text fires CommentTextWatcher, which hides the clear button; the order
		// state keeps its old comment until submit.
		commentText.setText("");
	}

	private void updateState() {

	}

	/**
	 * Looks up the DebugScreen state on first use and caches it, so later calls return the same
	 * reference without another search.
	 */
	DebugScreen getOrderService() {
		if(orderService == null)
			orderService = (DebugScreen) ScreenController.getInstance().findStateOfType(DebugScreen.class);
		return orderService;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so onDestroy can hide the soft keyboard.
		inputMethod = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentCommentView = inflater.inflate(R.layout.fragment__create_order__comment, container, false);

		commentText = (EditText) fragmentCommentView.findViewById(R.id.comment_text);
		if(commentText != null) {
			// The text is set before the watcher is attached, so this initial fill does not reach
			// the watcher; the clear button's starting visibility is set directly below instead.
			commentText.setText(getOrderService().getComment());
			commentText.addTextChangedListener(new CommentTextWatcher());
		}
		clearButton = fragmentCommentView.findViewById(R.id.clear);
		if(clearButton != null) {
			clearButton.setVisibility(StringUtils.isBlank(getOrderService().getComment())? View.INVISIBLE : View.VISIBLE);
			clearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clearComment();
				}
			});
		}

		entranceWheel = (AbstractWheel) fragmentCommentView.findViewById(R.id.wvEntrance);
		if(entranceWheel != null){
			String[] entrances = getResources().getStringArray(R.array.entrances);
			List<String> entrList = Arrays.asList(entrances);
			entranceWheel.setViewAdapter(new WheelArrayAdapter<String>(getActivity(), entrances));
			// If the stored entrance is not one of the labels, indexOf yields -1, and that value
			// is passed to setCurrentItem unchanged.
			int currentEntr = entrList.indexOf(getOrderService().getEntrance());
			entranceWheel.setCurrentItem(currentEntr);
		}
		View btnSubmit = fragmentCommentView.findViewById(R.id.btnMain);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitComment(view);
			}
		});

		return fragmentCommentView;
	}

	@Override
	public void onDestroy() {
		// Any exception here is reported instead of propagating, so super.onDestroy still runs.
		try{
			if(inputMethod != null){
				inputMethod.hideSoftInputFromWindow(commentText.getWindowToken(), 0);
				// Cleared so a repeated call skips the hide.
				inputMethod = null;
			}
		}catch(Exception e){
			ErrorReporter.report(getActivity(), e);
		}
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		updateState();
	}
	/**
	 * Only toggles the clear button; the text reaches the order state only through submitComment.
	 */
	class CommentTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if(clearButton != null)
				clearButton.setVisibility(StringUtils.isBlank(s.toString())? View.INVISIBLE : View.VISIBLE);
		}
	}
}
