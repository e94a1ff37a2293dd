/*
 * Drives phone activation in two steps. sendRegistration posts the phone, code and name, and a
 * successful reply moves the screen from PhoneInput to CodeConfirm and stores the token, phone and
 * mode it carries. verifyCode or requestCallCode then confirm the number, and a successful reply
 * fills ClientProfile and removes the screen via removeAndRestore. Requests go out through
 * ServiceProxy under freshly generated ids, and handleMessage tells replies apart by matching
 * command ids against the stored ones. The step field chooses the page onRefresh shows and what
 * back does.
 */
package ru.calbeto.maximaclient.activeorder;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.Vector;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.ClientProfile;
import ru.calbeto.maximaclient.app.api.RequestParams;
import ru.calbeto.maximaclient.util.net.IdGenerator;
import ru.calbeto.maximaclient.event.CommandResult;
import ru.calbeto.maximaclient.event.Envelope;
import ru.calbeto.maximaclient.event.IndexEnvelope;
import ru.calbeto.maximaclient.event.IndexedListEnvelope;
import ru.calbeto.maximaclient.event.NamedListEnvelope;
import ru.calbeto.maximaclient.event.RequestEnvelope;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.order.state.ScreenLevel;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.response.ActivationResponse;
import ru.calbeto.maximaclient.response.UserProfile;
import ru.calbeto.maximaclient.service.ServiceProxy;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.geo.GeoUtils;

public class ActivationScreen extends Screen {
    public String token;
    public String region;
    public int registrationMode;
    public String phoneNumber;
    public String helpText;
    public boolean bonusAllowed;
    public boolean repeatAllowed;
    public String hint;
    /**
     * handleMessage matches a reply's commandId against these ids and resendRequestId. Each new
     * call replaces its id, so a reply to an earlier call of the same kind no longer matches.
     */
    long requestId=0;
    long codeRequestId =0;

    long lastSendTime = 0;
    String lastCode = "";
    long resendRequestId =0;
    int permissionRequestId=0;

    Step step;
    String code;
    /**
     * Set by requestCodeAgain so the next successful registration reply also shows the
     * code-repeated notice. It is cleared after that notice or when back leaves CodeConfirm.
     */
    private boolean codeRepeated;

    public ActivationScreen(ScreenController l, Screen parent) {
        super(l, parent);
        theme=ScreenLevel.Main;
        step=Step.PhoneInput;
    }

    /**
     * Repeats the registration with phoneNumber from the last reply, the code kept by
     * sendRegistration and the stored profile name. The reply is handled like the first one.
     */
    public void requestCodeAgain() {
        codeRepeated =true;

        sendRegistration(phoneNumber, code, ClientProfile.getInstance().getName());

    }

    /**
     * Synchronized so the duplicate check and the update of lastCode and lastSendTime happen
     * together. A call with the same code (case ignored) within 5000 ms of the last send returns
     * without sending. For example, code 1234 at t=0 and again at t=3000 ms is dropped, but at
     * t=6000 ms it is sent. The phone is not part of the check.
     */
    public synchronized void verifyCode(String code, String phone) {

        // отменяем повторный запрос, если параметры не изменились
        boolean isDuplicated = lastCode.equalsIgnoreCase("" + code) &&
                Math.abs(lastSendTime - System.currentTimeMillis()) < 5000;


        if (isDuplicated)
            return;

        lastCode = code;
        lastSendTime = System.currentTimeMillis();

        navigator.showStringRes(R.string.activation_in_progress);
        codeRequestId = IdGenerator.nextLongId();

        ServiceProxy.getInstance().updateRecord(codeRequestId, token, code, phone);
    }

    /**
     * Stops with a message when no server address is set. A non-blank name is saved to the profile
     * first; a blank one leaves the stored name unchanged but is still sent.
     */
    public void sendRegistration(String phoneValue, String codeValue, String name) {
        if (StringUtils.isBlank(AppConfig.currentAddress)) {
            ScreenController.getInstance().showMessageRes(R.string.server_address_is_empty);
            return;
        }
        if (!StringUtils.isBlank(name)) {
            ClientProfile.getInstance().setName(name);
            ClientProfile.getInstance().saveDefault();
        }

        ScreenController.getInstance().showBusy("");
        requestId = IdGenerator.nextLongId();

        // The code is kept so that requestCodeAgain can repeat the registration with the same value.
        code = codeValue;

        ServiceProxy.getInstance().saveRecord(requestId, phoneValue, codeValue, name);

    }

    @Override
    protected void handleMessage(Envelope msg) {
        // Message code 10 carries a CommandResult, and its commandId decides which pending request
        // it answers.
        if (msg.code == 10) {
            CommandResult rc = (CommandResult) msg;
            if (rc.commandId == requestId) {
                ScreenController.getInstance().exit();
                try {
                    ActivationResponse response = ActivationResponse.of(rc.payload);
                    // Success needs result OK (case ignored) and no error flag. Otherwise the
                    // message is shown, as a toast when it signals a socket timeout.
                    if (response.result.equalsIgnoreCase("OK") && !response.isError()) {

                        ClientProfile.getInstance().setPhone(response.clientPhone);
                        ClientProfile.getInstance().saveDefault();

                        // The guid is kept both in AppConfig and as the token that verifyCode and
                        // requestCallCode send.
                        AppConfig.lastServiceAddress = response.guid;
                        AppConfig.lastPhone = response.msgActivation;


                        hint = response.hasMessage() ? response.getMessage() : "";
                        registrationMode = response.activationMode;
                        token = response.guid;
                        region = response.activationPhones;
                        phoneNumber=response.clientPhone;
                        // Bonus, repeat and help values come from the reply only when
                        // positionSaved is set. Otherwise they are reset so a value from an
                        // earlier reply does not remain.
                        if(AppConfig.positionSaved) {
                            bonusAllowed = response.usePromoCode;
                            repeatAllowed = response.invited;
                            helpText = response.invitedBy;
                        }
                        else{
                            bonusAllowed=false;
                            repeatAllowed=false;
                            helpText="";
                        }
                        step=Step.CodeConfirm;
                        navigator.refreshState(this);
                        if(codeRepeated) {
                            codeRepeated =false;
                            navigator.showMessageRes( R.string.activation_code_repeated);
                        }
                        // Permissions are requested only now, because registrationMode, which
                        // picks them, comes from this reply.
                        requestRegistrationPermissions();
                    } else {
                        if (RequestParams.isSocketTimeout(response.getMessage())) {
                            navigator.showToastRes(R.string.error_server_not_response);
                        } else
                            navigator.showError(response.getMessage());
                    }
                } catch (Exception e) {
                    // Any exception while parsing or storing the reply, such as a null result
                    // field, is shown as its message.
                    navigator.showMessage(e.getMessage());
                }

            } else if (rc.commandId == codeRequestId || rc.commandId == resendRequestId) {
                // Replies to verifyCode and requestCallCode are handled alike. On success the user
                // fields are set on the profile and saved once, then packet 26 is sent before the
                // screen removes itself.
                navigator.exit();
                UserProfile usr = UserProfile.of(rc.payload);
                if (usr.result.equalsIgnoreCase("OK") && !usr.isError()) {


                    ClientProfile.getInstance().setUid(usr.getUid());
                    ClientProfile.getInstance().setPhone(usr.getPhone());
                    ClientProfile.getInstance().setClientHash(usr.hash);
                    ClientProfile.getInstance().setName(usr.name);
                    ClientProfile.getInstance().setSurname(usr.surname);
                    ClientProfile.getInstance().setPatronymic(usr.patronymic);
                    ClientProfile.getInstance().saveDefault();

                    ServiceProxy.getInstance().sendPacket(new Envelope(26));
                    navigator.removeAndRestore(this);
                    if (AppConfig.positionSaved) navigator.canHandleOwn(12);

                    // The bonus notice appears only when extraMessage is not blank. Its icon
                    // depends on positionSaved.
                    if (!StringUtils.isBlank(usr.extraMessage)) {
                       ServiceProxy.getInstance().sendPacket(new RequestEnvelope(usr.extraMessage,
                               AppConfig.positionSaved ? R.drawable.bonus : R.drawable.attention, "", R.string.references__recived_bonus__close_button));
                    }
                   if(GeoUtils.isInvalidCoordinate(AppConfig.defaultLat, AppConfig.defaultLon))
                       ServiceProxy.getInstance().sendPacket(new RequestEnvelope(navigator.getTheme().getString(R.string.init_complite_with_gps_signal),
                               R.drawable.attention, "", R.string.common_text_close));

                } else {
                    if (RequestParams.isSocketTimeout(usr.getMessage())) {
                        navigator.showToastRes(R.string.error_server_not_response);
                    } else
                        navigator.showError(usr.getMessage());
                }
            }
        } else if(msg.code==49){
            IndexedListEnvelope c = (IndexedListEnvelope) msg;
            // Only the reply to this screen's own permission request counts. ids holds one result
            // per permission, and any non-zero entry is a refusal. A null ids array counts as
            // granted.
            if (c.mode == permissionRequestId) {
                // проверка ответа
                boolean granted = true;
                if (c.ids != null)
                    for (int i = 0; i < c.ids.length; i++)
                        if (c.ids[i] != 0) {
                            granted = false;
                            break;
                        }
                if (granted)
                {
                    ServiceProxy.getInstance().startAutoRegistration();
                }
            }
        }
        // Every message, handled here or not, is also passed to the base screen.
        super.handleMessage(msg);
    }

    public void requestCallCode() {
        resendRequestId = IdGenerator.nextLongId();
        ServiceProxy.getInstance().renameEntry(resendRequestId, token);
    }

    @Override
    public int getCode() {
        return 3;
    }

    @Override
    public void onEnter() {
        ServiceProxy.getInstance().sendPacket(new IndexEnvelope(5));
    }

    @Override
    public ScreenLevel getTheme() {
        return ScreenLevel.Main;
    }

    @Override
    public void onRefresh(){
        // The page follows step: 5 for phone input, 22 for code confirmation. onEnter always sends
        // 5.
        switch (step) {
            case PhoneInput:
                ServiceProxy.getInstance().sendPacket(new IndexEnvelope(5));
                break;
            case CodeConfirm:
                ServiceProxy.getInstance().sendPacket(new IndexEnvelope(22));
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // From CodeConfirm, back returns to phone entry and consumes the press without a refresh;
        // from PhoneInput the base screen decides.
        boolean rc = false;
        switch (step) {
            case CodeConfirm:
                step=Step.PhoneInput;
                codeRepeated =false;
                rc=true;
                break;
            default:
                rc= super.onBackPressed();
        }
        return rc;
    }

    /**
     * Asks for nothing when positionSaved is set. Otherwise registrationMode 0 gives RECEIVE_SMS,
     * 1 gives READ_PHONE_STATE, 2 gives both, and any other value gives none. If any listed
     * permission is missing, the whole list goes out in one request under a fresh id, answered as
     * message code 49. If all are already granted, nothing is sent and automatic registration is
     * not started from here.
     */
    void requestRegistrationPermissions() {
        Vector<String> required = new Vector<String>();
        if (!AppConfig.positionSaved) {
            if (registrationMode == 0 || registrationMode == 2)
                required.add(Manifest.permission.RECEIVE_SMS);

            if (registrationMode == 1 || registrationMode == 2)
                required.add(Manifest.permission.READ_PHONE_STATE);
        }

        boolean rejected = false;
        for (int i = 0; i < required.size(); i++)
            if (ContextCompat.checkSelfPermission(navigator.getTheme()
                    , required.elementAt(i)) != PackageManager.PERMISSION_GRANTED)
                rejected = true;

        if (rejected) {
            permissionRequestId = IdGenerator.nextIntId();
            ServiceProxy.getInstance().sendPacket(new NamedListEnvelope(
                    permissionRequestId
                    , required.toArray(new String[0])
                    , navigator.getTheme().getString(R.string.request_permission_for__auto_registration)
            ));
        }
    }

    enum Step {
        PhoneInput,
        CodeConfirm
    }
}
