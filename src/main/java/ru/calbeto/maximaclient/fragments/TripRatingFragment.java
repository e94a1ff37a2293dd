/*
 * Builds the trip rating screen: a star bar, a list of preset comments for the chosen score, share
 * buttons, and confirm and later buttons. The current ScreenController screen, if it is a
 * ShareCallback, supplies the trip through getShareOptions and receives the submit, clear and
 * share calls. Changing the stars reloads the comment list for that score, with a custom "other"
 * entry appended last. selectedIndices holds the ids of the chosen comments and is the same list
 * CommentAdapter was given. On confirm, those ids are turned back into Review objects and passed
 * to submit along with the rating and the trip's ident.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import ru.calbeto.maximaclient.adapter.CommentAdapter;
import ru.calbeto.maximaclient.app.order.Order2;
import ru.calbeto.maximaclient.app.reason.CommentReview;
import ru.calbeto.maximaclient.app.reason.Review;
import ru.calbeto.maximaclient.app.reason.ShareCallback;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.activeorder.Screen;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.service.ServiceProxy;
import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.StringUtils;

public class TripRatingFragment extends BaseFragment2 {
	ShareCallback shareCallback;
	Order2 tripInfo;
	CommentAdapter commentAdapter;
	RatingBar ratingBar;
	TextView commentView;
	View socialContainer;
	View commentContainer;
	/**
	 * Holds Review ids, not list positions; id 0 marks the custom comment.
	 */
	List<Integer> selectedIndices = new ArrayList<Integer>();
	/**
	 * Created once and reused across score changes, so text typed into it survives a reload of the
	 * list.
	 */
	CommentReview otherComment;

	public static TripRatingFragment newInstance() {
		TripRatingFragment fragment = new TripRatingFragment();

		return fragment;
	}

	private void selectComment(int index) {
		try {
			// The list position is resolved through the adapter to a Review, whose id is then
			// toggled.
			Review item = (Review) commentAdapter.getItem(index);
			toggleComment(item);

		} catch (Exception err) {
			ErrorReporter.report(getActivity(), err);
		}
	}

	private void clearComment() {
		try {
			commentView.setText("");
			commentContainer.setVisibility(View.GONE);

		} catch (Exception err) {
			ErrorReporter.report(getActivity(), err);
		}
	}

	private void laterRating() {
		try {
			// With a ShareCallback the pending rating is cleared; otherwise the controller is
			// refreshed onto the current screen.
			Screen actualFlowState = ScreenController.getInstance()
					.onRefresh();
			if (actualFlowState instanceof ShareCallback) {
				ShareCallback callback = (ShareCallback) actualFlowState;
				callback.clear();
			} else {
				ScreenController.getInstance().refreshState(actualFlowState);
			}
		} catch (Exception err) {
			ErrorReporter.report(getActivity(),
					getString(R.string.error_trip_rating_on_click_later), err);
		}
	}

	private void submitRating() {
		try {
			// Set before the callback is looked up, so the trip no longer allows a score even if
			// submitting fails afterwards.
			tripInfo.setAllowScore(false);
			Screen actualFlowState = ScreenController.getInstance()
					.onRefresh();
			if (actualFlowState instanceof ShareCallback) {
				ShareCallback callback = (ShareCallback) actualFlowState;
				callback.submit(tripInfo.getIdent(), ratingBar.getRating(),
						getSelectedComments());
			} else {
				// Without a ShareCallback the rating cannot be delivered, so the controller
				// refreshes and shows an error message.
				ScreenController.getInstance().refreshState(actualFlowState);
				ScreenController.getInstance().showMessageRes(
						R.string.error_trip_rating__cannot_set_rating);
			}
		} catch (Exception err) {
			ErrorReporter.report(getActivity(),
					getString(R.string.error_trip_rating_on_click_ready), err);
		}
	}

	private List<Review> getSelectedComments() {
		List<Review> ret = new ArrayList<Review>();

		for (Integer code : selectedIndices) {
			// Each stored id is looked up in the adapter's current items; the result follows the
			// order in which comments were chosen.
			ret.add(commentAdapter.findByCode(code));
		}

		return ret;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View container1 = inflater.inflate(R.layout.fragment_trip_reiting_ex2,
				container, false);
		ratingBar = (RatingBar) container1.findViewById(R.id.ratingTotal);
		commentView = (TextView) container1.findViewById(R.id.tvComment);
		socialContainer = container1.findViewById(R.id.social);
		commentContainer = container1.findViewById(R.id.fComment);

		View clearView = container1.findViewById(R.id.btn_clear);
		clearView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearComment();

			}
		});

		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// Only changes made by the user reload the list; the rating is truncated to whole
				// stars, so 4.5 becomes 4.
				if (fromUser)
					try {
						loadComments((int) rating);

					} catch (Exception err) {
						ErrorReporter.report(getActivity(), err);
					}

			}
		});

		ListView view = (ListView) container1.findViewById(R.id.comments);
		commentAdapter = new CommentAdapter(getActivity(), selectedIndices);
		view.setAdapter(commentAdapter);
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				selectComment(index);

			}
		});

		View conffirmView = container1.findViewById(R.id.confirm);
		conffirmView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				submitRating();

			}
		});

		View laterView = container1.findViewById(R.id.later);
		laterView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				laterRating();

			}
		});

		View twitterView = container1.findViewById(R.id.btnTwitter);
		twitterView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				shareRating(ShareCallback.SocialNetwork.Twitter, getShareMessage());

			}
		});

		View facebookView = container1.findViewById(R.id.btnFacebook);
		facebookView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				shareRating(ShareCallback.SocialNetwork.FB, getShareMessage());

			}
		});

		View vkontakteView = container1.findViewById(R.id.btnVkontakte);
		vkontakteView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				shareRating(ShareCallback.SocialNetwork.VK, getShareMessage());

			}
		});

		View otherView = container1.findViewById(R.id.btnOther);
		otherView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				shareRating(ShareCallback.SocialNetwork.Unknown, getShareMessage());

			}
		});

		// Read once when the view is built; if the current screen is not a ShareCallback,
		// shareCallback and tripInfo stay null, and the share and confirm handlers end in their
		// error reports.
		Screen actualFlowState = ScreenController.getInstance().onRefresh();
		if (actualFlowState instanceof ShareCallback) {
			shareCallback = (ShareCallback) actualFlowState;
			tripInfo = shareCallback.getShareOptions();
		}

		return container1;

	}

	private String getShareMessage() {
		return getString(R.string.score_ad_message);
	}

	private void shareRating(ShareCallback.SocialNetwork network, String message) {
		try {
			shareCallback.share(network, message);
		} catch (Exception err) {
			ErrorReporter.report(getActivity(), err);
		}
	}

	private void loadComments(int score) {
		// The custom entry is appended to the list returned for this score, so it is the last
		// item, which the dialog in toggleComment relies on.
		Vector<Review> commentset = ServiceProxy.getInstance().getList(score);

		if (otherComment == null) {
			commentset.add(otherComment = new CommentReview(
					getString(R.string.score_comment_other)));
		} else
			commentset.add(otherComment);

		// At five stars, preset comments are dropped from the selection and the share buttons
		// appear; other scores hide the share buttons and leave the selection as it is.
		if (score == 5) {
			// keep only the custom comment in the selection
			for (int i = selectedIndices.size() - 1; i >= 0; i--) {
				int index = selectedIndices.get(i);
				if (index != 0)
					selectedIndices.remove(i);
			}
			if (socialContainer != null)
				socialContainer.setVisibility(View.VISIBLE);
		} else if (socialContainer != null)
			socialContainer.setVisibility(View.GONE);

		// selectedIndices is not cleared here, so ids chosen under another score stay in the
		// selection.
		commentAdapter.setItems(commentset);
	}

	private void toggleComment(Review item) {
		Integer id = item.getId();
		// The custom entry, when not yet selected, opens a text dialog prefilled with its current
		// text instead of being toggled directly.
		if (item.getId() == 0 && !selectedIndices.contains(id)) {
			InputValueDialog dlg = new InputValueDialog(
					getString(R.string.score_comment_other_input_prompt), "",
					((CommentReview) item).comment,
					new InputValueDialog.OnValueEnteredListener() {

						@Override
						public void onValueEntered(String value) {
							try {
								((CommentReview) commentAdapter
										.getItem(commentAdapter.getCount() - 1)).comment = value;
								// Non-blank text selects the custom comment; blank text deselects
								// it if it was selected.
								if (!StringUtils.isBlank(value)) {
									selectedIndices.add(0);
								} else if (selectedIndices.contains(0))
									selectedIndices.remove((Integer) 0);
								commentAdapter.notifyDataSetInvalidated();

							} catch (Exception err) {
								ErrorReporter.report(getActivity(), err);
							}

						}
					});
			dlg.show(getFragmentManager(), null);
		} else {
			// The Integer cast picks remove(Object), so the id itself is removed rather than the
			// element at that position.
			if (selectedIndices.contains(id))
				selectedIndices.remove((Integer) id);
			else
				selectedIndices.add(id);
			commentAdapter.notifyDataSetInvalidated();
		}
	}
}
