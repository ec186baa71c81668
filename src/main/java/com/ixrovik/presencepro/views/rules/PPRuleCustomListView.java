/*
 * A list view that sizes its own height to fit every row, resetting it at draw time whenever the
 * item count changes.
 */
package com.ixrovik.presencepro.views.rules;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class PPRuleCustomListView extends ListView 
{
	private ViewGroup.LayoutParams layoutParams;
	private int lastCount = 0;
	public PPRuleCustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}
	
	@Override
	  protected void onDraw(Canvas canvas) 
	{
	
	    if (getCount() != lastCount)
	    {
	    	lastCount = getCount();
	    	layoutParams = getLayoutParams();
	    	// With 60 px rows and 3 items this gives (60+1)*3+50 = 233; with no items it gives 50.
	    	layoutParams.height = (lastCount>0?getChildAt(0).getHeight()+1:0) * getCount()+50;
	      
	    	setLayoutParams(layoutParams);
	    }
	
	    super.onDraw(canvas);
	
	  }
}
