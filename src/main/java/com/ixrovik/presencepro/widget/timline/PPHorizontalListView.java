package com.ixrovik.presencepro.widget.timline;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 视频时间条滑动容器
 */
public class PPHorizontalListView extends AdapterView<ListAdapter> {

    /**
     * stateFlags is a bit set read by onLayout: bit 4 marks a pending selection and bit 8 marks a
     * frozen view.
     */
    public boolean needsInit = true;
    protected ListAdapter adapter;
    int stateFlags = 0;
    /**
     * Adapter index of the next view to add on the left (-1 when none is left).
     */
    private int leftViewIndex = -1;
    /**
     * Adapter index of the next view to add on the right.
     */
    private int rightViewIndex = 0;
    /**
     * X offset at which the first child is laid out.
     */
    private int displayOffset = 0;
    protected Scroller scroller;
    private GestureDetector gestureDetector;
    /**
     * Views scrolled off either edge are queued here and handed back to the adapter as
     * convertView. poll() yields null when the queue is empty, so the adapter must then create a
     * view.
     */
    private Queue<View> recycledViews = new LinkedList<View>();
    private OnItemSelectedListener onItemSelectedListener;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private OnScrollListener scrollListener;
    private boolean dataChanged = false;
    /**
     * The current scroll state of this view.
     */
    private int scrollState;
    /**
     * The largest X that can be scrolled to, based on the left and right
     * edges of the data set.
     */
    private int maxX = Integer.MAX_VALUE;
    /**
     * The smallest X that can be scrolled to, based on the left and right
     * edges of the data set.
     */
    private int minX = Integer.MIN_VALUE;
    /**
     * The X position that the view drawing will start when the view is
     * being drawn.
     */
    protected int currentX;
    /**
     * A snapshot of the X offset on the next turn / pass.
     */
    protected int nextX;
    /**
     * Whether the last touch event ended the gesture (up or cancel).
     */
    private boolean touchFinished;
    /**
     * The currently selected position.
     */
    private int selectedPosition;
    /**
     * The currently selected offset.
     */
    private int selectedOffset;
    /**
     * The first position in the {@link #adapter} that is currently being
     * shown by the View.
     */
    private int firstPosition = 0;
    /**
     * Whether the layout has been requested.
     */
    private boolean layoutRequested;
    /**
     * The view whose left edge is restored when the view is unfrozen.
     */
    private View freezeView;
    /**
     * The position in the {@link #adapter} restored as the first visible position when the view
     * is unfrozen.
     */
    private int frozenPosition = -1;
    private Handler handler = null;
    ScrollRunnable scrollAction = null;

    private Context context;

    public PPHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        reset();
        handler = new Handler();
    }
    /**
     * Returns the scroll state to the start of the data. It creates a new Scroller, so any running
     * scroll is dropped. It is synchronized with handleScroll and the data observer, which also
     * change scroll state.
     */
    private synchronized void reset() {
        leftViewIndex = -1;
        rightViewIndex = 0;
        displayOffset = 0;
        currentX = 0;
        nextX = 0;
        firstPosition = 0;
        selectedPosition = 0;
        selectedOffset = 0;
        maxX = Integer.MAX_VALUE;
        minX = Integer.MIN_VALUE;
        scroller = new Scroller(getContext());
        if (!isInEditMode()) {
            gestureDetector = new GestureDetector(getContext(), gestureListener);
        }
    }
    /**
     * Resets state to the selected position.
     */
    private synchronized void resetToSelection () {
        // The left index is one below and the right index one above the selection, because
        // fillFromPosition adds the selected item itself. Unlike reset(), this keeps the Scroller,
        // so a scroll started just after setSelection survives the rebuild.
        leftViewIndex = selectedPosition - 1;
        rightViewIndex = selectedPosition + 1;
        firstPosition = selectedPosition;
        displayOffset = 0;
        currentX = 0;
        nextX = 0;
        maxX = Integer.MAX_VALUE;
        minX = Integer.MIN_VALUE;
        if (!isInEditMode()) {
            gestureDetector = new GestureDetector(getContext(), gestureListener);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is always 80 dp whatever the parent asks for. Width takes the full size of the
        // spec.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) dpToPx(80));
    }
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }
    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }
    public void setOnItemLongClickListener (OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }
    public void setOnScrollListener (OnScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        // The line is drawn after the children so it sits on top. It marks the centre that
        // getCurrentPosition, scrollToCoordinate and scrollToTimeSlot measure against.
        super.dispatchDraw(canvas);
        Paint m_Paint = new Paint();
        m_Paint.setColor(Color.RED);
        m_Paint.setStrokeWidth(2);
        canvas.drawLine(canvas.getWidth() / 2,0,canvas.getWidth()/2,canvas.getHeight(),m_Paint);
    }
    /**
     * @return Current position
     */
    public int[] getCurrentPosition(){
        // Result is [item position, slot in that item, px from the first child's left edge to the
        // centre, unwrapped slot].
        int[] para = new int[4];
        int width = getWidth() / 2;
        int left = 0;
        if(getChildAt(0) != null)
            left = getChildAt(0).getLeft();
        int totalScrollpx = Math.abs(width)+Math.abs(left);
        // Slots are 12 dp wide, the width PPVideoGroupBarView measures itself to. For example,
        // centre 540 plus left -300 gives 840 px; at density 2 a slot is 24 px, so the anchor is
        // slot 35.
        int anchorPosition = totalScrollpx/(int)dpToPx(12);
        para[3] = anchorPosition;
        int position = getFirstVisiblePosition();
        // The wrap repeats until the slot fits in one item. With 24 slots per item, slot 35
        // becomes slot 11 of the next item, and slot 50 becomes slot 2 two items on.
        while(anchorPosition>=SlotFlags.getChildCount()){
            anchorPosition = anchorPosition - SlotFlags.getChildCount();
            position ++ ;
        }
        para[0] = position;
        para[1] = anchorPosition;
        para[2] = totalScrollpx;
        return para;
    }

    public void scrollToCoordinate(int mViewCordx){
        final int centerLocation = getWidth() / 2;
        // This is the shift that brings the given x under the centre line. For example, x 700 in a
        // 1080 px view gives 160.
        int diffpx = mViewCordx- centerLocation;
        // The start X is read now, not when the delayed runnable runs 100 ms later.
        final int x = currentX;
        Handler m_Handler = new Handler();
        final int finalDiffpx = diffpx;
        m_Handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scroller.startScroll(x,0,finalDiffpx,0,1000);
                requestLayout();
            }
        },100);
    }

    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }
    @Override
    public View getSelectedView() {
        // Returns null when the selected item is not among the current children.
        return getChildAt(selectedPosition - getFirstVisiblePosition());
    }
    /**
     * Sets the adapter.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // The observer is removed from the old adapter so that its later changes no longer trigger
        // layouts here.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        // The adapter must be non-null; the observer is registered on it unconditionally.
        this.adapter.registerDataSetObserver(dataObserver);
        // This makes the next onLayout rebuild the children from the new data.
        dataChanged = true;
        requestLayout();
    }


    /**
     * Clears the view
     */
    private synchronized void clearViews () {
        reset();
        removeAllViewsInLayout();
        requestLayout();
    }
    /**
     * @return
     *      the first visible position of this view
     */
    public int getFirstVisiblePosition () {
        return firstPosition;
    }
    /**
     * @return
     *      the last visible position of this view
     */
    public int getLastVisiblePosition () {
        // With no children this returns firstPosition - 1.
        return (firstPosition + getChildCount() - 1);
    }
    /**
     * Scroll directly to a specific timeslot.
     * @param index
     *      the position to select
     * @param timeslot
     *      the index of a specific timelsot
     */
    public void scrollToTimeSlot (int index, int timeslot) {
        // setSelection puts the item at the left padding on the next layout. The scroll then moves
        // the slot's middle, plus 2 px, under the centre line. For example, at density 2 with slot
        // 5 and a 1080 px view: 5*24 + 12 + 2 - 540 = -406.
        setSelection(index);
        final int x = selectedOffset;
        int width = getWidth() / 2;
        int singleWidth = (int) dpToPx(12);
        scroller.startScroll(x,
                0,
                ((timeslot * singleWidth) + (int)Math.ceil(singleWidth / 2) + 2) - Math.abs(width),
                0,
                1000);
        requestLayout();
    }
    /**
     * Sets the currently selected item.
     * @param position
     *      the position of item to select
     */
    @Override
    public void setSelection(int position) {
        setSelectionAt(position, 0);
    }
    /**
     * Sets the currently selected item at the given x offset.
     */
    public void setSelectionAt (int position, int x) {
        // A layout is requested only when the selection was accepted.
        int returned = setSelectionInternal(position, x);
        if (returned >= 0) {
            requestLayout();
        }
    }
    /**
     * Internal method for setting the currently selected item.
     */
    private int setSelectionInternal (int position, int x) {
        // Without an adapter, or when the position is out of range, this returns -1 and leaves the
        // selection unchanged.
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return -1;
        }
        // Outside touch mode, the position moves to the first enabled item at or after it, or to
        // -1 if there is none.
        if (!isInTouchMode()) {
            position = findEnabledPosition(position, true);
        }
        if (position >= 0) {
            // 4: pending selection flag
            stateFlags |= 4;
            selectedPosition = position;
            // The padding is included so that x counts from the content edge.
            selectedOffset = getPaddingLeft() + x;
        }
        return position;
    }
    /**
     * @return True if there is a pending selection.
     */
    public boolean isPendingSelection () {
        return TimelineUtils.hasFlag(stateFlags, 4);
    }
    /**
     * @return Whether the view is frozen.
     */
    public boolean isFrozen () {
        return TimelineUtils.hasFlag(stateFlags, 8);
    }
    /**
     * Marks that a layout was requested, then requests it.
     */
    @Override
    public void requestLayout () {
        // The flag lets onLayout restore a frozen position only after a layout this view asked
        // for.
        layoutRequested = true;
        super.requestLayout();
    }
    /**
     * Finds a position enabled for selection.
     * @param position
     *      the first location to consider
     * @param lookDown
     *      whether to look down
     * @return
     *      the chosen position
     */
    private int findEnabledPosition (int position, boolean lookDown) {
        // In touch mode this always returns -1. It also returns -1 when no enabled item exists in
        // the search direction.
        ListAdapter adapter = this.adapter;
        if (adapter == null || isInTouchMode()) {
            return -1;
        }
        int lastIndex = adapter.getCount();
        if (adapter.areAllItemsEnabled() == false) {
            if (lookDown) {
                position = Math.max(0, position);
                while (position < lastIndex && !adapter.isEnabled(position)) {
                    position++;
                }
            } else {
                position = Math.min(position, lastIndex - 1);
                while (position >= 0 && !adapter.isEnabled(position)) {
                    position--;
                }
            }
            if (position < 0 || position >= lastIndex) {
                return -1;
            }
            return position;
        } else {
            if (position < 0 || position >= lastIndex) {
                return -1;
            }
            return position;
        }
    }
    /**
     * Adds and measures a child view.
     * @param child
     *      the child to add and measure
     * @param viewPos
     *      the index to add the child at
     */
    private void addAndMeasureChild (final View child, int viewPos) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            // Children without params default to their own width and the list's full height.
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, viewPos, params, true);

        int itemHeight = 0;
        // The child height is exact, derived from the list's measured height less the vertical
        // padding.
        itemHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(itemHeight, getPaddingTop() + getPaddingBottom(), params.height);
        int childWidthSpec;
        if (params.width == ViewGroup.LayoutParams.MATCH_PARENT) {
            childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        } else if (params.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // WRAP_CONTENT width is measured unbounded, so the child picks its own width.
            childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        } else {
            childWidthSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }
    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (adapter == null) {
            return;
        }
        // The frozen flag lasts for one layout only. The restore runs only if a layout was
        // requested, and a null freeze view restores offset 0.
        if (isFrozen()) {
            stateFlags &= ~8;
            if (layoutRequested) {
                firstPosition = frozenPosition;
                TimelineUtils.log("Freeze pos = " + frozenPosition);
                TimelineUtils.log("Freeze left = " + (freezeView == null ? 0 : freezeView.getLeft()));
                setSelectionInternal(frozenPosition, freezeView == null ? 0 : freezeView.getLeft());
            }
        }
        if (layoutRequested) {
            layoutRequested = false;
        }
        // With a pending selection, the rebuild starts from the selected item. Otherwise all
        // children are dropped and the old currentX is carried into nextX, so the refill keeps the
        // previous scroll offset.
        if (dataChanged) {
            if (isPendingSelection()) {
                resetToSelection();
            } else {
                int oldCurrentX = currentX;
                reset();
                removeAllViewsInLayout();
                nextX = oldCurrentX;
            }
            dataChanged = false;
        }
        // While an animation runs, its current X becomes the target for this pass.
        if (scroller.computeScrollOffset()) {
            nextX = scroller.getCurrX();
        }
        // The target is clamped into the data bounds, and the animation is stopped at an edge.
        if (nextX <= minX) {
            nextX = minX;
            scroller.forceFinished(true);
        }
        if (nextX >= maxX) {
            nextX = maxX;
            scroller.forceFinished(true);
        }
        // The pending selection is rebuilt from scratch. A running scroll's final X is then
        // clamped to the bounds that were just recomputed, and the flag is cleared so the rebuild
        // happens once.
        if (TimelineUtils.hasFlag(stateFlags, 4)) {
            removeAllViewsInLayout();
            resetToSelection();
            fillFromPosition(selectedPosition, selectedOffset);
            positionChildren(selectedOffset);
            if (scroller.computeScrollOffset()) {
                final int finalX = scroller.getFinalX();
                int newX = Math.min(finalX, maxX);
                newX = Math.max(newX, minX);
                scroller.setFinalX(newX);
            }
            stateFlags &= ~4;
        } else {
            // dx is negative when scrolling toward higher X, which shifts the children left.
            // Off-screen views are removed before filling so the fill can reuse them.
            int dx = currentX - nextX;
            removeOffscreenViews(dx);
            fillBothSides(dx);
            positionChildren(dx);
            // When either bound is 0, the children have already been shifted by dx, but currentX
            // keeps its old value and any animation stops.
            if (minX == 0 || maxX == 0) {
                nextX = currentX;
                if (!scroller.isFinished()) {
                    scroller.forceFinished(true);
                }
            }
        }
        currentX = nextX;
        // The animation is driven by posting one layout per frame until the Scroller finishes.
        if (!scroller.isFinished()) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        } else {
            // notifyOnScroll runs before setScrollState because it only reports while the status
            // differs from the stored state. That way the final range is reported once, on the
            // switch to idle.
            notifyOnScroll(0);
            setScrollState(0);
        }
    }
    /**
     * Populates the view to complete the + and - x dimension directions.
     * @param dx
     *      the offset that will be used to populate left and right views
     */
    private void fillBothSides (int dx) {
        // The right side is filled first, then the left. With no children, both edges start at 0.
        int rightEdge = 0;
        View child = getChildAt(getChildCount() - 1);
        if (child != null) {
            rightEdge = child.getRight();
        }
        fillRight(rightEdge, dx);
        int leftEdge = 0;
        child = getChildAt(0);
        if (child != null) {
            leftEdge = child.getLeft();
        }
        fillLeft(leftEdge, dx);
    }


    /**
     * Fills the view from a specific location.
     * @param position
     *      the position to fill
     * @param delta
     *      the difference between the x location of the view at position and the x location of the
     *      view to be positioned
     */
    private void fillFromPosition (int position, int delta) {
        View child = adapter.getView(position, recycledViews.poll(), this);
        if (child == null) {
            return;
        }
        addAndMeasureChild(child, -1);
        if (child != null) {
            int leftEdge = delta;
            int rightEdge = delta + child.getMeasuredWidth();
            // If the selected view would not fit completely at delta, it is placed at 0 instead.
            if (child.getMeasuredWidth() + leftEdge < 0 || rightEdge > getMeasuredWidth()) {
                selectedOffset = 0;
                leftEdge = 0;
                rightEdge = child.getMeasuredWidth();
            }
            fillRight(rightEdge, 0);
            // This is the gap left on the right when the items run out. For example, width 1000
            // with one 300 px item gives a gap of 700, so the selected item moves to 700.
            int finalDelta = getMeasuredWidth() - sumChildWidths(0, getChildCount()) - leftEdge;
            int childCountAfterFillRight = getChildCount();
            if (finalDelta > 0) {
                leftEdge += finalDelta;
                selectedOffset += finalDelta;
            }
            fillLeft(leftEdge, 0);
            // This is the space the left fill could not cover. For example, one 300 px item left
            // of an edge at 700 leaves 400, and selectedOffset drops by that amount so the row
            // stays flush.
            finalDelta = leftEdge - sumChildWidths(0, getChildCount() - childCountAfterFillRight);
            if (finalDelta > 0) {
                selectedOffset -= finalDelta;
            }
        }
    }
    /**
     * @return The sum of the widths of all children in a given index range.
     */
    int sumChildWidths (int start, int endExclusive) {
        int allWidth = 0;
        for (int i = start; i < endExclusive; i++) {
            allWidth = allWidth + getChildAt(i).getMeasuredWidth();
        }
        return allWidth;
    }
    /**
     * Fills the view on the right of a specific location.
     * @param rightEdge
     *      the edge location of the child adjacent on the right
     * @param delta
     *      the difference between the x location of the right located child and the x location of
     *      the view to create
     */
    private void fillRight (int rightEdge, int delta) {
        if (rightViewIndex >= adapter.getCount()) {
            // maxX is the scroll X at which the last item's right edge meets the view's right
            // edge. For example, currentX 0, edge 1500 and width 1000 give 500.
            maxX = (currentX + rightEdge) - getWidth();
        }
        while (rightEdge + delta < getWidth() && rightViewIndex < adapter.getCount()) {
            View child = adapter.getView(rightViewIndex, recycledViews.poll(), this);
            addAndMeasureChild(child, -1);
            rightEdge = rightEdge + child.getMeasuredWidth();
            if (rightViewIndex == adapter.getCount() - 1) {
                maxX = (currentX + rightEdge) - getWidth();
            }
            rightViewIndex++;
        }
        // If the content is narrower than the view, maxX stays at 0, so the view cannot scroll
        // forward.
        if (maxX < 0) {
            maxX = 0;
        }
    }
    /**
     * Fills the view on the left of a specific location.
     * @param leftEdge
     *      the edge location of the child adjacent on the left
     * @param delta
     *      the difference between the x location of the left located child and the x location of
     *      the view to create
     */
    private void fillLeft (int leftEdge, int delta) {
        if (leftViewIndex < 0) {
            // minX is the scroll X at which item 0's left edge meets the view's left edge. It is
            // never above 0.
            minX = currentX + leftEdge;
        }
        while (leftEdge + delta > 0 && leftViewIndex >= 0) {
            View child = adapter.getView(leftViewIndex, recycledViews.poll(), this);
            addAndMeasureChild(child, 0);
            leftEdge = leftEdge - child.getMeasuredWidth();
            if (leftViewIndex == 0) {
                minX = currentX + leftEdge;
            }
            leftViewIndex--;
            // displayOffset moves back by each prepended width so that positionChildren starts
            // from the new first child.
            displayOffset = displayOffset - child.getMeasuredWidth();
        }
        if (minX > 0) {
            minX = 0;
        }
        firstPosition = leftViewIndex + 1;
    }
    /**
     * Removes view that are outside of the visible X bounds. The Adapter is not notified of the
     * removal so the view can immediately be populated with new data.
     * @param dx
     *      the difference between the previous x position and the current x position
     */
    private void removeOffscreenViews (int dx) {
        View child = getChildAt(0);
        // Each dropped left child adds its width to displayOffset, so the remaining children keep
        // their place. It also becomes the next item to add on the left.
        while (child != null && child.getRight() + dx <= 0) {
            displayOffset = displayOffset + child.getMeasuredWidth();
            recycledViews.offer(child);
            removeViewInLayout(child);
            leftViewIndex++;
            child = getChildAt(0);
        }
        child = getChildAt(getChildCount() - 1);
        // Children whose left edge would sit at or past the right edge are dropped, and that item
        // becomes the next one to add on the right.
        while (child != null && child.getLeft() + dx >= getWidth()) {
            recycledViews.offer(child);
            removeViewInLayout(child);
            rightViewIndex--;
            child = getChildAt(getChildCount() - 1);
        }
    }
    /**
     * Lays out the children using the defined offset.
     * @param dx
     *      the difference between the previous x position and the current x position which defines
     *      where the children should be positioned
     */
    private void positionChildren (int dx) {
        int count = getChildCount();
        if (count > 0) {
            // Children are laid out edge to edge from displayOffset, with top 0 and their measured
            // height.
            displayOffset = displayOffset + dx;
            int left = displayOffset;
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                int childWidth = child.getMeasuredWidth();
                child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
                left += childWidth;
            }
        }
    }
    @Override
    public boolean dispatchTouchEvent (MotionEvent ev) {
        // Children see the event first. The detector gets every event anyway, including ones a
        // child consumed.
        boolean handled = super.dispatchTouchEvent(ev);
        boolean GestureHandled = gestureDetector.onTouchEvent(ev);
        handled |= GestureHandled;
        touchFinished = ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP;
        // This fires on a lift the detector did not handle as a tap or fling, such as the end of a
        // slow drag.
        if (ev.getAction() == MotionEvent.ACTION_UP && !GestureHandled && scrollListener != null) {
            scrollListener.onScrollStarted(this);
        }
        return handled;
    }
    /**
     * @return Whether the scroller has finished and the last touch has ended.
     */
    public boolean isScrollIdle () {
        return scroller.isFinished() && touchFinished;
    }
    /**
     * Notifies the updated scroll status to the attached listener.
     */
    void notifyOnScroll (int status) {
        if (!TimelineUtils.isNull(scrollListener) && status != scrollState) {
            int first = getFirstVisiblePosition();
            int last = getLastVisiblePosition();
            // visibleCount is last minus first plus one, the child count. For example, first
            // 3 and last 7 report 5.
            int visibleCount = last - first + 1;
            int count = adapter.getCount();
            scrollListener.onScrolled(this, first, visibleCount, count);
        }
    }
    /**
     * Sets the current scroll state, notifying the listener's state change callback if it
     * has changed.
     */
    void setScrollState (int status) {
        if (!TimelineUtils.isNull(scrollListener)) {
            if (status != scrollState) {
                scrollState = status;
                scrollListener.onScrollStateChanged(this, status);
            }
        }
    }
    protected boolean handleFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int direction = -1;
        if (e1 != null && e2 != null) {
            // Direction is 1 when the finger moved left, 0 when it moved right, and -1 when there
            // was no movement or an event is missing.
            if (e1.getX() - e2.getX() > 0) {
                direction = 1;
            } else if (e1.getX() - e2.getX() < 0) {
                direction = 0;
            }
        }
        if (scrollListener != null) {
            scrollListener.onScrollDirection(direction);
        }
        // 2: fling state
        setScrollState(2);
        // The velocity is negated because a leftward finger (negative velocity) must increase X.
        // The fling is bounded by the current data edges.
        scroller.fling(nextX, 0, (int)-velocityX, 0, minX, maxX, 0, 0);
        scroller.computeScrollOffset();
        requestLayout();
        return true;
    }
    protected boolean handleDown(MotionEvent e) {
        // A touch stops any running animation and returns the view to idle.
        scroller.forceFinished(true);
        // 0: idle state
        setScrollState(0);
        return true;
    }
    protected boolean handleScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        synchronized(PPHorizontalListView.this) {
            int direction = -1;
            if (distanceX > 0) {
                direction = 1;
            } else if (distanceX < 0) {
                direction = 0;
            }
            if (scrollListener != null) {
                scrollListener.onScrollDirection(direction);
            }
            // 1: touch scroll state
            setScrollState(1);
            // distanceX is positive when the finger moves left, which moves the view toward higher
            // X.
            nextX += (int) distanceX;
        }
        requestLayout();
        return true;
    }
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
        @Override
        public boolean onDown (MotionEvent e) {
            return handleDown(e);
        }
        @Override
        public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return handleFling(e1, e2, velocityX, velocityY);
        }
        @Override
        public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return handleScroll(e1, e2, distanceX, distanceY);
        }
        @Override
        public boolean onSingleTapConfirmed (MotionEvent e){
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (isViewTouched(e, child)) {

                    if (onItemClickListener != null) {
                        // The adapter position is leftViewIndex + 1 + i, because leftViewIndex is
                        // the item just before the first child. Both the click and selected
                        // listeners fire.
                        onItemClickListener.onItemClick(PPHorizontalListView.this, child, leftViewIndex + 1 + i, adapter.getItemId(leftViewIndex + 1 + i));
                    }
                    if (onItemSelectedListener != null) {
                        onItemSelectedListener.onItemSelected(PPHorizontalListView.this, child, leftViewIndex + 1 + i, adapter.getItemId(leftViewIndex + 1 + i));
                    }
                    break;
                }
            }
            return true;
        }
        @Override
        public void onLongPress(MotionEvent e) {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (isViewTouched(e, child)) {
                    if (onItemLongClickListener != null) {
                        onItemLongClickListener.onItemLongClick(PPHorizontalListView.this, child, leftViewIndex + 1 + i, adapter.getItemId(leftViewIndex + 1 + i));
                    }
                    break;
                }
            }
        }
        private boolean isViewTouched(MotionEvent e, View child) {
            Rect viewRect = new Rect();
            int[] childPosition = new int[2];
            child.getLocationOnScreen(childPosition);
            int left = childPosition[0];
            int right = left + child.getWidth();
            int top = childPosition[1];
            int bottom = top + child.getHeight();
            viewRect.set(left, top, right, bottom);
            // Both the child and the touch use screen coordinates, so the test holds wherever the
            // view sits in the window.
            return viewRect.contains((int)e.getRawX(), (int)e.getRawY());
        }
    };


    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            synchronized(PPHorizontalListView.this) {
                // Children stay until the next layout rebuilds them.
                dataChanged = true;
            }
            invalidate();
            requestLayout();
        }
        @Override
        public void onInvalidated() {
            // Unlike onChanged, this drops the children and the scroll position at once.
            clearViews();
            invalidate();
            requestLayout();
        }
    };


    private class ScrollRunnable implements Runnable {
        int timeslot;
        int baseOffset;
        PPHorizontalListView owner;
        @Override
        public void run() {
            int x = owner.scroller.getCurrX();
            // This uses the same slot-centre formula as scrollToTimeSlot, with baseOffset in place
            // of half the view width, over 500 ms.
            int shift = (timeslot*(int)owner.dpToPx(12) + (int)owner.dpToPx(12)/2+2) - baseOffset;
            owner.scroller.startScroll(x,0,shift,0,500);
            owner.requestLayout();
        }
    }


    /**
     * Scroll states are 0 idle, 1 touch scroll and 2 fling. Directions are 1, 0 and -1, as set in
     * handleFling and handleScroll.
     */
    public interface OnScrollListener {
        public void onScrollStateChanged (AdapterView<?> view, int scrollState);
        public void onScrolled (AdapterView<?> view, int first, int visible, int total);
        public void onScrollDirection (int direction);
        public void onScrollStarted (AdapterView<?> view);
    }

}
