package ru.calbeto.maximaclient.payments.tinkoff.ui;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import ru.calbeto.maximaclient.app.ClientProfile;
import ru.calbeto.maximaclient.payments.tinkoff.TinkoffSettings;
import ru.tinkoff.acquiring.sdk.Money;
import ru.tinkoff.acquiring.sdk.OnPaymentListener;
import ru.tinkoff.acquiring.sdk.PayFormActivity;

/**
 * An activity that can take a card payment: startPayment opens the acquiring SDK's payment form,
 * and its result comes back to this activity as an OnPaymentListener call (onSuccess, onCancelled
 * or onError), which subclasses implement.
 */
public abstract class PayableActivity extends AppCompatActivity implements OnPaymentListener {

    private static final int REQUEST_CODE_PAYMENT = 0x7a1;

    /**
     * The terminal credentials are passed in the same extras as CardStoreFragment uses to link a
     * card; the payment is made for the current client (customer key = uid) with the given card.
     */
    protected void startPayment(Money amount, String description, String title, String orderId, String cardId) {
        Intent intent = new Intent(this, PayFormActivity.class);
        intent.putExtra("order_id", orderId);
        intent.putExtra("amount", amount);
        intent.putExtra("title", title);
        intent.putExtra("description", description);
        intent.putExtra("card_id", cardId);
        intent.putExtra("keyboard", false);
        intent.putExtra("reccurent_payment", false);

        intent.putExtra("terminal_key", TinkoffSettings.token);
        intent.putExtra("password", TinkoffSettings.terminalKey);
        intent.putExtra("public_key", TinkoffSettings.password);
        intent.putExtra("customer_key", ClientProfile.getInstance().getUid());

        startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PAYMENT)
            PayFormActivity.dispatchResult(resultCode, data, this);
        else
            super.onActivityResult(requestCode, resultCode, data);
    }
}
