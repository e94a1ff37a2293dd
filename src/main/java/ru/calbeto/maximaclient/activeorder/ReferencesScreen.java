/*
 * Lets the user invite contacts in two stages. Prefs shows the settings page, and once
 * READ_CONTACTS and SEND_SMS are granted the screen moves to Prefs_ContactSelector.
 * sendInvitations sends one invite request per picked contact, and each reply sorts its contact by
 * outcome and collects any error text. After the last reply the busy state ends, errors are shown,
 * and the successful contacts go out in a RecordsEnvelope with the prompt text. Pages are
 * requested only when positionSaved is set.
 */
package ru.calbeto.maximaclient.activeorder;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.Vector;

import ru.calbeto.maximaclient.api.ApiUrls;
import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.ClientProfile;
import ru.calbeto.maximaclient.app.keys.HashedKey;
import ru.calbeto.maximaclient.util.net.IdGenerator;
import ru.calbeto.maximaclient.event.CommandResult;
import ru.calbeto.maximaclient.event.Envelope;
import ru.calbeto.maximaclient.event.IndexEnvelope;
import ru.calbeto.maximaclient.event.IndexedListEnvelope;
import ru.calbeto.maximaclient.event.NamedListEnvelope;
import ru.calbeto.maximaclient.event.RecordsEnvelope;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.order.state.ScreenLevel;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.response.JsonResponse;
import ru.calbeto.maximaclient.service.ServiceProxy;
import ru.calbeto.util.StringUtils;

public class ReferencesScreen extends Screen {
    public String label;
    public int kind;
    public int count;
    int permissionRequestId = 0;
    /**
     * Number inserted into the prompt text. The constructor sets it to count, so the default of 50
     * does not reach sendReferences.
     */
    int limit = 50;
    Stage state;
    /**
     * requestIds and requestContacts stay aligned: index i of one belongs to index i of the other,
     * and both shrink together as replies arrive.
     */
    Vector<Long> requestIds;
    Vector<HashedKey> requestContacts;
    StringBuilder messageText;
    /**
     * Contacts whose invite succeeded go into unsentContacts and are the ones passed on. Those
     * with an error go into sentContacts.
     */
    private Vector<HashedKey> unsentContacts;
    private Vector<HashedKey> sentContacts;

    public ReferencesScreen(ScreenController l, Screen parent, String label, int kind, int count) {
        super(l, parent);
        theme=ScreenLevel.Light;
        state=Stage.Prefs;
        this.label=label;
        this.kind=kind;
        this.count=count;
        this.limit=count;
        requestIds=new Vector<>();
        requestContacts=new Vector<>();
        messageText=new StringBuilder();
        unsentContacts=new Vector<>();
        sentContacts=new Vector<>();
    }

    /**
     * Collected error text is shown first. The records packet is sent only when at least one
     * contact succeeded. For example, with limit 10 the prompt is formatted with "10".
     */
    private void sendReferences() {
        if (!StringUtils.isBlank(messageText.toString()))
            navigator.showError(messageText.toString());

        if (unsentContacts.size() > 0)
            ServiceProxy.getInstance().sendPacket(
                    new RecordsEnvelope(unsentContacts, String.format(navigator.getTheme().getString(R.string.references_prompt_friend_text), "" + limit))
            );

    }

    /**
     * One invitation request per picked contact (the selector's "Invite"); the busy state lasts until the last
     * reply, then the contacts the server accepted get the SMS (sendReferences).
     */
    public void sendInvitations(Vector<HashedKey> contacts) {
        // Clearing the error text and result list keeps an earlier batch out of this one. An empty
        // contacts vector sends no request, so no reply arrives to reach sendReferences.
        messageText.setLength(0);
        unsentContacts.clear();
        navigator.unregisterListener();
        for (HashedKey contact : contacts) {
            long id = IdGenerator.nextLongId();
            requestIds.add(id);
            requestContacts.add(contact);
            ServiceProxy.getInstance().setLabel(id, ApiUrls.inviteFriend(AppConfig.currentAddress, ClientProfile.getInstance().getUid(), contact.value));
        }
    }

    /**
     * With both permissions granted, it switches stage and refreshes. Otherwise it asks for both
     * under a new id, and a granted reply calls this method again, which then takes the first
     * branch.
     */
    public void requestContactsPermission() {
        if (ContextCompat.checkSelfPermission(navigator.getTheme()
                        , Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(navigator.getTheme(), Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
        ) {
            state=Stage.Prefs_ContactSelector;
            navigator.refreshState(this);
        }
        else {
            permissionRequestId = IdGenerator.nextIntId();
            ServiceProxy.getInstance().sendPacket(new NamedListEnvelope(
                    permissionRequestId
                    ,
                    new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS}
                    ,
                    navigator.getTheme().getString(R.string.request_permission_for__read_contacts)
            ));
        }
    }

    @Override
    protected void handleMessage(Envelope msg) {
        if (msg.code == 49) {
            IndexedListEnvelope c = (IndexedListEnvelope) msg;
            if (c.mode == permissionRequestId) {
                boolean granted = true;
                if(c.ids!=null)
                for (int i = 0; i < c.ids.length; i++)
                    if (c.ids[i] != 0) {
                        granted = false;
                        break;
                    }
                // The grant counts only with at least one result, all of them zero; a null or
                // empty array shows the rejection message. The return skips the base handler for
                // this reply.
                if (granted && c.ids!=null && c.ids.length>0) {
                    requestContactsPermission();
                }
                else
                {
                    navigator.showMessageRes(R.string.request_permission_for__read_contacts__rejected);
                }
                return;
            }
        }
        else if (msg.code == 10) {
            CommandResult result = (CommandResult) msg;
            Long commandId = result.commandId;
            if (requestIds.contains(commandId)) {
                // For example, with ids [a, b, c] pending, a reply for b gives pos 1, b's contact
                // is sorted, and both vectors shrink to [a, c].
                int pos = requestIds.indexOf(commandId);

                HashedKey contact = requestContacts.elementAt(pos);

                // A transport error and an error inside the parsed JSON are treated alike: the
                // message plus a blank line is appended.
                if (result.hasError) {
                    messageText.append(result.errorMessage).append("\n\n");
                    sentContacts.add(contact);
                } else {
                    JsonResponse resp = JsonResponse.from(result.payload);
                    if (resp.isError()) {
                        messageText.append(resp.getMessage()).append("\n\n");
                        sentContacts.add(contact);
                    }
                    else
                        unsentContacts.add(contact);
                }
                requestIds.removeElementAt(pos);
                requestContacts.removeElementAt(pos);

                // Once no request is pending, the busy state ends and the collected results go
                // out.
                if (requestContacts.size() == 0) {
                    // ответы получены по всем запросам
                    navigator.exit();
                    sendReferences();
                }
            }
        }

        super.handleMessage(msg);
    }

    @Override
    public int getCode() {
        return 0;
    }

    @Override
    public void onEnter() {
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // Without positionSaved the base screen's refresh is used instead of these pages.
        if(AppConfig.positionSaved)
            switch (state) {
                case Prefs:
                    ServiceProxy.getInstance().sendPacket(new IndexEnvelope(29));
                    break;
                case Prefs_ContactSelector:
                    ServiceProxy.getInstance().sendPacket(new IndexEnvelope(30));
                    break;
            }
        else super.onRefresh();
    }

    /**
     * Back from the contact selector returns to Prefs and requests its page, consuming the press.
     */
    @Override
    public boolean onBackPressed() {
        boolean rc = false;
        switch (state) {
            case Prefs_ContactSelector:
                state=Stage.Prefs;
                onRefresh();
                rc=true;
                break;
            default:
                rc= super.onBackPressed();

        }
        return rc;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public enum Stage {
        Prefs,
        Prefs_ContactSelector
    }
}
