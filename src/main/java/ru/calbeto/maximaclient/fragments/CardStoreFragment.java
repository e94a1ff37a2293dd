/*
 * Shows the user's saved bank cards in a swipeable list, with a cash row first and an "add" row
 * last, and lets the user pick a default card, delete a card or link a new one through the
 * acquiring SDK's pay form. Loading, linking and removal are delegated to the PaymentCardsScreen
 * state found in onCreateView. When a card list arrives through handleMessage, the adapter is
 * rebuilt and the same array is kept in this.cards. Linking runs a recurrent 1-ruble payment. On
 * success, checkPayment runs on the task scheduler, looks for the new card and cancels that
 * payment (unless the card matches one of two PAN patterns), then reloads the list.
 */
package ru.calbeto.maximaclient.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Vector;

import ru.calbeto.maximaclient.app.ClientProfile;
import ru.calbeto.maximaclient.event.Envelope;
import ru.calbeto.maximaclient.order.state.ScreenController;
import ru.calbeto.maximaclient.activeorder.PaymentCardsScreen;
import ru.calbeto.maximaclient.activeorder.Screen;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.maximaclient.payments.tinkoff.TinkoffPaymentClient;
import ru.calbeto.maximaclient.payments.tinkoff.TinkoffSettings;
import ru.calbeto.util.ErrorReporter;
import ru.calbeto.util.StringUtils;
import ru.calbeto.util.log.LogUtils;
import ru.calbeto.scheduler.BasePausableTask;
import ru.calbeto.scheduler.TaskScheduler;
import ru.tinkoff.acquiring.sdk.AcquiringApiException;
import ru.tinkoff.acquiring.sdk.AcquiringSdk;
import ru.tinkoff.acquiring.sdk.AcquiringSdkException;
import ru.tinkoff.acquiring.sdk.Card;
import ru.tinkoff.acquiring.sdk.CardStatus;
import ru.tinkoff.acquiring.sdk.Money;
import ru.tinkoff.acquiring.sdk.OnPaymentListener;
import ru.tinkoff.acquiring.sdk.PayFormActivity;
import ru.tinkoff.acquiring.sdk.PaymentStatus;
import ru.tinkoff.acquiring.sdk.requests.CancelRequest;

/**
 * Serves both as the adapter's CardListener (row tap, delete, add row) and as the pay form's
 * OnPaymentListener. So onCancel starts linking a card, while onCancelled reports that the pay
 * form was abandoned.
 */
public class CardStoreFragment extends BaseFragment2 implements CardListener, OnPaymentListener {

    ListView cardList;
    /**
     * Holds the cash placeholder followed by the ACTIVE cards from the last list message. It stays
     * null until that message arrives, and checkPayment compares the server list against it.
     */
    Card[] cards; 
    /**
     * Every method after onCreateView dereferences it without a null check, so it must be set
     * before any listener fires.
     */
    PaymentCardsScreen interactor;

    public static BaseFragment2 newInstance() {
        BaseFragment2 fragment = new CardStoreFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment__card_store, container, false);
        // Without a PaymentCardsScreen state there is nothing to load or link, so the screen is
        // refreshed away and a bare view is returned with no listeners or adapter attached.
        interactor = (PaymentCardsScreen) ScreenController.getInstance().findStateOfType(PaymentCardsScreen.class);
        cardList = (ListView) v.findViewById(R.id.listView);
        if (interactor==null) {
            ScreenController.getInstance().refreshState((Screen) null);
            return v;
        }

        bindMainNavigation(v);
        setClickListener(v, R.id.btnClose, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseClicked();
            }
        });
        
        setClickListener(v, R.id.btnAddCard, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addCard();
            }
        });

        setClickListener(v, R.id.btnTestPayment, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                testPayment();
            }
        });
        // Until the card list arrives, the adapter holds only the cash placeholder, so the list
        // shows the cash row plus the add row.
        cardList.setAdapter(new CardAdapter(getActivity(), new Card[] {createCashCard()}, this));
        // The busy indicator is shown before the load request so the user cannot act on the
        // placeholder list while cards are fetched.
        ScreenController.getInstance().showBusy("");
        interactor.loadCards();
        return v;
    }

    private void addCard() {
        ScreenController.getInstance().showBusy("");

        try {
            // The instance is discarded; building it here means a constructor exception ends the
            // busy state with a message before the pay form is opened.
            new AcquiringSdk(TinkoffSettings.token, TinkoffSettings.terminalKey, TinkoffSettings.password);
        } catch (Exception e) {
            ScreenController.getInstance().exit();
            ScreenController.getInstance().showMessage(getString(R.string.bank_cards__add_card_error__prefix)+e.getMessage());
            return;
        }

        Intent intent = new Intent();
        // The current time in milliseconds makes each linking order ID distinct, e.g. "linkCard"
        // followed by the millisecond count.
        intent.putExtra("order_id", "linkCard" + Calendar.getInstance().getTimeInMillis());
        // A 1-ruble recurrent payment, with the client UID as customer key, is what attaches the
        // card to this client. checkPayment later cancels it.
        intent.putExtra("amount", Money.ofRubles(1L));
        intent.putExtra("title", getString(R.string.bank_cards__link_card_title));
        intent.putExtra("description", getString(R.string.bank_cards__link_card_description));
        intent.putExtra("keyboard", false);
        intent.putExtra("reccurent_payment", true);

        intent.putExtra("terminal_key", TinkoffSettings.token);
        intent.putExtra("password", TinkoffSettings.terminalKey);
        intent.putExtra("public_key", TinkoffSettings.password);
        intent.putExtra("customer_key", ClientProfile.getInstance().getUid());

        intent.setClass(getContext(), PayFormActivity.class);

        // Request code 1 is what onActivityResult checks before handing the result to
        // PayFormActivity.dispatchResult.
        startActivityForResult(intent, 1);   
    }

    private void testPayment() {
        // The network calls in payWithSavedCard run in a scheduled background task rather than on
        // the click thread.
        TaskScheduler.getInstance().schedule(new BasePausableTask() {
            @Override
            protected void doWork() {
                payWithSavedCard();
            }
        },true);
    }

    /**
     * Runs a 2-ruble charge against a saved card and then cancels it. It does nothing when no
     * default card ID is stored in the profile.
     */
    private void payWithSavedCard() {
        AcquiringSdk sdk = new AcquiringSdk(TinkoffSettings.token, TinkoffSettings.terminalKey, TinkoffSettings.password);

        Card[] cards = sdk.getCardList(ClientProfile.getInstance().getUid());
        String defCard = ClientProfile.getInstance().getDefcardId();
        if (!StringUtils.isBlank(defCard)) {
            Card defaultCard = null;
            for (Card card : cards) {
                if (card.getCardId().equalsIgnoreCase(defCard)) {
                    defaultCard = card;
                    break;
                }
            }
            // If the stored default ID is not among the server's cards, the first card is used.
            // With an empty list the method returns without charging.
            if (defaultCard == null) {
                if (cards.length == 0) {
                    return;
                }
                defaultCard = cards[0];
            }

            long paymentId = sdk.init(Money.ofRubles(2L),
                    "testPayment"+System.currentTimeMillis(),
                    ClientProfile.getInstance().getUid(),
                    "Тестовый автоматический платёж",
                    "Тестовый платёж", false);

            try {
                // Charging by the card's rebill ID needs no pay form. An SDK failure is shown as a
                // message and the cancel step is skipped.
                sdk.charge(paymentId, Long.valueOf(defaultCard.getRebillId()));
            } catch (AcquiringSdkException e) {
                ScreenController.getInstance().showMessage(e.getMessage());
                return;
            }

            TinkoffPaymentClient client = new TinkoffPaymentClient();
            CancelRequest request = new CancelRequest();
            request.setPaymentId(paymentId);
            client.cancelPayment(TinkoffSettings.token, paymentId, TinkoffSettings.terminalKey).getStatus();
        }
    }

    private void onCloseClicked() {
        navigateBack();
    }

    /**
     * Removes every PaymentCardsScreen state before refreshing, so the controller does not show
     * this screen again. Any exception is reported rather than thrown.
     */
    private void navigateBack() {
        try {
            ScreenController.getInstance().removeStatesOfType(PaymentCardsScreen.class);
            ScreenController.getInstance().refreshState((Screen) null);
        } catch (Exception e) {
            ErrorReporter.report(getActivity(), e);
        }
    }

    @Override
    public void onCancel() {
        addCard();
    }

    @Override 
    protected void handleMessage(Envelope envelope) {
        switch (envelope.code) {
        // Only redraws the existing adapter; the card data is unchanged.
        case 26:
            ((CardAdapter)cardList.getAdapter()).notifyDataSetChanged();
            ((CardAdapter)cardList.getAdapter()).notifyDataSetInvalidated();
            break;
        case 66:
            // The payload is cast to Card[]. The new adapter gets the cash card plus only ACTIVE
            // cards, in API order. For example, 3 API cards with 1 inactive give this.cards of
            // length 3 and an adapter count of 4.
            Vector<Card> cardVector = new Vector<Card>();
            Card[] apiCards = (Card[]) envelope.payload;
            Card[] cards = new Card[apiCards.length+1];
            cards[0] = createCashCard();
            cardVector.add(cards[0]);
            for(int i=0; i<apiCards.length; i++) {
                cards[i+1] = apiCards[i];
                if (apiCards[i].getStatus()==CardStatus.ACTIVE) { 
                    cardVector.add(apiCards[i]);
                }
            }
            this.cards = cardVector.toArray(new Card[cardVector.size()]);
            cardList.setAdapter(new CardAdapter(
                    getActivity(),
                    this.cards,
                    this
            ));
            break;
        }
        // The base handler is called for every code, including the two handled here.
        super.handleMessage(envelope);
    }

    @Override
    public void onCardSelected(Card card) {
        interactor.linkCard(card);
    }

    void loadCards() {
        interactor.loadCards();
    }

    @Override
    public void onCardRemoved(final Card card) {
        // The cash placeholder has an empty card ID, so swiping it to delete is ignored.
        if (card.getCardId().equalsIgnoreCase("")) {
            return;
        }
        try {
            // Any failure while building or showing the confirmation dialog is reported instead of
            // crashing the list.
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
            View v = getActivity().getLayoutInflater().inflate(R.layout.dialog__extra_message, null, false);
            ((TextView) v.findViewById(R.id.message)).setText(R.string.bank_cards__delete_query);
            ((ImageView) v.findViewById(ru.tinkoff.acquiring.sdk.R.id.icon)).setImageResource(R.drawable.question);
            builder.setView(v);
            builder.setCancelable(true);

            builder.setPositiveButton(R.string.common_text_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Only the "yes" button removes the card. An error there is logged, and
                        // the dialog is still dismissed.
                        interactor.removeCard(card.getCardId());
                    } catch (Exception e) {
                        LogUtils.logError(e);
                    }
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(R.string.common_text_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } catch (Throwable e) {
            ErrorReporter.report(getActivity(), e);
        }
    }

    /**
     * Lays out cards.length + 1 rows: cards in array order, followed by one add row. Position 0
     * always uses the cash layout, which relies on the first array element being the cash
     * placeholder.
     */
    class CardAdapter extends com.daimajia.swipe.adapters.BaseSwipeAdapter {
        final int TYPE_CASH = 0;    
        final int TYPE_CARD = 1;    
        final int TYPE_ADD = 2;
        final int TYPE_EXTRA = 3;
        
        /**
         * Keeps the most recently inflated add-row view; its click listener calls onCancel on the
         * listener.
         */
        View addItemView;
        
        private class CardViewHolder implements View.OnClickListener {
            private Card card;
            private TextView title;
            private View deleteButton;
            private ImageView checkIcon;

            CardViewHolder(View v) {
                title = (TextView) v.findViewById(ru.tinkoff.acquiring.sdk.R.id.text);
                checkIcon = (ImageView) v.findViewById(R.id.icon_check);
                deleteButton = v.findViewById(R.id.delete);
                v.setOnClickListener(this);
                if (deleteButton!=null) {
                    deleteButton.setOnClickListener(this);
                }
            }

            /**
             * The check icon is set to INVISIBLE rather than GONE, so the row keeps its layout
             * width either way.
             */
            private void bind(Card item) {
                card = item;
                if (isSelected(item)) {
                    setViewVisibility(checkIcon, View.VISIBLE);
                } else {
                    setViewVisibility(checkIcon, View.INVISIBLE);
                }
                title.setText(item.getPan());
            }

            @Override 
            public void onClick(View v) {
                try {
                    // A single listener serves both the row and its delete button; the clicked
                    // view decides between removing and selecting the card.
                    if (v == deleteButton) {
                           listener.onCardRemoved(card);
                    } else {
                       listener.onCardSelected(card);
                    }
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }
            }
        }

        Context context;
        LayoutInflater inflater;
        private CardListener listener;
        Card[] cards;

        public CardAdapter(Context context, Card[] cards, CardListener listener) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.cards = cards;
            this.listener = listener;
        }

        @Override
        public int getCount() {
            // The extra slot is the add row. With cards = [cash, A, B], the count is 4 and
            // position 3 is the add row.
            return 0 + cards.length + 1;
        }

        @Override
        public Object getItem(int position) {
            // The add row has no Card, so it returns null and its ID is -1.
            return position==cards.length?null:cards[position];
        }

        @Override
        public long getItemId(int position) {
            return position==cards.length?-1L:position;
        }
        
        @Override
        public int getItemViewType(int position) {
            // With 3 cards: position 0 is TYPE_CASH, positions 1–2 are TYPE_CARD and position 3 is
            // TYPE_ADD. TYPE_EXTRA is never returned, which matches the count of 3 view types.
            return position==0?TYPE_CASH:( position==cards.length?TYPE_ADD:TYPE_CARD);
        }

        @Override
        public int getViewTypeCount() {
            return 3;    
        }

        @Override
        public View generateView(int position, ViewGroup parent) {
            final int type = getItemViewType(position);
            int resourceId;
            switch (type) {
                case TYPE_CASH:
                    resourceId = R.layout.bank_card_cash_item_new;
                    break;
                case TYPE_ADD:
                    resourceId = R.layout.bank_card_add_item;
                    break;
                default:
                    resourceId = R.layout.bank_card_item_new;
                    break;
            }
            View v = inflater.inflate(resourceId, parent, false);
            // Only card rows get a CardViewHolder tag. fillValues skips the add row because it has
            // no tag to bind.
            if (type!=TYPE_ADD) {
                v.setTag(new CardViewHolder(v));
            } else {
                addItemView = v;
                addItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            listener.onCancel();
                        } catch (Exception e) {
                            LogUtils.logError(e);
                        }
                    }
                });
            }
            return v;
        }

        @Override
        public void fillValues(int position, View v) {
            if (getItemViewType(position)!=TYPE_ADD) {
                ((CardViewHolder)v.getTag()).bind((Card)getItem(position));
            }
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipeItem;
        }

        @Override
        public void openItem(int position) {
            
            // A swipe on the cash row is not kept open. After 200 ms all swiped items are closed
            // and the list is redrawn. If handler is null, nothing happens.
            if (position==0) {
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                closeAllItems();
                                notifyDataSetChanged();
                            } catch (Exception e) {
                                LogUtils.logError(e);
                            }
                        }
                    }, 200);
                }
            } else {
                super.openItem(position);
            }
        }

        /**
         * A card whose ID matches the profile's default is checked. If the default is found
         * elsewhere in the list, this card is not checked. Otherwise only cards[0] is checked.
         * Example: the default ID is absent and the list is [cash, A], so cash is checked and A is
         * not.
         */
        boolean isSelected(Card card) {
            String defaultCardId = ClientProfile.getInstance().getDefcardId();
            if (card.getCardId().equalsIgnoreCase(defaultCardId)) {
                return true;
            }
            // если defCard есть в списке, выбрана другая карта
            for (Card item : cards) {
                if (item.getCardId().equalsIgnoreCase(defaultCardId)) {
                    return false;
                }
            }
            // выбрать первую или ничего
            if (cards.length>0 && card.getCardId().equalsIgnoreCase(cards[0].getCardId())) {
                    return true;
            }
            return false;
        }
    }

    @Override
    protected void navigateToMain() {
        navigateBack();
    }

    @Override
    public String getFragmentClassName() {
        return "Мои банковские карты";
    }

    /**
     * The empty card ID marks this row as cash: onCardRemoved skips it, and it only matches a
     * default card ID that is also empty.
     */
    public Card createCashCard() {
        Card card = new Card();
        card.setCardId("");
        card.setPan(getString(R.string.bank_cards__cash));
        return card;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1, the pay form started by addCard, is routed to this fragment's
        // payment callbacks.
        if (requestCode==1) {
            PayFormActivity.dispatchResult(resultCode, data, CardStoreFragment.this);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCancelled() {
        // The pay form was closed without paying, so the busy state is ended and the user is told
        // linking was cancelled.
        ScreenController.getInstance().exit();
        ScreenController.getInstance().showMessage(getString(R.string.bank_cards__link_card_canceled));
    }

    @Override
    public void onError(Exception e) {
        // An API error code of "1051" wrapped as the cause gets the specific text from
        // bank_cards__card_error__no_money. Every other error is logged and shown with its own
        // message.
        if (e.getCause() instanceof AcquiringApiException) {
            AcquiringApiException apiException = (AcquiringApiException) e.getCause();
            if (apiException.getResponse()!=null && apiException.getResponse().getErrorCode()!=null) {
                if (apiException.getResponse().getErrorCode().equalsIgnoreCase("1051")) {
                    ScreenController.getInstance().exit();
                    ScreenController.getInstance().showMessage(getString(R.string.bank_cards__link_card_error__prefix)+getString(R.string.bank_cards__card_error__no_money));
                    return;
                }
            }
        }
        ScreenController.getInstance().exit();
        LogUtils.logError(e);
        ScreenController.getInstance().showMessage(getString(R.string.bank_cards__link_card_error__prefix)+e.getMessage());
    }

    @Override
    public void onSuccess(final long paymentId) {

        // The success callback does no network work itself; checkPayment is queued on the task
        // scheduler.
        TaskScheduler.getInstance().schedule(new BasePausableTask() {
            @Override
            protected void doWork() {
                checkPayment(paymentId);
            }
        }, true, true);
    }

    private void checkPayment(final long paymentId) {
        AcquiringSdk sdk = new AcquiringSdk(TinkoffSettings.token, TinkoffSettings.terminalKey, TinkoffSettings.password);
        Card[] cards;
        try {
            cards = sdk.getCardList(ClientProfile.getInstance().getUid());
            // The right side equals this.cards.length, which includes the cash row (or 1 when
            // this.cards is null). Example: this.cards = [cash, A] expects 2 server cards, meaning
            // one card beyond A.
            if ((cards==null?0:cards.length)==((this.cards==null?0:this.cards.length-1)+1)) {
                Card card = null;
                // With a single server card, that card is taken as the new one without comparing
                // IDs.
                if (cards.length==1) {
                    card = cards[0];
                } else {
                    // The new card is the first server card whose ID is not in this.cards.
                    for (Card c : cards) {
                        boolean notfound = true;
                        for (Card c1 : this.cards) {
                            if (c.getCardId().equalsIgnoreCase(c1.getCardId())) {
                                notfound = false;
                                break;
                            }
                        }
                        if (notfound) {
                            card = c;
                            break;
                        }
                    }
                }
                // для тестовых карт платёж привязки не отменяется
                if (card!=null && card.getPan().startsWith("4300") && card.getPan().endsWith("0777")) {
                    loadCards();
                    return;
                }
                if (card!=null && card.getPan().startsWith("4000") && card.getPan().endsWith("0333")) {
                    loadCards();
                    return;
                }
            }
            // Cancelling the linking payment is reached unless one of the two PAN checks above
            // returned early. A status other than CANCELLED is shown to the user.
            TinkoffPaymentClient client = new TinkoffPaymentClient();
            CancelRequest request = new CancelRequest();
            request.setPaymentId(paymentId);
            PaymentStatus status = client.cancelPayment(TinkoffSettings.token, paymentId, TinkoffSettings.terminalKey).getStatus();
            if (status != PaymentStatus.CANCELLED) {
                ScreenController.getInstance().exit();
                ScreenController.getInstance().showMessage(getString(R.string.bank_cards__link_card_error_on_cancel_pay__prefix_for_pay_cancel)+status);
            }
        } catch (AcquiringSdkException e) {
            LogUtils.logError(e);
            ScreenController.getInstance().exit();
            ScreenController.getInstance().showMessage(getString(R.string.bank_cards__link_card_error_on_cancel_pay__prefix_for_pay_cancel)+e.getMessage());
        } catch (Exception e) {
            LogUtils.logError(e);
            ScreenController.getInstance().exit();
            ScreenController.getInstance().showMessage(getString(R.string.bank_cards__link_card_error_on_cancel_pay__prefix_for_pay_cancel)+e.getMessage());
        }
        // Reached after the cancel attempt, on success and on failure, so the list is reloaded in
        // every case.
        loadCards();
    }

}
