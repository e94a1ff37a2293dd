/*
 * Builds the referral screen from the ReferencesScreen found on the controller: label fills the
 * promo code view, and count is put into the invitation prompt text. Invite and Close each make
 * one call, and any exception from it is reported, not thrown.
 */
package ru.calbeto.maximaclient.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.calbeto.maximaclient.activeorder.ReferencesScreen;
import ru.calbeto.maximaclient.activeorder.Screen;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.util.ErrorReporter;

/**
 * Referral screen (ReferencesScreen, Prefs): the client's promo code and the invitation offer.
 * "Invite" asks for the contacts permissions; once they are granted ReferencesScreen moves on to
 * picking contacts.
 */
public class TaxiFragment extends BaseFragment2 {

	ReferencesScreen referencesService;

	public static TaxiFragment newInstance() {
		return new TaxiFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment__references, container, false);

		// Without a ReferencesScreen, refreshState(null) runs and the unbound layout is returned,
		// so no button gets a listener.
		referencesService = (ReferencesScreen) ScreenController.getInstance().findStateOfType(ReferencesScreen.class);
		if (referencesService == null) {
			ScreenController.getInstance().refreshState((Screen) null);
			return view;
		}

		bindMainNavigation(view);

		TextView codeView = (TextView) view.findViewById(R.id.tvPromoCode);
		// Each text view is optional; one the layout lacks is skipped.
		if (codeView != null)
			codeView.setText(referencesService.label);

		TextView promptView = (TextView) view.findViewById(R.id.tvInvitePrompt);
		// The count is turned into a string before formatting, so a count of 3 goes into the
		// prompt text as "3".
		if (promptView != null)
			promptView.setText(String.format(getString(R.string.references_prompt_friend_text), "" + referencesService.count));

		setClickListener(view, R.id.btnInvite, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inviteFriends();
			}
		});

		setClickListener(view, R.id.btnClose, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		return view;
	}

	private void inviteFriends() {
		try {
			// The request only asks for the permissions; the move to contact picking is left to
			// ReferencesScreen.
			referencesService.requestContactsPermission();
		} catch (Exception e) {
			ErrorReporter.report(getActivity(), e);
		}
	}

	private void close() {
		try {
			// The controller's onPause is what leaves this screen.
			ScreenController.getInstance().onPause();
		} catch (Exception e) {
			ErrorReporter.report(getActivity(), e);
		}
	}
}
