/*
 * Dialog that asks for a single text value. The constructor takes the title, prompt, initial text
 * and listener, and the setters set the input type and password masking before the view is built.
 * OK hides the keyboard, dismisses the dialog and then passes the field's text to the listener;
 * Cancel hides the keyboard and dismisses without calling it. Once the view exists, the field gets
 * focus, the keyboard is forced open and the cursor moves to the end of any initial text.
 */
package ru.calbeto.maximaclient.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.util.StringUtils;

public class InputValueDialog extends android.support.v4.app.DialogFragment
{

    InputMethodManager inputMethodManager;

    private boolean secret;
    /**
     * Plain text by default; it is applied only in onCreateView, so setInputType must be called
     * before the view is built.
     */
    int inputType = InputType.TYPE_CLASS_TEXT;

    String prompt = "";
    String title = "";

    String initialValue = "";
    EditText inputField;

    public InputValueDialog()
    {
    }

    /**
     * The values live only in fields; an instance made through the empty constructor has a blank
     * title, prompt and initial text and no listener.
     */
    public InputValueDialog(String title, String prompt, String initialValue, OnValueEnteredListener callback)
    {
        this.initialValue = initialValue;
        this.callback = callback;
        this.title = title;
        this.prompt = prompt;
    }

    public void setInputType(int type)
    {
        this.inputType = type;
    }

    public void setPassword(boolean secret)
    {
        // Masking is applied in onCreateView through PasswordTransformationMethod.
        this.secret = secret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, final android.view.ViewGroup container, final android.os.Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.fragment_input_value, container, false);

        Dialog dialog = getDialog();
        // getDialog is null when the fragment is not shown as a dialog, and the title is then
        // skipped.
        if (dialog != null)
        {
            dialog.setTitle(title);
        }

        // A blank prompt hides its text view entirely.
        if (StringUtils.isBlank(prompt))
        {
            view.findViewById(R.id.prompt).setVisibility(View.GONE);
        } else
        {
            TextView promptText = (TextView) view.findViewById(R.id.prompt);
            promptText.setText(prompt);
        }

        inputField = (EditText) view.findViewById(R.id.etCountryCode);
        inputField.setText(initialValue);
        inputField.setInputType(inputType);
        if (secret)
        {
            inputField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        //кнопка OK: закрываем окно и передаём введённое значение
        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (InputValueDialog.this.inputMethodManager != null)
                {
                    InputValueDialog.this.inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS,
                            0);
                }

                // The field is read after dismiss, and the listener receives whatever text it
                // holds at that point.
                dismiss();
                if (callback != null)
                {
                    callback.onValueEntered(inputField.getText().toString());
                }
            }
        });
        //кнопка Cancel
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //закрываем окно
                if (InputValueDialog.this.inputMethodManager != null)
                {
                    InputValueDialog.this.inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS, 0);
                }
                dismiss();
            }

        });
        //возвращаем View, чтобы он был показан
        return view;
    }

    /**
     * May be null; OK checks for it before calling.
     */
    OnValueEnteredListener callback;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (inputField != null)
        {
            inputField.focusSearch(View.FOCUS_DOWN);
            inputField.requestFocus();

            if (inputMethodManager != null)
            {
                // Forces the keyboard open; both buttons toggle it closed again before dismissing.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }

            String text = inputField.getText().toString();
            if (!StringUtils.isBlank(text))
            {
                // Puts the cursor after the initial text so typing appends to it.
                inputField.setSelection(text.length(), text.length());
            }
        }
    }

    public static interface OnValueEnteredListener
    {
        void onValueEntered(String value);
    }

}
