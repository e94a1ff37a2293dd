/*
 * Shows the registration screen where the user enters the confirmation code. On view creation it
 * reads the phone number, mode, hint text, token and a list of numbers from the ActivationScreen
 * state that ScreenController holds, and fills the screen from them. The confirm button sends the
 * entered code and promo text back to that state, and the resend link asks the state for a new
 * code. In SMS or call mode, with the token, number list and phone all non-blank, it registers a
 * phone-state receiver. When that receiver sees one of the listed numbers, it ends the call
 * through the hidden telephony service and asks the state for the call code. onDestroyView
 * unregisters the receiver, and onDestroy resets the window's keyboard mode that onCreateView set.
 */
package ru.calbeto.maximaclient.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Vector;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.activeorder.ActivationScreen;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.log.LogUtils;

/**
 * Окно ввода кода регистрации
 */
public class ActivationPinFragment extends BaseFragment2
{
    /**
     * Lowercased entries of cancelNumber split on ';', checked against the call's number when the
     * whole string does not match.
     */
    Vector<String> cancelNumbers;
    /**
     * Raw number string from service.region; it is compared whole, ignoring case, before the split
     * list is tried.
     */
    String cancelNumber;

    /**
     * Non-null only while registered, so onDestroyView unregisters it at most once.
     */
    private BroadcastReceiver callReceiver;
    /**
     * Copied from service.registrationMode and compared with the MODE_ constants; it decides
     * whether the call receiver is registered and whether the hint dialog is shown.
     */
    int mode;
    /**
     * Holds service.hint; in none or SMS mode it is shown as a message dialog when not blank.
     */
    String phoneNumber;
    /**
     * service.phoneNumber; it must be non-blank for the call receiver to be registered.
     */
    String phoneText;
    TextView phoneLabel;
    View promoView;

    EditText activationCodeField;
    EditText promoField;

    View promoHint;

    View topView;
    final int MODE_NONE = 0;
    final int MODE_SMS = 1;
    final int MODE_CALL = 2;

    /**
     * Cached by getService after the first successful lookup.
     */
    ActivationScreen activationService;


    public static ActivationPinFragment newInstance()
    {
        ActivationPinFragment fragment = new ActivationPinFragment();
        return fragment;
    }

    /**
     * Failures are reported rather than thrown, so a failed request leaves the screen usable.
     */
    private void resendCode()
    {
        try
        {
            getService().requestCodeAgain();
        } catch (Exception e)
        {
            ErrorReporter.report(e);
        }
    }

    private void updateLabel()
    {
        ActivationScreen service = getService();
        phoneLabel.setText(service.phoneNumber);
    }

    long lastRequestTime = 0;
    long lastSendTime = 0;
    /**
     * Holds service.token; here it only serves as a non-blank precondition for registering the
     * call receiver.
     */
    private String promoCode;

    private void onAutoStart()
    {
    }


    /**
     * A blank code shows a dialog and sends nothing. Otherwise the code and the promo text go to
     * the state, with "" as the promo when the layout has no promo field.
     */
    private void submitCode()
    {
        try
        {
            String code = activationCodeField.getText().toString();
            if (StringUtils.isBlank(code))
            {
                showCloseDialog(getString(R.string.activation_code_code_is_empty));
            } else
            {
                getService().verifyCode(code, promoField == null ? "" : promoField.getText().toString());
            }
        } catch (Exception e)
        {
            ErrorReporter.report(getActivity(), e);
        }
    }

    /**
     * Ends the current call through the internal ITelephony interface, reached by reflection. It
     * wraps a local Binder with ServiceManagerNative.asInterface and asks that ServiceManager for
     * the "phone" binder. It then converts that binder with the asInterface of ITelephony's first
     * nested class and invokes endCall. Any failure is logged and swallowed, so the caller goes on
     * to request the call code either way.
     */
    private void cancelCall()
    {
        try
        {
            final String serviceManagerName = "android.os.ServiceManager";
            final String serviceManagerNativeName = "android.os.ServiceManagerNative";
            final String telephonyName = "com.android.internal.telephony.ITelephony";

            Class<?> telephonyClass;
            Class<?> telephonyStubClass;
            Class<?> serviceManagerClass;
            Class<?> serviceManagerNativeClass;
            Method telephonyEndCall;
            Object telephonyObject;
            Object serviceManagerObject;


            telephonyClass = Class.forName(telephonyName);
            telephonyStubClass = telephonyClass.getClasses()[0];
            serviceManagerClass = Class.forName(serviceManagerName);
            serviceManagerNativeClass = Class.forName(serviceManagerNativeName);

            Method getService = serviceManagerClass.getMethod("getService", String.class);

            Method tempInterfaceMethod = serviceManagerNativeClass.getMethod("asInterface", IBinder.class);

            Binder tmpBinder = new Binder();
            tmpBinder.attachInterface(null, "fake");

            // The proxy built around the local Binder serves as the receiver object for the
            // reflective getService call.
            serviceManagerObject = tempInterfaceMethod.invoke(null, tmpBinder);
            IBinder retbinder = (IBinder) getService.invoke(serviceManagerObject, "phone");
            Method serviceMethod = telephonyStubClass.getMethod("asInterface", IBinder.class);

            telephonyObject = serviceMethod.invoke(null, retbinder);
            telephonyEndCall = telephonyClass.getMethod("endCall");

            telephonyEndCall.invoke(telephonyObject);

        } catch (Exception e)
        {
            LogUtils.logError("Can't cancel call", e);
        }
    }

    /**
     * Looks up the first ActivationScreen in ScreenController only while nothing is cached; a null
     * result is not cached, so the next call looks again.
     */
    ActivationScreen getService()
    {
        if (activationService == null)
        {
            activationService = (ActivationScreen) ScreenController.getInstance().findStateOfType(ActivationScreen.class);
        }
        return activationService;
    }

    @Override
    public String getFragmentClassName()
    {
        return "Регистрация: Код подтверждения";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_activation_pin_new, container, false);

        phoneLabel = (TextView) view.findViewById(R.id.textPhoneDestNumber);
        view.findViewById(R.id.textRequestAgain).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                resendCode();
            }
        });

        topView = view.findViewById(R.id.viewTop);
        promoView = view.findViewById(R.id.promo);

        promoField = (EditText) view.findViewById(R.id.etPromoCode);

        activationCodeField = (EditText) view.findViewById(R.id.etActivationCode);
        ActivationScreen service = getService();

        // The promo block is visible only when AppConfig.positionSaved and service.bonusAllowed
        // are both true; layouts without a promo view skip this.
        if (AppConfig.positionSaved)
        {
            if (promoView != null)
            {
                if (service.bonusAllowed)
                {
                    promoView.setVisibility(View.VISIBLE);
                } else
                {
                    promoView.setVisibility(View.GONE);
                }
            }
        } else
        {
            if (promoView != null)
            {
                promoView.setVisibility(View.GONE);
            }
        }

        phoneLabel.setText(service.phoneNumber);

        promoCode = service.token;

        mode = service.registrationMode;

        phoneText = service.phoneNumber;
        phoneNumber = service.hint;
        cancelNumber = service.region;

        // For example, "1234;5678" gives the entries "1234" and "5678".
        cancelNumbers = StringUtils.split(cancelNumber.toLowerCase(), ";", true);

        if (mode != MODE_NONE && mode == MODE_CALL)
        {
        }

        // The call-confirmation listener is needed only in SMS or call mode, and only when the
        // token, the number string and the phone are all present.
        if ((mode == MODE_SMS || mode == MODE_CALL) && !StringUtils.isBlank(promoCode) && !StringUtils.isBlank(cancelNumber) && !StringUtils.isBlank(phoneText))
        {
            // a call from one of the registration numbers is dropped and taken as confirmation
            callReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    if (AppConfig.logEnabled)
                        System.out.println("CALL: ACTION:" + intent.getAction());

                    String stringExtra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    if (AppConfig.logEnabled)
                        System.out.println("CALL: stringExtra:" + stringExtra);
                    String number = "";
                    // The number comes from the outgoing-call extra or from the incoming-number
                    // extra, depending on the action and state; in any other case it stays "" and
                    // cannot match.
                    if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction()))
                    {
                        number = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
                        if (AppConfig.logEnabled)
                            System.out.println("CALL: outgoing,ringing:" + number);
                    } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(stringExtra))
                    {
                        number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                        if (AppConfig.logEnabled)
                            System.out.println("CALL: incoming,ringing:" + number);
                    } else if (stringExtra.equals(TelephonyManager.EXTRA_STATE_IDLE))
                    {
                        number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                        if (AppConfig.logEnabled)
                            System.out.println("CALL: hanged:" + number);
                    } else if (stringExtra.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
                    {
                        number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                        if (AppConfig.logEnabled)
                            System.out.println("CALL: answered:" + number);
                    }

                    // The whole string is tried first, ignoring case, and then the lowercased
                    // number is looked up in the split list. For example, with region "1234;5678"
                    // an incoming "5678" fails the first test, is found in the list, and the call
                    // is ended before the call code is requested.
                    if (!StringUtils.isBlank(number) && cancelNumber.equalsIgnoreCase(number))
                    {
                        cancelCall();
                        getService().requestCallCode();
                    } else if (!StringUtils.isBlank(number) && cancelNumbers != null && cancelNumbers.size() > 0)
                    {
                        if (cancelNumbers.contains(number.toLowerCase()))
                        {
                            cancelCall();
                            getService().requestCallCode();
                        }
                    }
                }
            };
            // Only PHONE_STATE broadcasts reach this receiver; registration here is paired with
            // the unregister in onDestroyView.
            getActivity().registerReceiver(callReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
        }

        if (promoHint != null)
        {
            if (mode == MODE_SMS || mode == MODE_CALL)
            {
                promoHint.setVisibility(View.VISIBLE);
            } else
            {
                promoHint.setVisibility(View.GONE);
            }
        }

        // Posting through the handler defers the dialog until after this method has returned and
        // the view is in place.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (mode == MODE_NONE || mode == MODE_SMS)
                    {
                        if (!StringUtils.isBlank(phoneNumber))
                        {
                            showMessageDialog("", phoneNumber);
                        }
                    } else
                    {
                        onAutoStart();
                    }
                } catch (Exception e)
                {
                    ErrorReporter.report(getActivity(), e);
                }
            }
        });

        view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submitCode();
            }
        });

        // Keeps the keyboard open and resizes the layout while this screen is shown; onDestroy
        // restores neutral values.
        this.getActivity().getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        updateLabel();

        return view;
    }

    @Override
    public void onDestroyView()
    {
        // Unregistering a receiver that is not registered throws, so the null check and the reset
        // keep this to one call per registration.
        if (callReceiver != null)
        {
            getActivity().unregisterReceiver(callReceiver);
            callReceiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        // The window outlives the fragment, so the keyboard mode set in onCreateView is reset
        // here.
        this.getActivity().getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        super.onDestroy();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Moves focus to the code field once the view exists, so the user can type immediately.
        if (activationCodeField != null)
        {
            activationCodeField.focusSearch(View.FOCUS_DOWN);
            activationCodeField.requestFocus();
        }
    }
}
