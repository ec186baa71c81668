/*
 * A text view that loads the font asset named by fontName in each constructor and draws its
 * content rotated 180 degrees about its centre, so it appears upside down.
 */
package com.ixrovik.presencepro.views.rules;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class PPRuleCustomTextView extends TextView 
{
	String fontName="MarkerFeltThin.ttf";
	
	public PPRuleCustomTextView(Context context) 
	{
		super(context);
		
		Typeface m_Typeface = Typeface.createFromAsset(context.getAssets(),fontName);
		setTypeface(m_Typeface);
	}

	public PPRuleCustomTextView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		Typeface m_Typeface = Typeface.createFromAsset(context.getAssets(),fontName);
		setTypeface(m_Typeface);
	}
	
	public PPRuleCustomTextView(Context context, AttributeSet attrs,int defStyle) 
	{
		super(context, attrs,defStyle);
		
		Typeface m_Typeface = Typeface.createFromAsset(context.getAssets(),fontName);
		setTypeface(m_Typeface);
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		int h = getWidth()/2;
        int v = getHeight()/2;
        // The canvas is rotated before super.onDraw, so all text drawing is turned; rotating about
        // the centre (h, v) keeps the text within the view's bounds.
        canvas.rotate(-180,h ,v );//rotate the canvas
        super.onDraw(canvas);
	}
	

}
