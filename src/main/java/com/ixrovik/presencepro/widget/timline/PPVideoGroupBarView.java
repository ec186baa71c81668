/*
 * Draws one video group as a fixed-size 12 by 60 dp white cell with a single vertical bar whose
 * color and height come from the attached VideoGroupModel. A single tap on a group that has files
 * reports the bar's horizontal center in window coordinates, together with the group's
 * representativeSid, to the TimeLineCallback. The model must be set before the view is drawn, and
 * the callback before a tap on a group with files.
 */
package com.ixrovik.presencepro.widget.timline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * 视频时间条Item
 */
public class PPVideoGroupBarView extends View {

    /**
     * Bar x position in dp; 6 is half of the 12 dp width, so the bar sits in the middle of the
     * cell.
     */
    private static int barX = 6;
    /**
     * Stroke width in dp, converted to pixels once in initView.
     */
    private static int strokeWidth = 8;

    private Context context = null;
    private Paint paint = null;

    private GestureDetector gestureDetector;
    private VideoGroupModel videoGroupModel;
    private TimeLineCallback videoBarClickListener;

    private int position = 0;
    private int parentPosition = 0;

    public PPVideoGroupBarView(Context context) {
        super(context);
        initView(context);
    }

    public PPVideoGroupBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PPVideoGroupBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context){
        this.context = context;
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        paint = new Paint();
        paint.setTextSize(12);
        paint.setStrokeWidth(dpToPx(strokeWidth));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);

        // A model must be set before drawing. Its color value is used directly.
        paint.setColor(videoGroupModel.color);
        // The bar grows up from the 60 dp baseline by height percent of 60 dp; with height 50 the
        // top is at 60 - 50 * 60 / 100 = 30 dp.
        canvas.drawLine(dpToPx(barX), dpToPx(60),
                dpToPx(barX), dpToPx(60 - videoGroupModel.height * 60 / 100), paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size ignores the parent's specs, so every cell is 12 dp wide, the same slot width
        // the timeline uses to turn scroll pixels into slots.
        setMeasuredDimension((int) dpToPx(12), (int) dpToPx(60));
    }

    /**
     * DP 转换
     * @param  dp
     * @return 转换结果
     */
    private float dpToPx(float dp) {
        // Uses the context saved in initView; at density 2.0, 12 dp becomes 24 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp (MotionEvent e1) {
            boolean isClicked = false;
            // A null or empty file list sends no callback and returns false.
            if(videoGroupModel.getFiles() != null && videoGroupModel.getFiles().size() > 0){
                int[] point = new int[2];
                getLocationInWindow(point);
                // point[0] is the left edge in the window, so adding half of 12 dp gives the bar
                // center; a left edge of 100 px at density 2.0 reports 112.
                videoBarClickListener.onSlotSelected(
                        point[0] + (int)(dpToPx(12)/2),
                        videoGroupModel.representativeSid);
                isClicked = true;
            }
            return isClicked;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returning true keeps the rest of the touch sequence coming to this view, which the
        // detector needs to see the up event.
        return true;
    }

    public void setVideoGroupModel(VideoGroupModel videoGroupModel) {
        this.videoGroupModel = videoGroupModel;
    }

    public VideoGroupModel getVideoGroupModel() {
        return videoGroupModel;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition(){
        return position;
    }

    public void setParentPosition(int position){
        this.parentPosition = position;
    }

    public int getParentPosition(){
        return parentPosition;
    }

    public void setVideoBarClickListener(TimeLineCallback videoBarClickListener) {
        this.videoBarClickListener = videoBarClickListener;
    }
}
