/*
 * Shows adapter items as fixed-height cells in a vertical scroll view, and snaps the cell nearest
 * the middle into the centre as the selection. A single 100000 px RelativeLayout is the scroll
 * content. Cell i sits at CONTAINER_MIDDLE + i * cellHeight, i may be negative, and in infinite
 * mode i maps to an adapter position by wrap-around. onScrollChanged creates the cells in view and
 * recycles the rest. Flings run through a Scroller stepped on the main looper, and when motion
 * ends scrollToCenterIndex snaps and reports the selection.
 */
package com.evvalin.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CenteredListView extends ScrollView {
	/**
	 * Cell 0 starts here, leaving room above for negative indexes. A scroll position of 50000 puts
	 * cell 0 at the top of the view.
	 */
	private static final int CONTAINER_MIDDLE = 50000;
	private static final int CONTAINER_SIZE = 100000;

	private boolean infinite;
	private Adapter adapter;
	private RelativeLayout container;
	/**
	 * Cell height in pixels. It is 0 until it is set, or until the first layout copies the view's
	 * own height into it.
	 */
	private int cellHeight;
	/**
	 * Detached cell views, handed back to the adapter as convertView. poll returns null when the
	 * pool is empty, and the adapter then builds a new view.
	 */
	private LinkedList<View> viewsToReuse = new LinkedList<View>();
	/**
	 * Cells currently in the container, keyed by view index rather than adapter position.
	 */
	private Map<Integer, View> visibleViews = new HashMap<Integer, View>();
	/**
	 * Set by the first layout. Before that, cellHeight and getHeight may be 0, so onScrollChanged
	 * builds no cells.
	 */
	private boolean layoutFinished = false;
	private Scroller scroller;
	private Runnable scrollerTask;
	private Handler mainLoopHandler;
	private OnItemSelectedListener listener;
	private int selectedIndex;
	
	public CenteredListView(Context context) {
		this(context, null);
	}
	
	public CenteredListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode())
			mainLoopHandler = new Handler(Looper.getMainLooper());
		setVerticalFadingEdgeEnabled(false);
		setVerticalScrollBarEnabled(false);
		setClickable(false);
		setFocusable(false);
		
		container = new RelativeLayout(context);
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, CONTAINER_SIZE);
		container.setLayoutParams(flp);
		addView(container);
		container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Runs once, after the first layout, when the view height is known. It defaults
				// the cell height, unblocks cell creation and scrolls so the selected cell is
				// centred; that scroll creates the first cells.
				if (cellHeight == 0)
					cellHeight = getHeight();
				layoutFinished = true;
				// This centring formula is used throughout. Example: height 300, cellHeight 100
				// and selectedIndex 2 give y = 50000 + 200 - 100 = 50100. Cell 2 then spans 50200
				// to 50300, centred in the visible range 50100 to 50400.
				scrollTo(0, CONTAINER_MIDDLE + selectedIndex * cellHeight - (getHeight() - cellHeight) / 2);
				container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		scroller = new Scroller(getContext());
		scrollerTask = new Runnable() {
			@Override
			public void run() {
				// One animation step per main looper post: advance the Scroller and apply its
				// position, then either post again or snap once it finishes.
				scroller.computeScrollOffset();
				scrollTo(0, scroller.getCurrY());
				// In finite mode the fling is cut short once the middle of the view passes before
				// cell 0 or beyond the last adapter item.
				if (!infinite) {
					int currentY = getScrollY();
					int middleVisibleIndex;
					// Integer division truncates toward zero, so offsets below CONTAINER_MIDDLE
					// subtract 1 to reach the cell above. Example: cellHeight 100 and offset -50
					// give 0 - 1 = -1.
					if (getHeight() / 2 + currentY >= CONTAINER_MIDDLE)
						middleVisibleIndex = (getHeight() / 2 + currentY - CONTAINER_MIDDLE) / cellHeight;
					else
						middleVisibleIndex = (getHeight() / 2 + currentY - CONTAINER_MIDDLE) / cellHeight - 1;
					if (middleVisibleIndex < 0)
						scroller.forceFinished(true);
					if (adapter == null || middleVisibleIndex >= adapter.getCount())
						scroller.forceFinished(true);
				}
				if (!scroller.isFinished())
					mainLoopHandler.post(this);
				else
					scrollToCenterIndex();
			}
		};
	}
	
	/**
	 * Snaps the nearest cell to the center, keeps its adapter index as the selected index and
	 * reports it to the listener.
	 */
	private void scrollToCenterIndex() {
		if (adapter == null || adapter.getCount() == 0)
			return;
		int middleVisibleIndex = currentMiddleIndex();
		// smoothScrollTo animates to the centring position. selectedIndex keeps the wrapped
		// adapter position, not the raw view index.
		smoothScrollTo(0, CONTAINER_MIDDLE + middleVisibleIndex * cellHeight - (getHeight() - cellHeight) / 2);
		selectedIndex = indexInAdapter(middleVisibleIndex);
		if (listener != null)
			listener.onItemSelected(this, indexInAdapter(middleVisibleIndex));
	}
	
	private int currentMiddleIndex() {
		int currentY = getScrollY();
		int middleVisibleIndex;
		if (getHeight() / 2 + currentY >= CONTAINER_MIDDLE)
			middleVisibleIndex = (getHeight() / 2 + currentY - CONTAINER_MIDDLE) / cellHeight;
		else
			middleVisibleIndex = (getHeight() / 2 + currentY - CONTAINER_MIDDLE) / cellHeight - 1;
		// Finite mode clamps to the first or last item, so a snap after overscrolling lands on a
		// real item.
		if (!infinite) {
			if (middleVisibleIndex < 0)
				middleVisibleIndex = 0;
			if (middleVisibleIndex >= adapter.getCount())
				middleVisibleIndex = adapter.getCount() - 1;
		}
		return middleVisibleIndex;
	}
	
	/**
	 * Maps a view index to a non-negative adapter position by wrap-around. Example with count 5: 7
	 * gives 2; -7 gives rem 2, so 5 - 2 = 3; -5 gives rem 0, so 0.
	 */
	private int indexInAdapter(int indexInView) {
		int indexInAdapter;
		if (indexInView >= 0) {
			indexInAdapter = indexInView % adapter.getCount();
		} else {
			int rem = -indexInView % adapter.getCount();
			if (rem == 0)
				indexInAdapter = 0;
			else
				indexInAdapter = adapter.getCount() - rem;
		}
		return indexInAdapter;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (!layoutFinished || adapter == null || adapter.getCount() == 0)
			return;
		
		int firstVisibleIndex;
		if (t >= CONTAINER_MIDDLE)
			firstVisibleIndex = (t - CONTAINER_MIDDLE) / cellHeight;
		else 
			firstVisibleIndex = (t - CONTAINER_MIDDLE) / cellHeight - 1;
		int lastVisibleIndex;
		if (getHeight() + t >= CONTAINER_MIDDLE)
			lastVisibleIndex = (getHeight() + t - CONTAINER_MIDDLE) / cellHeight;
		else 
			lastVisibleIndex = (getHeight() + t - CONTAINER_MIDDLE) / cellHeight - 1;
		
		// The keys are copied first, because removing from visibleViews while iterating its own
		// key set would throw ConcurrentModificationException.
		Set<Integer> visibleIndexes = new TreeSet<Integer>(visibleViews.keySet());
		for (Integer index : visibleIndexes) {
			if (index >= firstVisibleIndex && index <= lastVisibleIndex)
				continue;
			View viewToRemove = visibleViews.get(index);
			container.removeView(viewToRemove);
			visibleViews.remove(index);
			viewsToReuse.add(viewToRemove);
		}
		
		for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++) {
			// Infinite mode fills every index in range. Finite mode fills only indexes 0 to count
			// - 1, leaving blank space beyond the ends.
			if (visibleViews.get(i) == null && (infinite || (i >= 0 && i < adapter.getCount()))) {
				int indexInAdapter = indexInAdapter(i);
				View newView = adapter.getView(indexInAdapter, viewsToReuse.poll(), container);
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, cellHeight);
				// Cells are placed by top margin inside the RelativeLayout, so a cell's position
				// depends only on its view index.
				rlp.topMargin = CONTAINER_MIDDLE + i * cellHeight;
				newView.setLayoutParams(rlp);
				container.addView(newView);
				visibleViews.put(i, newView);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean eventConsumed = super.onTouchEvent(ev);
		if (eventConsumed) {
			// super.onTouchEvent has already started any fling by calling fling. If the Scroller
			// is idle after the finger lifts, there was no fling, so the view snaps now; otherwise
			// scrollerTask snaps when the fling ends.
			if (ev.getAction() == MotionEvent.ACTION_UP) {							
				if (scroller.isFinished())
					scrollToCenterIndex();
			} else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				// A new touch stops a running fling and its pending step, so the finger takes
				// over.
				mainLoopHandler.removeCallbacks(scrollerTask);
				scroller.forceFinished(true);
			}
		}
		return eventConsumed;
	}
	
	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		// All current cells go back into the reuse pool, and then the selection resets to 0.
		Set<Integer> visibleIndexes = new TreeSet<Integer>(visibleViews.keySet());
		for (Integer index : visibleIndexes) {
			View viewToRemove = visibleViews.get(index);
			container.removeView(viewToRemove);
			visibleViews.remove(index);
			viewsToReuse.add(viewToRemove);
		}
		selectedIndex = 0;
		int y = CONTAINER_MIDDLE + selectedIndex * cellHeight - (getHeight() - cellHeight) / 2;
		// scrollTo the current position fires no scroll change, so onScrollChanged is called
		// directly to rebuild the cells for the new adapter.
		if (y == getScrollY()) {
		    onScrollChanged(0, y, 0, 0);
		} else {
		    scrollTo(0, y);
		}
	}
	
	public Adapter getAdapter() {
		return adapter;
	}
	
	/**
	 * Replaces ScrollView's own fling with the Scroller, bounded by 0 and the container height,
	 * and starts the step loop.
	 */
	public void fling(int velocityY) {
		scroller.fling(getScrollX(), getScrollY(), 0, velocityY, 0, 0, 0, container.getHeight());
		mainLoopHandler.post(scrollerTask);
	}
	
	public static interface OnItemSelectedListener {
		public void onItemSelected(CenteredListView view, int position);
	}
	
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}
	
	public OnItemSelectedListener getOnItemSelectedListener() {
		return listener;
	}
	
	public void setCellHeight(int height) {
		cellHeight = height;
	}
	
	public int getCellHeight() {
		return cellHeight;
	}
	
	public void setInfinite(boolean infinite) {
		this.infinite = infinite;
	}
	
	public boolean isInfinite() {
		return infinite;
	}

	/**
	 * Ignored when there are no items. The index is used as a view index and scrolled to without
	 * animation, and the listener is not called.
	 */
	public void setSelectedIndex(int i) {
		if (adapter == null || adapter.getCount() == 0)
			return;
		selectedIndex = i;
		int y = CONTAINER_MIDDLE + selectedIndex * cellHeight - (getHeight() - cellHeight) / 2;
		if (y == getScrollY()) {
		    onScrollChanged(0, y, 0, 0);
		} else {
		    scrollTo(0, y);
		}
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}
	
}
