/*
 * Lists every phone number in the device contacts, sorted by display name, as a multi-choice list,
 * and hands the ticked ones to ReferencesScreen.sendInvitations. The contacts vector and the list
 * rows are filled in the same loop, so list position i always matches contacts element i, which
 * invite relies on.
 */
package ru.calbeto.maximaclient.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Vector;

import ru.calbeto.maximaclient.activeorder.ReferencesScreen;
import ru.calbeto.maximaclient.activeorder.Screen;
import ru.calbeto.maximaclient.app.keys.HashedKey;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.util.ErrorReporter;

/**
 * Contact selector of the referral screen (ReferencesScreen, Prefs_ContactSelector): the phone numbers of the
 * contacts, to tick. "Invite" sends one invitation request per ticked contact; those the server accepts get the SMS.
 */
public class ContactSelectorFragment extends BaseFragment2 {

	ReferencesScreen referencesService;
	ListView listView;
	Vector<HashedKey> contacts = new Vector<>();

	public static ContactSelectorFragment newInstance() {
		return new ContactSelectorFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment__references_contacts, container, false);

		// With no ReferencesScreen found, refreshState(null) runs and the bare layout is returned,
		// so the list and the Invite button are never bound.
		referencesService = (ReferencesScreen) ScreenController.getInstance().findStateOfType(ReferencesScreen.class);
		if (referencesService == null) {
			ScreenController.getInstance().refreshState((Screen) null);
			return view;
		}

		bindMainNavigation(view);

		Vector<String> rows = new Vector<>();
		// Each Phone row is one number, so a contact with two numbers gives two rows; a null
		// cursor leaves both vectors empty.
		Cursor cursor = getActivity().getContentResolver().query(Phone.CONTENT_URI,
				new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				HashedKey contact = new HashedKey();
				contact.value = cursor.getString(1);
				contacts.add(contact);
				// A row reads name, a line break, then the number.
				rows.add(cursor.getString(0) + "\n" + contact.value);
			}
			cursor.close();
		}

		listView = (ListView) view.findViewById(R.id.items);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, rows));

		setClickListener(view, R.id.btnInvite, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				invite();
			}
		});

		return view;
	}

	private void invite() {
		try {
			Vector<HashedKey> picked = new Vector<>();
			// The adapter has one row per contacts element in the same order, so checked.get(i)
			// answers for contacts element i; unticked positions read false.
			SparseBooleanArray checked = listView.getCheckedItemPositions();
			for (int i = 0; i < contacts.size(); i++)
				if (checked.get(i))
					picked.add(contacts.elementAt(i));
			// Nothing is sent when no contact is ticked; any exception is reported through
			// ErrorReporter and not rethrown.
			if (picked.size() > 0)
				referencesService.sendInvitations(picked);
		} catch (Exception e) {
			ErrorReporter.report(getActivity(), e);
		}
	}
}
