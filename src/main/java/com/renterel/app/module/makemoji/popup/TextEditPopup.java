/*
 * Builds the text entry popup: an EditText prefilled with the initial text and a done button that
 * passes the edited text to the listener. Cancel, or a tap on the mask, asks the listener to
 * dismiss. The caller sets the text and the listener before createView.
 */
package com.renterel.app.module.makemoji.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.renterel.app.R;
import com.renterel.app.view.common.popup.ViewFactory;

public class TextEditPopup implements ViewFactory {
    private Context context;
    private TextEditListener listener;
    /**
     * Starts empty. setInitialText must not pass null, because createView calls text.length().
     */
    private String text = "";

    public void setListener(TextEditListener listener) {
        this.listener = listener;
    }

    public void setInitialText(String text) {
        this.text = text;
    }

    @Override
    public View createView(Context context) {
        this.context = context;

        View view = LayoutInflater.from(context).inflate(R.layout.popup_make_moji_text_edit, null);

        View btnDone = view.findViewById(R.id.btn_done);
        View btnCancel = view.findViewById(R.id.btn_cancel);
        final EditText editText = (EditText) view.findViewById(R.id.et_input);
        editText.setText(text);
        // The cursor goes after the last character, so typing appends; for example "hi" gives
        // selection 2.
        editText.setSelection(text.length());
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is read at tap time, so it carries every edit made since the view was
                // created.
                listener.onDone(editText.getText().toString());
            }
        });
        // Tapping outside the panel behaves the same as cancel.
        view.findViewById(R.id.v_mask).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDismiss();
            }
        });

        return view;
    }

    public interface TextEditListener {
        void onDone(String text);
        void onDismiss();
    }
}
