package com.ixrovik.presencepro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list view of the rule groups and scenarios screens.
 */
public class PPMyListView extends ListView {

    public PPMyListView(Context context) {
        super(context);
    }

    public PPMyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
