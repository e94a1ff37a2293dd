/*
 * Edits client preferences: whether a PIN is required, the PIN itself, a map mode and automatic
 * use of bank cards. Each control writes straight to the shared preferences with commit() and then
 * calls updateValues. updateValues rereads the settings and redraws the switches, the PIN row
 * visibility and the mode label. The bank-card row is shown only when TinkoffSettings is active
 * and the client profile is registered. Close pauses the current controller state, and the
 * permissions row asks the SettingsScreen state, if one is present, to show its info.
 */
package ru.calbeto.maximaclient.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.ClientProfile;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.activeorder.SettingsScreen;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.payments.tinkoff.TinkoffSettings;
import ru.calbeto.util.ErrorReporter;

public class SettingsFragment extends BaseFragment2 {

	/**
	 * View references cached in onCreateView and used by updateValues; there, only
	 * autoUseBankCardsIcon is null-checked, and the rest are dereferenced directly.
	 */
	ImageView requirePinSwitch;
	View pinNumRow;
	View pinNumDisabledRow;
	
	TextView pinNumValue;
	TextView pinNumDisabledValue;
	TextView ymapModeValue;
	View autoUseBankCardsRow;
	ImageView autoUseBankCardsIcon;
	
	public static SettingsFragment newInstance() { 
		return new SettingsFragment(); 
	}
	
	@Override
	protected void onAttachActivity(Activity activity) {
		super.onAttachActivity(activity);
	}

	@Override
	protected void beforeDetach() {
		super.beforeDetach();
	}

    private void showYmapModeDialog() {
    	try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The stored value is the row plus one, so the row checked on open is one less; with
            // nothing stored no row is checked.
            builder.setSingleChoiceItems(R.array.ymap_mode_name, preferences.getInt(AppConfig.ymapModeKey, 0) - 1, 
            		new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
    	                	// Saving, dismissing and refreshing all happen on the first tap, so
    	                	// the list needs no confirm button; for example, tapping row 2 stores
    	                	// 3.
    	                	try {
    							dialog.dismiss();
    							preferences.edit().putInt(AppConfig.ymapModeKey, which + 1).commit();
    							updateValues();
    						} catch (Exception e) {
    							ErrorReporter.report(getActivity(), e);
    						}
    	                }
					}).
            

            setNegativeButton(R.string.common_text_close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	dialog.dismiss();
                }
            }).setCancelable(true);
            
            AlertDialog dialog = builder.create();
            dialog.show();
    	} catch (Exception e) {
    		ErrorReporter.report(getActivity(), e);
    	}
	}
	
	private void showPinDialog() {
		// The dialog is prefilled with the stored PIN, or an empty string if none is stored, and
		// takes masked numeric input; the listener stores whatever string it receives, unchecked.
		InputValueDialog dialog = new InputValueDialog(
				getString(R.string.option_name__pin_num), 
				getString(R.string.option_name__pin_num_prompt), 
				preferences.getString(AppConfig.pinNumKey, ""), 
				new InputValueDialog.OnValueEnteredListener() {
					
					@Override
					public void onValueEntered(String value) {
						try {
							preferences.edit().
							putString(AppConfig.pinNumKey, value).
							commit();
							updateValues();
						} catch (Exception e) {
							ErrorReporter.report(getActivity(), e);
						}
					}
				});
		dialog.setInputType(InputType.TYPE_CLASS_NUMBER);
		dialog.setPassword(true);
		dialog.show(getFragmentManager(), null);
	}

	private void toggleAutoUseBankCards() {
        try {
            // An unset flag reads as false, so the first tap stores true; two taps return it to
            // its previous value.
            boolean autoUseBankCards = preferences.getBoolean(AppConfig.autoUseBankCardsKey, false);
            // toggle value
            autoUseBankCards = !autoUseBankCards;

            preferences.
                    edit().
                    putBoolean(AppConfig.autoUseBankCardsKey, autoUseBankCards).
                    commit();
            updateValues();
        } catch (Exception e) {
            ErrorReporter.report(getActivity(), e);
        }
    }

	private void toggleRequirePin() {
		try {
			// The same flip as the bank-card toggle; updateValues then swaps which PIN row is
			// visible.
			boolean requirePin = preferences.getBoolean(AppConfig.requirePinKey, false);
			// toggle value
			requirePin = !requirePin;
			
			preferences.
			edit().
			putBoolean(AppConfig.requirePinKey, requirePin).
			commit();
			updateValues();
		} catch (Exception e) {
			ErrorReporter.report(getActivity(), e);
		}
	}
	
	private void openPermissionsInfo() {
		// Does nothing if the controller holds no SettingsScreen state.
		final SettingsScreen state = (SettingsScreen) ScreenController.getInstance().findStateOfType(SettingsScreen.class);
		if (state != null)
			state.showPermissionsInfo();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View result = inflater.inflate(R.layout.fragment_params, container, false);

		requirePinSwitch = (ImageView) result.findViewById(R.id.require_pin_value);
		pinNumRow = result.findViewById(R.id.pin_num);
		pinNumDisabledRow = result.findViewById(R.id.pin_num_disabled);
		pinNumValue = (TextView) result.findViewById(R.id.pin_num_value);
		pinNumDisabledValue = (TextView) result.findViewById(R.id.pin_num_disabled_value);
		ymapModeValue = (TextView) result.findViewById(R.id.ymap_mode_value);

        autoUseBankCardsRow = result.findViewById(R.id.autoUseBankCards);
        autoUseBankCardsIcon = (ImageView) result.findViewById(R.id.iconAutoUseBankCards);
        // The row gets its listener even when the check below hides it.
        setClickListener(result, R.id.autoUseBankCards, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                toggleAutoUseBankCards();
            }
        });
        // показываем использование карты по-умолчанию только при активном Тинькофф и зарегистрированном клиенте
        if (TinkoffSettings.isActive() && ClientProfile.getInstance().isRegistered())
            setViewVisibility(autoUseBankCardsRow, View.VISIBLE);
        else
            setViewVisibility(autoUseBankCardsRow, View.GONE);

		pinNumRow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPinDialog();
			}
		});
		
		result.findViewById(R.id.require_pin).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleRequirePin();
			}
		});
		
		result.findViewById(R.id.ymap_mode).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showYmapModeDialog();
			}
		});
		
		result.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		View permissionsInfo = result.findViewById(R.id.permissions_info);
		
		// The permissions row may be missing from the layout.
		if (permissionsInfo != null)
		permissionsInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openPermissionsInfo();				
			}
		});
		
		// The first fill must come after every findViewById above, because updateValues
		// dereferences the cached views.
		updateValues();
        return result;
	}

	private void close() {
		// Leaves the screen by pausing the current controller state, and reports any failure.
		try {
			ScreenController.getInstance().onPause();
		} catch (Exception e) {
			ErrorReporter.report(getActivity(), e);
		}
	}

	void updateValues() {
		Boolean requirePin = preferences.getBoolean(AppConfig.requirePinKey, false);
		requirePinSwitch.setImageResource(requirePin ? R.drawable.swither_on : R.drawable.swither_off);
		// Exactly one of the two PIN rows is visible: the editable one when a PIN is required, and
		// the disabled one otherwise.
		setViewVisibility(pinNumRow, requirePin ? View.VISIBLE : View.GONE);
		setViewVisibility(pinNumDisabledRow, requirePin ? View.GONE : View.VISIBLE);
		Boolean autoUseBankCards = preferences.getBoolean(AppConfig.autoUseBankCardsKey, false);
        if (autoUseBankCardsIcon != null) {
            autoUseBankCardsIcon.setImageResource(autoUseBankCards ? R.drawable.swither_on
                    : R.drawable.swither_off);
        }

		// mode is used as an array index without a range check. It is 0 when nothing is stored and
		// otherwise the dialog row plus one, so ymap_mode_name_ex needs one more entry than
		// ymap_mode_name.
		int mode = preferences.getInt(AppConfig.ymapModeKey, 0);
		String[] variants = getResources().getStringArray(R.array.ymap_mode_name_ex);
		
		ymapModeValue.setText(variants[mode]);
	}
	
	
}
