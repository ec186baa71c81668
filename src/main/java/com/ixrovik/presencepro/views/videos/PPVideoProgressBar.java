/*
 * Progress bar that paints its value as text, "N% " followed by a string resource, at a fixed dp
 * offset over itself, and recolours by value band. setProgress stores the value and picks the
 * drawable and text colour: green below 70, yellow from 70 to 89, red from 90. The text is white
 * below 10 and from 90, and black in between. onDraw then draws the text with the stored colour.
 */
package com.ixrovik.presencepro.views.videos;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.ixrovik.innogy.R;

public class PPVideoProgressBar extends ProgressBar {
	private Context context = null;
	private Paint paint;
	/**
	 * Text position in dp, converted in onDraw; on a density of 2.0 the text is drawn at 80 by 28
	 * pixels.
	 */
	private float textX = 40;
	private float textY = 14;
	private int progress = 0;
	private int textColor = Color.BLACK;
	
	public PPVideoProgressBar(Context context) 
	{
		super(context);
		this.context = context;
		paint = new Paint();
	}
	
	public PPVideoProgressBar(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.context = context;
		paint = new Paint();
	}
	
	public PPVideoProgressBar(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		this.context = context;
		paint = new Paint();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		paint.setColor(textColor);
		// Text size is 14 dp, so 28 pixels at a density of 2.0.
		paint.setTextSize(dpToPx(14));
		canvas.drawText(progress+"% "+context.getString(R.string.progress_used), dpToPx(textX), dpToPx(textY), paint);
	}
	
	@Override
	public synchronized void setProgress(int progress) 
	{
		this.progress = progress;
		// For example, 5 gets green with white text, 75 falls through to yellow with black text,
		// and 95 reaches the red branch with white text.
		if(progress < 10)
		{
			setProgressDrawable(getResources().getDrawable(R.drawable.video_progressbar_green));
			setProgressTextColor(Color.WHITE);
		}
		else if(progress < 70)
		{
			setProgressDrawable(getResources().getDrawable(R.drawable.video_progressbar_green));
			setProgressTextColor(Color.BLACK);
		}
		else if(progress >= 70 && progress < 90)
		{
			setProgressDrawable(getResources().getDrawable(R.drawable.video_progressbar_yellow));
			setProgressTextColor(Color.BLACK);
		}
		else
		{
			setProgressDrawable(getResources().getDrawable(R.drawable.video_progressbar_red));
			setProgressTextColor(Color.WHITE);
		}
		// Value and colour are stored first so the next onDraw uses them.
		super.setProgress(progress);
	}
	
	private void setProgressTextColor(int color)
	{
		textColor = color;
	}
	
	private float dpToPx(float dp)
    {
        Resources r = context.getResources();
        return r.getDisplayMetrics().density * dp;

    }
}
