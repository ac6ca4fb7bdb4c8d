/*
 * Holds a Context fixed at construction and a TextView that can be set or replaced later; the
 * shown code only stores them.
 */
package com.zalletia.belnenex.tvremote;

import android.content.Context;
import android.widget.TextView;

public final class TextViewBinder {
    private final Context context;
    private TextView textView;

    public TextViewBinder(Context context) {
        this.context = context;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }
}
