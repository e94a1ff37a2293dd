// Stand-in for the Tinkoff acquiring SDK (payment service), which no registry reachable here serves: ru.tinkoff.acquiring.sdk.PayFormActivity.
// The card form ends unpaid: "Pay" answers with an error result (payment declined), "Cancel"/back with RESULT_CANCELED.
package ru.tinkoff.acquiring.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The card payment form. Started for a result with the extras order_id, amount (Money), title,
 * description, reccurent_payment, customer_key (and the terminal's keys). Its result goes to an
 * OnPaymentListener through dispatchResult.
 */
public class PayFormActivity extends Activity {

    public static final int RESULT_ERROR = 500;
    public static final String EXTRA_PAYMENT_ID = "payment_id";
    public static final String EXTRA_ERROR = "error";

    private EditText cardNumber;
    private EditText expiry;
    private EditText cvc;

    /** Calls the listener for a result of this form: onSuccess, onError or onCancelled. */
    public static void dispatchResult(int resultCode, Intent data, OnPaymentListener listener) {
        if (resultCode == RESULT_OK) {
            listener.onSuccess(data == null ? -1L : data.getLongExtra(EXTRA_PAYMENT_ID, -1L));
        } else if (resultCode == RESULT_ERROR) {
            Object error = data == null ? null : data.getSerializableExtra(EXTRA_ERROR);
            listener.onError(error instanceof Exception ? (Exception) error : new AcquiringSdkException("payment failed"));
        } else {
            listener.onCancelled();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        Money amount = (Money) intent.getSerializableExtra("amount");

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding, padding, padding);

        addText(form, intent.getStringExtra("title"));
        addText(form, intent.getStringExtra("description"));
        if (amount != null)
            addText(form, amount + " \u20bd");

        cardNumber = addField(form, "Номер карты", InputType.TYPE_CLASS_NUMBER);
        expiry = addField(form, "ММ/ГГ", InputType.TYPE_CLASS_DATETIME);
        cvc = addField(form, "CVC", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        Button pay = new Button(this);
        pay.setText("Оплатить");
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
        form.addView(pay);

        Button cancel = new Button(this);
        cancel.setText("Отмена");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        form.addView(cancel);

        setContentView(form);
    }

    private void addText(LinearLayout form, String text) {
        if (text == null || text.isEmpty())
            return;
        TextView view = new TextView(this);
        view.setText(text);
        form.addView(view);
    }

    private EditText addField(LinearLayout form, String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        form.addView(field);
        return field;
    }

    /** A card number: 13 to 19 digits passing the Luhn check. */
    static boolean isValidCardNumber(String number) {
        if (number.length() < 13 || number.length() > 19)
            return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(number.length() - 1 - i);
            if (c < '0' || c > '9')
                return false;
            int digit = c - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9)
                    digit -= 9;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private void pay() {
        String number = cardNumber.getText().toString().replaceAll("[\\s-]", "");
        if (!isValidCardNumber(number)) {
            cardNumber.setError("Неверный номер карты");
            return;
        }
        if (!expiry.getText().toString().matches("(0[1-9]|1[0-2])/?\\d{2}")) {
            expiry.setError("ММ/ГГ");
            return;
        }
        if (!cvc.getText().toString().matches("\\d{3}")) {
            cvc.setError("CVC");
            return;
        }

        Intent intent = getIntent();
        Intent result = new Intent();
        try {
            // The real SDK form sends the card data to the bank's acquiring API. This stub passes
            // only the number to the in-memory StandInBank and reads no bank answer. The expiry
            // and CVC are checked above, but they go no further than this activity.
            long paymentId = StandInBank.payWithForm((Money) intent.getSerializableExtra("amount"),
                    intent.getStringExtra("order_id"), intent.getStringExtra("customer_key"), number,
                    intent.getBooleanExtra("reccurent_payment", false));
            result.putExtra(EXTRA_PAYMENT_ID, paymentId);
            setResult(RESULT_OK, result);
        } catch (AcquiringSdkException e) {
            result.putExtra(EXTRA_ERROR, e);
            setResult(RESULT_ERROR, result);
        }
        finish();
    }
}
