// Stand-in for the customer-service chat SDK (Qiyu/Unicorn, an outside service no registry serves here):
// the chat window. It shows the session title, where it was opened from, the session id and the help desk's
// messages; while it is in front (Unicorn.setChatWindow) the messages count as read.
package com.qiyukf.unicorn.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;

public class ServiceMessageActivity extends Activity {
    public static final String EXTRA_TITLE = "com.qiyukf.unicorn.EXTRA_TITLE";
    public static final String EXTRA_SOURCE = "com.qiyukf.unicorn.EXTRA_SOURCE";
    public static final String EXTRA_SESSION_ID = "com.qiyukf.unicorn.EXTRA_SESSION_ID";
    private LinearLayout messages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        ConsultSource source = (ConsultSource) getIntent().getSerializableExtra(EXTRA_SOURCE);
        setTitle(title == null ? "" : title);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        addLine(layout, title);
        if (source != null) {
            addLine(layout, source.uri);
            addLine(layout, source.custom);
        }
        addLine(layout, getIntent().getStringExtra(EXTRA_SESSION_ID));
        messages = new LinearLayout(this);
        messages.setOrientation(LinearLayout.VERTICAL);
        layout.addView(messages);
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Unicorn.setChatWindow(this);
        showMessages();
    }

    @Override
    protected void onPause() {
        Unicorn.setChatWindow(null);
        super.onPause();
    }

    /** Shows the help desk's messages as they are now. */
    public void showMessages() {
        messages.removeAllViews();
        for (String text : Unicorn.serviceMessages()) {
            addLine(messages, text);
        }
    }

    private void addLine(LinearLayout layout, String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        TextView view = new TextView(this);
        view.setText(text);
        layout.addView(view);
    }
}
