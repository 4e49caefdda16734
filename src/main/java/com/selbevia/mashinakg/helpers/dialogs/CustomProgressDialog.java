/*
 * A ProgressDialog that replaces its content with a custom layout and keeps the message in a
 * field, so setMessage works both before and after the dialog is created.
 */
package com.selbevia.mashinakg.helpers.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selbevia.mashinakg.R;

/**
 * Progress dialog that shows R.layout.custom_progress_dialog: a spinner and, once setMessage has
 * been called, the message under it.
 */
public class CustomProgressDialog extends ProgressDialog {
    private CharSequence message;
    private TextView messageView;

    public CustomProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_progress_dialog);
        messageView = findViewById(R.id.text);
        // Applies a message stored before onCreate, when messageView did not exist yet.
        setMessage(message);
    }

    @Override
    public void setMessage(CharSequence message) {
        this.message = message;
        // Before onCreate the text is only stored. Afterwards a null message hides the view and
        // any other message shows it.
        if (messageView != null) {
            messageView.setText(message);
            messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
        }
    }
}
