/*
 * Runs the support chat in one of two modes chosen by the constructor. NewMessage loads the reply
 * options and lets the user send a message; ViewReplies starts from a given chat and message list
 * and merges new messages in. Requests go through the sender from RequestParams with this screen
 * as listener, and onResult and onFailure dispatch by comparing the id with loadRequestId,
 * fetchRequestId and sendRequestId. Outcomes reach the UI as packets through ServiceProxy, and
 * load and send requests carry a Trip from resolveLocation.
 */
package ru.calbeto.maximaclient.activeorder;

import android.preference.PreferenceManager;

import java.util.Vector;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.app.api.CachedInstance;
import ru.calbeto.maximaclient.app.api.InstanceCache;
import ru.calbeto.maximaclient.app.api.RequestListener;
import ru.calbeto.maximaclient.app.api.RequestParams;
import ru.calbeto.maximaclient.app.model.GeoPoint2;
import ru.calbeto.maximaclient.app.news.NewsItem;
import ru.calbeto.maximaclient.app.order.Trip;
import ru.calbeto.maximaclient.app.pair.CodeTitle;
import ru.calbeto.maximaclient.util.net.IdGenerator;
import ru.calbeto.maximaclient.event.Envelope;
import ru.calbeto.maximaclient.event.IndexEnvelope;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.response.IndexedTextResponse;
import ru.calbeto.maximaclient.response.TextResponse;
import ru.calbeto.maximaclient.service.ServiceProxy;
import ru.calbeto.util.log.LogUtils;
import ru.calbeto.util.StringUtils;

public class ServiceDeskScreen extends Screen implements RequestListener {
    /**
     * replied and replies are set together only after a successful load; replies stays null until
     * then.
     */
    boolean replied;
    Vector<CodeTitle> replies;
    private Mode mode;
    /**
     * Null in NewMessage mode. addReplies, getMessageIds and fetchMessages need it set, as the
     * ViewReplies constructor does.
     */
    private Vector<NewsItem> messages;
    private int chatId;
    private int replyCount=0;
    long loadRequestId=0;
    long fetchRequestId =0;
    long sendRequestId=0;

    public ServiceDeskScreen(ScreenController l, Screen parent) {
        super(l, parent);
        mode=Mode.NewMessage;
        this.messages=null;
    }

    public ServiceDeskScreen(ScreenController l, Screen parent,
                             int chatId, Vector<NewsItem> messages) {
        super(l, parent);
        mode=Mode.ViewReplies;
        this.messages=messages;
        this.chatId=chatId;
    }

    @Override
    public int getCode() {
        return 0;
    }

    @Override
    public void onEnter() {
        if(mode==Mode.NewMessage) {
            ServiceProxy.getInstance().sendPacket(new IndexEnvelope(32));
            loadReplies();
        }
        else {
            ServiceProxy.getInstance().sendPacket(new IndexEnvelope(33));
            fetchMessages();
        }
    }

    /**
     * Back always removes this screen and consumes the press.
     */
    @Override
    public boolean onBackPressed() {
        navigator.removeAndRestore(this);
        return true;
    }

    /**
     * On success the entries are stored before the true status packet is sent, so a listener
     * reacting to it can read them. A parse exception is only logged, and no status packet is
     * sent.
     */
    private void handleLoadResult(Object payload) {
        try
        {
            IndexedTextResponse response = IndexedTextResponse.of(payload);
            if (response.isError()) {
                // An error response is reported the same way as a failed request (see onFailure).
                ServiceProxy.getInstance().sendPacket(new Envelope(56, false));
            } else {
                replied = true;
                replies = response.entries;
                ServiceProxy.getInstance().sendPacket(new Envelope(56, true));
            }
        }
        catch(Exception ex){
            LogUtils.logError(ex);
        }
    }

    public void loadReplies() {
        loadRequestId = IdGenerator.nextLongId();
        RequestParams.getSender().requestReplies(loadRequestId, AppConfig.serviceDeskUrl, resolveLocation(), this);
    }

    /**
     * The trip from the active order screen is attached when that screen exists, otherwise null.
     * The busy state ends in onResult or onFailure for this id.
     */
    public void sendMessage(int chatId, String text) {
        ActiveOrderPresenter screen =  (ActiveOrderPresenter)navigator.findStateOfType(ActiveOrderPresenter.class);
        Trip curTrip =  (screen != null) ? screen.requestParams().getIdent(): null;
        navigator.showBusy("");
        sendRequestId = IdGenerator.nextLongId();
        RequestParams.getSender().requestTransfer(sendRequestId, AppConfig.serviceDeskUrl, chatId, text, curTrip, resolveLocation(), this);
    }

    /**
     * New messages go to the front, skipping any whose non-zero id is already present; messages
     * with id 0 are always added. For example, existing ids [5, 4] and incoming [6, 5, 0] give [6,
     * 0, 5, 4]. The loop runs backwards so a removal does not skip the next element.
     */
    public void addReplies(int chatId, Vector<NewsItem> messages) {
        this.chatId=chatId;
        Vector<NewsItem> temp=new Vector<NewsItem>();
        temp.addAll(messages);
        // удаляем дубликаты
        for(int i=temp.size()-1;i>=0;i--){
            NewsItem m=temp.elementAt(i);
            for(int j=0; j<this.messages.size();j++){
                NewsItem s=this.messages.elementAt(j);
                if(m.id==s.id && m.id!=0) {
                    temp.removeElementAt(i);
                    break;
                }
            }
        }
        if(temp.size()>0)
            this.messages.addAll(0,temp);
        // The refresh packet is sent even when nothing was added. The chat update and the refetch
        // happen only while the app is visible.
        ServiceProxy.getInstance().sendPacket(new Envelope(35));
        if(AppConfig.isVisibleNow()) {
            RequestParams.getSender().updateChat(0L, chatId, AppConfig.currentAddress, null);
            // повторный запрос абонентских сообщений
            fetchMessages();
        }
    }

    @Override
    public void onResult(long requestId, Object payload) {

        if (requestId == loadRequestId) {
            handleLoadResult(payload);
        } else if (requestId== fetchRequestId){ // повторный запрос абонентских сообщений
            if (AppConfig.isVisibleNow()) {
                RequestParams.getSender().updateChat(0L, chatId, AppConfig.currentAddress, null);
            }
        } else if (requestId == sendRequestId) { // запрос нв отправку сообщения
          TextResponse response = TextResponse.from(payload);
          navigator.exit();
          if (response.isError()) {
            navigator.showMessage(String.format(navigator.getTheme().getString(R.string.service_desk__send_message_error), response.getErrorMessage()));
          } else {
            navigator.showMessageRes(R.string.service_desk__send_message_success);
            navigator.removeAndRestore(this);
          }
        }
    }

    @Override
    public void onFailure(long requestId, String error, Object payload) {
        if (requestId == loadRequestId){
            ServiceProxy.getInstance().sendPacket(new Envelope(56, false));
        }
        else if (requestId== fetchRequestId){
            ServiceProxy.getInstance().sendPacket(new Envelope(57));
        } else if (requestId== sendRequestId){
            navigator.exit();
            navigator.showMessage(String.format(navigator.getTheme().getString(R.string.service_desk__send_message_error), error));
        }
    }

    public Vector<CodeTitle> getReplies() {
        return replies;
    }

    public boolean isReplied() {
        return replied;
    }

    /**
     * With positionSaved, the trip comes from the active order's origin and destination when that
     * screen exists, and a cached instance near the default coordinates is looked up in either
     * case. Without positionSaved, the current marker is built. If no trip was found, the
     * instance's city and zone are used, and failing that the last known trip from shared
     * preferences.
     */
    Trip resolveLocation() {
        CachedInstance ci = null;
        Trip currentItinerary = null;
        if (AppConfig.positionSaved) {
            ActiveOrderPresenter screen =  (ActiveOrderPresenter)navigator.findStateOfType(ActiveOrderPresenter.class);
            if (screen != null)
            {
                Trip nfo = screen.requestParams().getIdent();
                currentItinerary = new Trip(nfo.originId, nfo.destId, 0);
            }

            if (ci == null)
                ci = InstanceCache.getInstance().findNearby(
                        new GeoPoint2(AppConfig.defaultLat, AppConfig.defaultLon));

        } else {
            ci = AppConfig.buildCurrentMarker();
        }

        if (currentItinerary == null)
        {
            if (ci != null)
                currentItinerary = new Trip(ci.cityId, ci.zoneId, 0);
            else
                currentItinerary = InstanceCache.getInstance().readLastKnown(PreferenceManager.getDefaultSharedPreferences(navigator.getTheme()));
        }
        return currentItinerary;
    }

    public Vector<NewsItem> getMessages() {
        return this.messages;
    }

    /**
     * Joins the positive ids with commas in list order. For example, ids [6, 0, 5, 4] give
     * "6,5,4"; a list with no positive id gives an empty string.
     */
    public String getMessageIds() {
        StringBuilder sb = new StringBuilder();
        boolean needDivider=false;
        for(int i=0;i<this.messages.size(); i++)
            if(this.messages.elementAt(i).id>0) {
                if(needDivider) sb.append(",");
                sb.append(this.messages.elementAt(i).id);
                needDivider=true;
            }

        return sb.toString();
    }

    /**
     * Nothing is requested when no message has a positive id. A new id is taken even when the app
     * is hidden, so a reply to an earlier fetch no longer matches, but the request is only sent
     * while the app is visible.
     */
    public void fetchMessages() {
        String messagesIds=getMessageIds();
        if(!StringUtils.isBlank(messagesIds)) {
            fetchRequestId = IdGenerator.nextLongId();
            if(AppConfig.isVisibleNow()) {
                RequestParams.getSender().removeTwoStrings(fetchRequestId, AppConfig.serviceDeskUrl, messagesIds, this);
            }
        }
    }

    enum Mode{
        NewMessage,
        ViewReplies
    }

}
