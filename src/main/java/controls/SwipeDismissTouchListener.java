/*
 * Lets the user swipe rows of a ListView sideways to mark them. ACTION_DOWN finds the touched row,
 * ACTION_MOVE decides whether the gesture is a horizontal swipe and drags the row's content view,
 * ACTION_UP decides from fling velocity or drag distance whether to commit, and ACTION_CANCEL puts
 * the row back. A committed left swipe parks the content 200 pixels left and shows the row's
 * remove view, a committed rightward swipe slides it back to 0 and hides that view, and the
 * listener then gets the direction and position. The per-gesture fields are set on down and
 * cleared on up or cancel.
 */
package controls;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.AbsListView;
import android.widget.ListView;

import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.models.jobs.JobListItem;

public class SwipeDismissTouchListener implements View.OnTouchListener {
    /**
     * Starts at 1 so onTouch reads the real width on a touch; it is reread while below 2, as when
     * the list had width 0 before layout.
     */
    private int listWidth = 1;
    private int flingThreshold;
    private int touchSlop;
    private int maxFlingVelocity;
    private long animationDuration;

    private ListView listView;

    private ViewGroup swipedView;
    private boolean scrolling;
    private int position;
    /**
     * Set to plus or minus touchSlop when a swipe is recognised, so the row moves from the point
     * of recognition instead of jumping by the slop distance.
     */
    private int swipeOffset;

    private float downX;
    private float downY;
    private VelocityTracker velocityTracker;
    private boolean swiping;
    /**
     * Static, so every instance shares it and callbacks from all of them go to the listener passed
     * to the most recently constructed one.
     */
    static ItemSelectionListener listener;

    public interface ItemSelectionListener {
        void setItemSelected(boolean operation, int position);
    }

    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // True only while the user drags the list; flinging or idle clears it, and while it is
            // set, down and move events are ignored.
            scrolling = (scrollState == SCROLL_STATE_TOUCH_SCROLL);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
    };

    public SwipeDismissTouchListener(ListView aListView, ItemSelectionListener aListener) {
        listView = aListView;
        listView.setOnScrollListener(scrollListener);
        listView.setOnTouchListener(this);
        // Read the touch thresholds from the view configuration
        final ViewConfiguration configuration = ViewConfiguration.get(aListView.getContext());
        // Sixteen times the platform minimum fling speed; if that minimum were 50 pixels per
        // second, a fling would need at least 800.
        flingThreshold = configuration.getScaledMinimumFlingVelocity() * 16;
        touchSlop = configuration.getScaledTouchSlop();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        animationDuration = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);

        listener = aListener;
    }

    /**
     * Sends the list a cancelled copy of the event so it drops its own press and click handling
     * once a swipe takes over; the copy is recycled after use.
     */
    private void cancelEvent(MotionEvent aEvent) {
        final int index = aEvent.getActionIndex();
        MotionEvent cancelEvent = MotionEvent.obtain(aEvent);
        // The pointer index is packed into the action bits alongside ACTION_CANCEL.
        cancelEvent.setAction(MotionEvent.ACTION_CANCEL | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
        listView.onTouchEvent(cancelEvent);
        cancelEvent.recycle();
    }

    @Override
    public boolean onTouch(final View view, MotionEvent aEvent) {
        boolean consumeTouchEvent = false;

        // Read the list width if it has not been set yet
        if (listWidth < 2) { listWidth = listView.getWidth(); }

        switch (aEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {

                // Don't do anything if the list is being scrolled
                if (!scrolling) {

                    // Disallow the parent to intercept touch events.
                    view.getParent().requestDisallowInterceptTouchEvent(true);

                    // Find the ViewGroup being swiped
                    Rect rect = new Rect();
                    // Child hit rectangles are relative to the list, so the raw screen coordinates
                    // have the list's screen position subtracted before the hit test.
                    int childCount = listView.getChildCount();
                    int[] listViewCoordinates = new int[2];
                    listView.getLocationOnScreen(listViewCoordinates);
                    int x = (int) aEvent.getRawX() - listViewCoordinates[0];
                    int y = (int) aEvent.getRawY() - listViewCoordinates[1];
                    for (int i = 0; i < childCount; i++) {
                        View child = listView.getChildAt(i);
                        child.getHitRect(rect);
                        if (rect.contains(x, y)) {
                            swipedView = (ViewGroup)child;
                            break;
                        }
                    }

                    // Can only swipe a list item...
                    if (swipedView != null) {

                        // Record the starting location, position, and tracker
                        downX = aEvent.getRawX();
                        downY = aEvent.getRawY();
                        // The adapter position, unlike the child index, is what the listener and
                        // the adapter lookup on release need.
                        position = listView.getPositionForView(swipedView);
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(aEvent);
                    }
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {

                // A null tracker means no gesture was started on a row, so there is nothing to
                // reset.
                if (velocityTracker != null) {

                    // If a swipe occurred, animate the item back to its original position
                    if (swipedView != null && swiping) {
                        // Slides the content back to 0 and hides the remove view regardless of
                        // whether the row was marked before the swipe.
                        getContentView(swipedView).animate()
                                .translationX(0)
                                .alpha(1)
                                .setDuration(animationDuration)
                                .setListener(null);
                        getRemoveView(swipedView).setVisibility(View.GONE);
                    }

                    // Reset the misc
                    position = ListView.INVALID_POSITION;
                    downX = 0;
                    downY = 0;

                    // Recycle the velocity tracker
                    velocityTracker.recycle();
                    velocityTracker = null;
                    swipedView = null;
                    swiping = false;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {

                if (velocityTracker != null) {

                    // Allow the parent to intercept the touch event.
                    view.getParent().requestDisallowInterceptTouchEvent(false);

                    // Determine the swipe direction and whether the item has been swiped far enough
                    float deltaX = aEvent.getRawX() - downX;
                    final boolean performSwipe;
                    final boolean isLeftSwipe;

                    velocityTracker.addMovement(aEvent);
                    // Units of 1000 give pixels per second, matching the ViewConfiguration
                    // velocities.
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = velocityTracker.getXVelocity();
                    float absVelocityX = Math.abs(velocityX);
                    float absVelocityY = Math.abs(velocityTracker.getYVelocity());

                    // Fling rule: speed within the threshold and the maximum, more horizontal than
                    // vertical, and a swipe already recognised. With velocityX -1200 and deltaX
                    // -80 a left swipe commits; with velocityX +1200 and deltaX -80 nothing
                    // commits because the fling opposes the drag.
                    if ((flingThreshold <= absVelocityX) && (absVelocityX <= maxFlingVelocity) && (absVelocityY < absVelocityX) && swiping) {
                        // dismiss only if flinging in the same direction as dragging
                        performSwipe = ((velocityX < 0) == (deltaX < 0));

                        isLeftSwipe = velocityTracker.getXVelocity() < 0;
                    } else if ((Math.abs(deltaX) > listWidth / 2) && swiping) {
                        // check if the item has been swiped beyond the half-way width of the list
                        isLeftSwipe = deltaX < 0;
                        // Distance rule: with listWidth 1080 the drag must exceed 540 (integer
                        // division); deltaX -600 commits a left swipe and +600 a rightward one.
                        performSwipe = true;
                    } else {
                        // don't dismiss
                        performSwipe = false;
                        isLeftSwipe = false;
                    }

                    // Animate the swipe or restore the item's previous state
                    if (performSwipe && position != ListView.INVALID_POSITION) {
                        // Copied into finals because the fields are cleared just below, before the
                        // animation ends.
                        final ViewGroup downView = swipedView;
                        final int downPosition = position;
                        // Holds isLeftSwipe, so true means a left swipe.
                        final boolean right = isLeftSwipe;
                        ViewPropertyAnimator animator = getContentView(swipedView).animate();
                        // A left swipe parks the content 200 pixels left; a rightward swipe
                        // returns it to 0.
                        animator.translationX(isLeftSwipe ? -200 : 0)
                                .alpha(1)
                                .setDuration(animationDuration)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {

                                        // Notify the handler of the swipe
                                        if (right) {
                                            getRemoveView(downView).setVisibility(View.VISIBLE);  //delete
                                        }
                                        else {
                                            getRemoveView(downView).setVisibility(View.GONE);   //undo
                                        }
                                        // Called only after the animation ends, with true for a
                                        // left swipe and false for a rightward one.
                                        listener.setItemSelected(right, downPosition);
                                    }
                                });
                    } else {

                        //check if the item was previously removed and set view accordingly
                        if(((JobListItem)listView.getAdapter().getItem(position)).isMarkedForRemoval()){
                            getContentView(swipedView).setTranslationX(-200);
                            getRemoveView(swipedView).setVisibility(View.VISIBLE);
                        }
                        else{                 //item hasn't been deleted before
                            getContentView(swipedView).setTranslationX(0);
                            getRemoveView(swipedView).setVisibility(View.GONE);
                        }
                    }

                    // Reset the misc
                    position = ListView.INVALID_POSITION;

                    // Recycle the velocity tracker
                    velocityTracker.recycle();
                    velocityTracker = null;
                    swipedView = null;
                    swiping = false;
                    downX = 0;
                    downY = 0;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {

                // Moves are tracked only for a gesture that began on a row and only while the list
                // is not being dragged.
                if ((velocityTracker != null) && !scrolling) {

                    // Track the drag
                    velocityTracker.addMovement(aEvent);

                    // Calculate the drag deltas
                    float deltaY = aEvent.getRawY() - downY;
                    float deltaX = aEvent.getRawX() - downX;
                    float deltaXAbs = Math.abs(deltaX);

                    // Horizontal means the vertical drag is under half the horizontal one and the
                    // horizontal one exceeds the slop. With slop 24, dx 30 and dy 10 start a
                    // swipe; dx 30 and dy 20 do not, since 20 is not below 15.
                    if (Math.abs(deltaY) < deltaXAbs/2 && (deltaXAbs > touchSlop)) {
                        // a swipe has occurred
                        swiping = true;
                        swipeOffset = (deltaX > 0) ? touchSlop : -touchSlop;
                        cancelEvent(aEvent);
                    }

                    // Move the child view
                    if (swiping) {
                        // With deltaX -100 and slop 24 the offset is -24, so the content sits at
                        // -76.
                        getContentView(swipedView).setTranslationX(deltaX - swipeOffset);
                        // Only moves during a swipe are consumed; down, up and cancel return false
                        // so the list still sees them.
                        consumeTouchEvent = true;
                    }
                }
                break;
            }
        }

        return consumeTouchEvent;
    }

    /**
     * Row layouts must contain both of these ids, or the animation and visibility calls receive
     * null.
     */
    private View getContentView(ViewGroup aViewGroup) {
        return aViewGroup.findViewById(R.id.list_display_view_container);
    }

    private View getRemoveView(ViewGroup aViewGroup) {
        return aViewGroup.findViewById(R.id.remove_job);
    }
}
