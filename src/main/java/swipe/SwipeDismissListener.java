/*
 * Lets a ListView row's inner layout be dragged sideways and, when released far enough to the
 * left, slides it out and reports its position through DismissCallback. onTouch sends down, move
 * and up events to handleDown, handleMove and handleUp. handleDown finds the touched child by hit
 * rect and stores the down point, downPosition and itemLayout, which the other two then read.
 * Leftward drags follow the finger, while rightward drags are capped at a fortieth of the width.
 * Dismissed rows wait in pendingDismisses until the collapse animator ends, then are reported
 * together, highest position first.
 */
package swipe;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import com.midaza.notimanager.R;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import util.DensityUtil;
import util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 拖动效果监听
 * Description: DismissListTouchListener
 *
 */

public class SwipeDismissListener implements View.OnTouchListener {

	public ListView listView;
	public DismissCallback dismissCallback;

    /**
     * When false, onTouch only forwards events to the view and reports them unhandled.
     */
    private boolean enabled = true;/// 是否打开slide效果
    private boolean swipeToLeft = true;/// direction,true-left,false-right
    /**
     * When true, down and move events are not claimed, so no row moves.
     */
    private boolean paused;/// 暂停和继续
    /**
     * Set once horizontal travel from the down point passes touchSlop; cleared in handleUp.
     */
    private boolean swiping;

    private int touchSlop;
    private long animDuration;/// 动画时间

    /**
     * Drag offset at the previous move, used to size each overscroll step.
     */
    private float lastDeltaX = 0;/// 上一次的水平位移
    /**
     * 70dp in pixels; a release dismisses only if vertical drift from the down point stays under
     * this.
     */
    private float verticalTolerance;/// 比较短的距离
    private float fullRevealDistance;/// 比较长的距离

    /**
     * Local-coordinate position of the last event; with totalDx and totalDy it decides whether a
     * move is mostly horizontal.
     */
    private float lastX;  /// 上一次触摸的值
    private float lastY; 
    private float totalDx;
    private float totalDy;
    /**
     * Raw screen coordinates of the down event; every deltaX and deltaY is measured from here.
     */
    private float downX;
    private float downY;
    private View downView;
    /**
     * The rl_item_layout view inside the touched row; this is what drags translate and what
     * handleUp animates.
     */
    private View itemLayout;
    /**
     * Adapter-relative position of the touched row, header rows excluded; INVALID_POSITION between
     * gestures.
     */
    private int downPosition;

    /**
     * Positions that still claim the gesture but never move or dismiss; null means none.
     */
    private int[] ignoredPositions = null;/// 不产生滑动效果的position
    /**
     * Replaced with the list width by onTouch or dismiss; every threshold below is a fraction of
     * it.
     */
    private int viewWidth = 1; /// 1 and not 0 to prevent dividing by zero
    /**
     * When non-zero, moveView uses this offset instead of the drag distance.
     */
    float overscroll = 0;

	/**
	 * Reads the platform touch slop and short animation time, and converts both dp distances to
	 * pixels once.
	 */
	public SwipeDismissListener(ListView listView, DismissCallback dismissCallback) {
        Context ctx = listView.getContext().getApplicationContext();
        touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
        animDuration = ctx.getResources().getInteger(android.R.integer.config_shortAnimTime);

        this.listView = listView;
        this.dismissCallback = dismissCallback;

        verticalTolerance = DensityUtil.dpToPx(ctx, 70);
        fullRevealDistance = DensityUtil.dpToPx(ctx, 105);
    }
	
	/**
	 * 手指触摸到一个 Item 时触发的事件
	 * */
	private boolean handleDown(View v, MotionEvent event) {
		// A paused listener claims nothing, so move and up find no itemLayout to move.
		if (this.paused) {
            return false;
        }
		
		this.overscroll = 0;
        this.lastDeltaX = 0;
	    // Set even when the gesture is not claimed, so a later move measures from this touch and
	    // moves no row left over from a cancelled one.
	    this.downX = event.getRawX();
	    this.downY = event.getRawY();
	    // Cleared so that a down on no claimable row leaves nothing for later moves to translate.
	    this.itemLayout = null;

	    Rect rect = new Rect();
        // 获取ListView可见元素的个数
	    final int childCount = this.listView.getChildCount();
        // 取出ListView在屏幕上的left,top
	    final int[] listViewCoordinates = new int[2];
        this.listView.getLocationOnScreen(listViewCoordinates);

        /**
         * getRawX(),getRawY():点击（触摸）手机上的绝对位置,从屏幕左上角开始计算
         * getX(),getY():点击（触摸）手机相对View(自己即ListView)的位置,左上角为原点
         */
	    int curX = (int) event.getRawX() - listViewCoordinates[0];
	    int curY = (int) event.getRawY() - listViewCoordinates[1];
	    View listChild = null;

        boolean isChild = false;
	    
	    /// 遍历listview可见的元素,看是否点中某一条
	    for (int i = 0; i < childCount; i++) {
	      listChild = this.listView.getChildAt(i);
	      listChild.getHitRect(rect);
	      if(rect.contains(curX, curY)) {
	    	  isChild = true;
	    	  break;
	      }
	    }
	    
	    if(!isChild) {
	    	return false;
	    }

	    // With dismissal off, the gesture is left entirely to the list.
	    if(!dismissCallback.isDismissEnabled()) {
	    	return false;
	    }
	    
	    if (listChild != null) {
	        this.downX = event.getRawX();
	        this.downY = event.getRawY();
	        // Subtracts headers so the position indexes the adapter data. For example, list
	        // position 3 with one header gives 2.
	        this.downPosition = this.listView.getPositionForView(listChild) - this.listView.getHeaderViewsCount();
	        // Rows that cannot be dismissed keep itemLayout null, so moves and the release change
	        // nothing on screen.
	        if (this.dismissCallback.canDismiss(this.downPosition)) {
	        	this.downView = listChild;
	        	itemLayout = listChild.findViewById(R.id.rl_item_layout);
	          // Ignored rows still return true here; handleMove and handleUp then stop early for
	          // them.
	          if ((this.ignoredPositions != null) && (this.ignoredPositions.length > 0)) {
	            for (int ignoredPosition : this.ignoredPositions) {
	              if (this.downPosition == ignoredPosition) {
	                return true;
	              }
	            }
	          }
	          this.lastDeltaX = 0.0F;
	          return true;
	        }
	      }
	      return false;
	}

	private boolean handleMove(View v, MotionEvent event) {
		if ((this.ignoredPositions != null) && (this.ignoredPositions.length > 0)) {
	        for (int ignoredPosition : this.ignoredPositions) {
	          if (this.downPosition == ignoredPosition) {
	            return true;
	          }
	        }
	      }
		  
	      // Measured from the down point, not the last move, so the row's offset always equals the
	      // total drag.
	      final float deltaX = event.getRawX() - this.downX;

		    // Past the slop, the list is told not to intercept and is sent a cancel copy of the
		    // event. This ends its own press or scroll handling for this gesture; the copy is
		    // recycled after use.
		    if (Math.abs(deltaX) > this.touchSlop) {
		      this.swiping = true;
		      this.listView.requestDisallowInterceptTouchEvent(true);
		      MotionEvent cancelEvent = MotionEvent.obtain(event);
		      cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
		      this.listView.onTouchEvent(cancelEvent);
		      cancelEvent.recycle();
		    }

		    // Until the slop is passed, nothing moves, so small jitters do not shift the row.
		    if (!this.swiping) {
		      return true;
		    }

		      if (deltaX < 0.0F) {
		        // A leftward drag is dropped when the callback reports canScroll(-1) as false.
		        if ((this.dismissCallback != null) && (!this.dismissCallback.canScroll(-1))) {
		          return true;
		        }
		        
		        /// deltaX 为负时此条件不会成立
		        if (deltaX > this.viewWidth / 3) {
			          float overscrollStep = (deltaX - this.lastDeltaX) * this.viewWidth / ((float) Math.sqrt(deltaX) * deltaX);
			          if (this.overscroll == 0.0F) {
			            this.overscroll = (this.viewWidth / 3);
			          }
			          this.overscroll += overscrollStep;
			        } else {
			          this.overscroll = 0.0F;
			        }
		      }

		      this.lastDeltaX = deltaX;
		      if(isLeftward(deltaX)) {
		    	  this.moveView(deltaX);
		      }else if (isRightward(deltaX)) {
		    	  // Rightward drags only nudge the row. With width 1080, the cap is 1080/40 = 27
		    	  // px (integer division), so a 100 px drag moves it 27 px.
		    	  float deltaXCapped = clamp(0, deltaX, this.viewWidth / 40);

				this.moveView(deltaXCapped);

		      }
		return false;
	}
	
	/**
     * 判断用户抬起手指，把item的位置恢复
     *
     * @param event 触摸事件
     */
    private void handleUp(View v, MotionEvent event) {
        // Ignored rows are neither dismissed nor animated back.
        if ((this.ignoredPositions != null) && (this.ignoredPositions.length > 0)) {
            for (int ignoredPosition : this.ignoredPositions) {
                if (this.downPosition == ignoredPosition) {
                    return;
                }
            }
        }
        
        /// 计算水平滑动的距离和垂直滑动的距离
        final float deltaX = event.getRawX() - this.downX;
        final float deltaY = event.getRawY() - this.downY;
        boolean dismiss = false;

        /// 判断是否满足删除条件
        if(isPastDismissThreshold(deltaX) && isWithinVerticalTolerance(deltaY)) {
            dismiss = true;
            Logger.log("DismissListTouchListener", Math.abs(deltaY) + "," + Math.abs(deltaX));
        }
        
        // Locals keep the row and position for the animations, which finish after the fields below
        // are cleared.
        View itemLayout = this.itemLayout;
        int downPosition = this.downPosition;
        
        if (dismiss) {
            /// 根据用户滑动的距离，关闭该item
        	this.dismiss(itemLayout, downPosition);
		} else {
           /// 移动回原位置
            animateBack(itemLayout);
		}

        /// 恢复状态
        this.overscroll = 0;
        this.lastDeltaX = 0;
        this.itemLayout = null;
        this.downView = null;
        this.downX = 0;
        this.downY = 0;
        this.downPosition = ListView.INVALID_POSITION;
        this.swiping = false;
    }

    /**
     * 为上下左右边际设置一个取值范围
     *
     * @param min
     * @param n 想要得到的数
     * @param max
     * @return
     */
    public static float clamp(float min, float n, float max) {
        // Bounds n to [min, max]. For example, clamp(0, 100, 27) is 27 and clamp(0, -5, 27) is 0.
        return Math.max(min, Math.min(max, n));
    }

    /**
     * 判断距离是否小与设定值
     *
     * @param delta  滑动距离
     * @return
     */
    private boolean isWithinVerticalTolerance(float delta) {
        return Math.abs(delta) < verticalTolerance;
    }

    /**
     * 判断是否向左滑动
     *
     * @param delta 滑动距离
     * @return 方向
     */
    private boolean isLeftward(float delta) {
        return delta < 0;
    }

    /**
     * 判断距离是否足以触发关闭事件
     *
     * @param delta 滑动距离
     * @return 是否触发关闭事件
     */
    private boolean isPastDismissThreshold(float delta) {
    	return delta < 0 && Math.abs(delta) > this.viewWidth * 3 / 8;
    }

    /**
     * 判断是否向右滑动
     *
     * @param delta 滑动距离
     * @return
     */
    private boolean isRightward(float delta) {
        return delta > 0;
    }
    
    /**
     * 回到初始位置
     *
     * @param view 底边item
     */
    private void animateBack(final View view) {
        // No claimed row means nothing to restore.
        if (view == null) {
            return;
        }
        /// 设置平移动画的目标点为0，之间插值和透明度
        ViewPropertyAnimator.animate(itemLayout)
                .translationX(0)
                .alpha(1f)
                .setDuration(this.animDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    	// Sets the final values directly at the end, so the row rests at zero
                    	// offset and full opacity.
                    	ViewHelper.setTranslationX(view, 0);
                    	ViewHelper.setAlpha(view, 1);
                    }
                });
    }

    /**
     * 触发删除事件
     *
     * @param v        底边item
     * @param position item位置
     */
	public void dismiss(View v, int position) {
        // Ignores a missing view or a negative position such as INVALID_POSITION.
        if (v == null) {
            return;
        }

        if (position < 0) {
            return;
        }
        
        // Reads the width if it is still unset, so the slide covers the whole list width.
        if(viewWidth < 2) {
    		viewWidth = this.listView.getWidth();
    	}
        
        this.slideOut(v, position);
    }
	
	 public boolean isSwipeToLeft() {
		 return swipeToLeft;
	 }
	 
	 /**
	  * 向左关闭
	  * */
	 public void slideOut(final View view, final int position) {
		 if(view == null) {
			 return;
		 }

		 // swipeToLeft starts true, giving a slide to -viewWidth while fading to transparent.
		 // collapseItem runs only when that animation ends.
		 ViewPropertyAnimator.animate(view)
		 .translationX(isSwipeToLeft() ? -this.viewWidth : this.viewWidth)
		 .alpha(0).setDuration(this.animDuration)
		 .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    collapseItem(view, position);
                }
            });
		 
	 }
	 
	@Override
	public boolean onTouch(View v, MotionEvent event) {
        // Width is read on a touch rather than in the constructor, by which time the list has been
        // laid out.
        if (this.viewWidth < 2) {
        	this.viewWidth = this.listView.getWidth();
        } 
        if(!enabled) {
        	v.onTouchEvent(event);
        	return false;
        }
        
		switch (event.getAction()) {
		/// 手指接触
		case MotionEvent.ACTION_DOWN:{
			// Travel totals restart for each gesture, so the direction test covers only this
			// touch.
			totalDy = 0;
			totalDx = 0;

			lastX = event.getX();
			lastY = event.getY();

            // The list gets the down itself so its own click and scroll handling begins.
            // handleDown's result decides whether the listener also claims it.
            v.onTouchEvent(event);
			return handleDown(v, event);
		}
		
		/// 手指抬起
		case MotionEvent.ACTION_UP:{
            // Returning false lets the list's own onTouchEvent see the release as well.
            handleUp(v, event);
            return false;
		}
		
		/// 滑动移动
		case MotionEvent.ACTION_MOVE:{
            if (paused) {
                return false;
            }

            float x = event.getX();
            float y = event.getY();

            totalDx += Math.abs(x - lastX);
            totalDy += Math.abs(y - lastY);

            lastX = x;
            lastY = y;

        
            // A mostly vertical gesture is left to the list to scroll. For example, totalDx 12
            // against totalDy 30 skips handleMove.
            if (totalDx < totalDy) {
                return false;
            }

            handleMove(v, event);
			return false;
		}
		}
		return false;
	}
	
	public void collapseItem(View v, final int position) {
        final int originalHeight = v.getHeight();
        v.getLayoutParams();

		// The end callback does the work: after animDuration, it reports and resets every pending
		// row.
		ValueAnimator anim = ValueAnimator.ofInt(originalHeight, 1).setDuration(this.animDuration);
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Sorts by descending position, e.g. pending 2 and 5 become [5, 2]. Removing the
				// higher index first leaves the lower one valid.
				Collections.sort(pendingDismisses);

				int[] dismissPositions = new int[pendingDismisses.size()];
				for (int i = pendingDismisses.size() - 1; i >= 0; i--) {
					dismissPositions[i] = pendingDismisses.get(i).position;
				}
				// All positions pending at this moment are reported in a single call.
				dismissCallback.onDismiss(listView, dismissPositions);

				for (PendingDismiss pendingDismiss : pendingDismisses) {
					Log.i("TAG", "TOUCH::onAnimationEnd " + pendingDismisses.size());
					// Reset view presentation
					if(pendingDismiss.view != null) {
						ViewHelper.setAlpha(pendingDismiss.view, 1);
						ViewHelper.setTranslationX(pendingDismiss.view, 0);
						ViewGroup.LayoutParams layoutParams = pendingDismiss.view.getLayoutParams();
						layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						pendingDismiss.view.setLayoutParams(layoutParams);
					}
				}
				// Emptied so these positions are not reported again by a later collapse.
				pendingDismisses.clear();
			}
		});
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Log.i("TAG", "TOUCH::onAnimationUpdate ");
			}
		});

        // Added before the animator starts, so its end callback includes this row.
        pendingDismisses.add(new PendingDismiss(position, v));
		anim.start();

	}
	
	  private void moveView(float dragX) {
		    if (this.itemLayout != null) {
		      // A non-zero overscroll replaces the finger offset; otherwise the row follows dragX.
		      float translationX = (this.overscroll != 0.0F) ? this.overscroll : dragX;
				ViewHelper.setTranslationX(this.itemLayout, translationX);
		    }
		  }
	  
	  // This class encapsulates the information we need to uniquely
	    // identify a particular item in the list. For ListView, dismissal
	    // is done on the basis of positions, so we need to keep track of
	    // the position. This is sortable by descending position.
	    public List<PendingDismiss> pendingDismisses = new ArrayList<PendingDismiss>();

	    /**
	     * Pairs a dismissed row's position with its view until the collapse ends and both are
	     * reset.
	     */
	    class PendingDismiss implements Comparable<PendingDismiss> {
	        public int position;
	        public View view;

	        public PendingDismiss(int position, View view) {
	            this.position = position;
	            this.view = view;
	        }

	        /**
	         * Subtracting this position from the other's sorts higher positions first. For
	         * example, 5 against 2 gives 2 - 5 = -3, so 5 comes before 2.
	         */
	        @Override
	        public int compareTo(PendingDismiss other) {
	            // Sort by descending position
	            return other.position - position;
	        }
	    }

	    /**
	     * The callback interface used by {@link SwipeDismissListener} to inform its client
	     * about a successful dismissal of one or more list item positions.
	     */
	    public interface DismissCallback {
	        /**
	         * Called to determine whether the given position can be dismissed.
	         *
	         * @return true if the item can be dismissed
	         * */
	        boolean canDismiss(int position);

	        /**
	         * 上下是否可以滑动
	         *
	         * @param direction the direction to check if list can scroll
	         * @return true if can scroll; false otherwise
	         */
	        boolean canScroll(int direction);

	        /**
	         * Called to determine whether swipe-to-dismiss is enabled.
	         *
	         * @return true if items can be dismissed; false otherwise
	         */
	        boolean isDismissEnabled();

	        /**
	         * Called to notify the client of successful dismissals.
	         *
	         * @param listView The originating {@link ListView}.
	         * @param dismissPositions An array of positions to dismiss, sorted in descending
	         *                         order for convenience.
	         */
	        void onDismiss(ListView listView, int[] dismissPositions);
	    }
}
