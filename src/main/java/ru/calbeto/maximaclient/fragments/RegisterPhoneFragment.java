/*
 * Builds the phone registration screen: a blurred background, a prefix label, a phone field that
 * reformats itself as digits are typed, an optional name field and a ready button. When the view
 * is created, the phone and name are pre-filled from ClientProfile, and the ActivationScreen state
 * is looked up through ScreenController and cached. On submit the formatting is stripped and the
 * prefix label's text is prepended to the digits; the result goes to
 * ActivationScreen.sendRegistration, and an empty number shows a dialog instead. The soft keyboard
 * mode is set to visible-and-resize when the view is built and reset in onDestroy.
 */
package ru.calbeto.maximaclient.fragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ru.calbeto.maximaclient.app.ClientProfile;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.activeorder.ActivationScreen;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.util.BlurUtils;
import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.log.LogUtils;

public class RegisterPhoneFragment extends BaseFragment2 {

	Object lock = new Object();
	ActivationScreen registrationService;
	TextView phonePrefixView;
	EditText codeInput;
	View clearCodeButton;
	View secondaryClearButton;
	TextView secondaryInput;
	TextView activationNameView;
	View progressView;
	private ImageView backgroundImage;
    String pendingPhone = "";
    String pendingName = "";

    public static RegisterPhoneFragment newInstance() {
		RegisterPhoneFragment fragment = new RegisterPhoneFragment();

		return fragment;
	}

	@Override
	public String getFragmentClassName() {
		return "Регистрация: Телефон";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View container1 = inflater.inflate(R.layout.fragment_register_new2,
				container, false);

		// initialize blurred view
		backgroundImage = (ImageView) container1.findViewById(R.id.backImage);
		// The blur needs the laid-out size and position of the view, so it is deferred to the
		// first pre-draw pass.
		installBlurOnPreDraw();

		phonePrefixView = (TextView) container1.findViewById(R.id.phonePrefix);

		codeInput = (EditText) container1
				.findViewById(R.id.etActivationCode);
		// Both watchers run on every change, including the setText calls the formatter makes
		// itself, so the clear button follows the formatted text.
		codeInput.addTextChangedListener(new ClearButtonWatcher());
        codeInput.addTextChangedListener(new TextWatcher() {

            // Digits and formatted text from the previous pass, compared with the new text to
            // detect a deleted formatting character.
            private String lastDigits = "";
            private String lastFormatted = "";
            // Set just before the watcher calls setText on its own field; the nested
            // afterTextChanged that setText triggers then only resets it instead of formatting
            // again.
            private boolean formatting = false;

            @Override
            public void afterTextChanged(Editable editable) {
                final String text = editable.toString();
                // clean old string
                String result = text.replaceAll("[^\\d]", "");
                // If the digits are unchanged but the text got shorter, the user deleted a
                // bracket, space or dash, so the last digit is dropped to make the deletion take
                // effect. Example: deleting the dash from "(916) 123-" leaves digits 916123,
                // unchanged, so they become 91612 and display as "(916) 12".
                if (result.equalsIgnoreCase(lastDigits) && lastFormatted.length() > text.length()){
                    result = result.substring(0,result.length()-1);
                }
                lastDigits = result; // update digits
                if (!formatting){ // to avoid recursion
                    StringBuilder stringBuilder = new StringBuilder();
                    int len = result.length();
                    // From 3 to 10 digits are shown as (XXX) XXX-XX-XX, filled only as far as the
                    // digits go; fewer than 3 or more than 10 are shown as bare digits. Example:
                    // 9161234567 gives "(916)" and 1234567, then "123-" and 4567, then "45-" and
                    // 67, so "(916) 123-45-67".
                    if ((len >= 3)&&(len<=10)) { // need format, otherwise digits only
                        stringBuilder.append("(").append(result.substring(0,3)).append(") ");
                        len-=3;
                        result = result.substring(3);
                        if (len<3) stringBuilder.append(result);
                        else {
                            stringBuilder .append(result.substring(0,3)).append("-");
                            len-=3; result = result.substring(3);
                            if (len<2) stringBuilder.append(result);
                            else {
                                stringBuilder.append(result.substring(0, 2)).append("-");
                                len-=2; result = result.substring(2);
                                if (len>0) stringBuilder.append(result);
                            }
                        }
                    } else stringBuilder.append(result);
                    formatting = true;
                    lastFormatted = stringBuilder.toString();
                    codeInput.setText(lastFormatted);
                    // The whole text is replaced, so the cursor is moved back to the end.
                    codeInput.setSelection(codeInput.getText().length());
                }else formatting = false;
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

		activationNameView = (TextView) container1.findViewById(R.id.etActivationName);

		progressView = container1.findViewById(R.id.progress);

		container1.findViewById(R.id.btnReady).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						submitRegistration();

					}
				});
		clearCodeButton = container1.findViewById(R.id.clear);
		if (clearCodeButton != null) {
			// Starts hidden; ClearButtonWatcher shows it once the field has text.
			clearCodeButton.setVisibility(View.INVISIBLE);

			clearCodeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					clearCode();
				}
			});
		}

		if (secondaryClearButton != null) {
			secondaryClearButton.setVisibility(View.INVISIBLE);

			secondaryClearButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					clearSecondaryInput();
				}
			});
		}

        // Shows the keyboard and resizes the window around it while this screen is up; onDestroy
        // resets both flags.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Runs after the watchers are attached, so the pre-filled phone is formatted the same way
        // typed input is.
        fillPhoneFromSession();
		return container1;
	}

	@Override
	public void onDestroy() {
		// Undoes the soft-input mode set in onCreateView, returning to unspecified state and no
		// adjustment.
		getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (codeInput != null) {
			// Gives the phone field focus so that, together with the visible soft-input state,
			// typing can start at once.
			codeInput.focusSearch(View.FOCUS_DOWN);
			codeInput.requestFocus();

		}

	}

	private void fillPhoneFromSession() {
		// Called only to fill the cached ActivationScreen; the returned value is not used here.
		getRegistrationService();
        String phone = ClientProfile.getInstance().getPhone();
        // Removes the prefix shown in the label from the stored phone so it is not repeated in the
        // field; a phone without that prefix is used as is.
        if (phone.startsWith(phonePrefixView.getText().toString()))
            phone = phone.substring(phonePrefixView.getText().toString().length());

        codeInput.setText(phone);

        if (activationNameView != null) {
            String name = ClientProfile.getInstance().getName();
            activationNameView.setText(name);
        }
	}


    // Placing blurred background to the background view
    private void blurInto(Bitmap image, View blurBehindView)
    {
        // Works on a copy shrunk by this factor, so the blur handles 1/64 of the pixels. Example:
        // a 1080x1920 view gives a 135x240 bitmap.
        final float factor = 8f;

        long start = System.currentTimeMillis();
        final int width = (int) (blurBehindView.getMeasuredWidth() / factor);
        final int height = (int) (blurBehindView.getMeasuredHeight() / factor);
        // A view not yet measured, or under 8 pixels on a side, gives a zero size that
        // createBitmap would reject, so nothing is drawn.
        if (width == 0 || height == 0) return;
        Bitmap blurSource = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(blurSource);
        // Offsets by the view's position and scales down, so the source image lands in the small
        // bitmap at the reduced size.
        canvas.translate(-blurBehindView.getLeft() / factor, -blurBehindView.getTop() / factor);
        canvas.scale(1 / factor, 1 / factor);
        Paint paint = new Paint();
        // Bitmap filtering smooths the downscale rather than sampling single pixels.
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(image, 0, 0, paint);

        LogUtils.logDebugIfDebug(getActivity(), "Blur time (prepare): " + (System.currentTimeMillis() - start) + "ms");

        blurSource = BlurUtils.blur(blurSource, 2, true);

        LogUtils.logDebugIfDebug(getActivity(), "Blur time (after blur): " + (System.currentTimeMillis() - start) + "ms");

        // The blurred small bitmap becomes the drawable of the same ImageView it was captured
        // from.
        backgroundImage.setImageDrawable(new BitmapDrawable(getResources(), blurSource));

        LogUtils.logDebugIfDebug(getActivity(), "Blur time: " + (System.currentTimeMillis() - start) + "ms");
    }

	private void installBlurOnPreDraw() {
		ViewTreeObserver observer = backgroundImage.getViewTreeObserver();
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				// Removes itself first so the blur runs on the first draw only, not on every frame
				// and not again after the drawable is replaced.
				backgroundImage.getViewTreeObserver()
						.removeOnPreDrawListener(this);
				// The view's own drawing cache is the source image, so the blur shows whatever the
				// layout placed in backImage.
				backgroundImage.buildDrawingCache();
				Bitmap fast = backgroundImage.getDrawingCache();
				blurInto(fast, backgroundImage);
				// Returning true lets the current draw pass go ahead.
				return true;
			}
		});
	}

	/**
	 * Looks up the ActivationScreen on first use and caches it; if none is found, the field stays
	 * null and the lookup is repeated on the next call.
	 */
	ActivationScreen getRegistrationService() {
		if (registrationService == null)
			registrationService = ((ActivationScreen) ScreenController
					.getInstance().findStateOfType(ActivationScreen.class));
		return registrationService;
	}

	private void clearCode() {
		try {
			// setText fires both watchers first, which make the button INVISIBLE; GONE then
			// overrides that.
			codeInput.setText("");
			clearCodeButton.setVisibility(View.GONE);
		} catch (Exception err) {
			ErrorReporter.report(getActivity(), err);
		}
	}

	private void clearSecondaryInput() {
		try {
			secondaryInput.setText("");
			secondaryClearButton.setVisibility(View.GONE);
		} catch (Exception err) {
			ErrorReporter.report(getActivity(), err);
		}
	}

	/**
	 * Called after every change: blank text hides the button but keeps its space, and any other
	 * text shows it.
	 */
	void updateClearButton(String text) {
		try {
			if (clearCodeButton != null)
				clearCodeButton.setVisibility(StringUtils.isBlank(text) ? View.INVISIBLE
						: View.VISIBLE);
		} catch (Exception err) {
			ErrorReporter.report(getActivity(), err);
		}
	}

	/**
	 * Forwards the text after each change to updateClearButton; the other two callbacks do
	 * nothing.
	 */
	class ClearButtonWatcher implements TextWatcher {

		public ClearButtonWatcher() {
			super();
		}

		@Override
		public void afterTextChanged(Editable s) {

			updateClearButton(s.toString());

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {

		}
	}

    private void submitRegistration() {
        String code = codeInput.getText().toString();

        // since formatted
        if (!StringUtils.isBlank(code)){
            // The field holds formatted text such as "(916) 123-45-67", so only the digits are
            // kept for the check and the request.
            code = code.replaceAll("[^\\d]", "");
        }
        String activationName = activationNameView == null ? "" : activationNameView
                .getText().toString();

        // A field holding only brackets or dashes is empty by now and gets the same empty-phone
        // dialog.
        if (StringUtils.isBlank(code)) {
            showCloseDialog(getString(R.string.activation_phone_is_empty));
        } else {
            // Sends the prefix label's text followed by the digits, then the second input or an
            // empty string, then the name or an empty string.
            getRegistrationService().sendRegistration(phonePrefixView.getText() + code,
                                                      secondaryInput == null ? "" : secondaryInput.getText().toString(),
                                                      activationName);
        }
    }

}
