/*
 * Bottom sheet behaviour that can be frozen in place. While locked is true, each touch, intercept
 * and nested-scroll callback below skips the Material BottomSheetBehavior logic and returns false
 * or does nothing, so the user can't drag, fling or scroll the sheet into another state. When
 * locked is false, every call goes straight to the superclass. setLocked can be called at any time
 * and takes effect from the next event.
 */
package com.elrira.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class PremiumBotttomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
    public boolean locked;

    public PremiumBotttomSheetBehavior() {
        locked = false;
    }

    /**
     * Used when the behaviour is declared in layout XML; locked keeps Java's default of false.
     */
    public PremiumBotttomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocked(boolean locked) {

        this.locked = locked;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, V child, View directTargetChild, View target, int axes, int type) {
        if (!locked) {
            return super.onStartNestedScroll(parent, child, directTargetChild, target, axes, type);
        }
        return false;
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout parent, V child, View target, int type) {
        // While locked, the superclass is never told that a nested scroll has ended.
        if (!locked) {
            super.onStopNestedScroll(parent, child, target, type);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        if (!locked) {
            return super.onInterceptTouchEvent(parent, child, event);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        if (!locked) {
            return super.onTouchEvent(parent, child, event);
        }
        return false;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout parent, V child, View target, int dx, int dy, int[] consumed, int type) {
        if (!locked) {
            super.onNestedPreScroll(parent, child, target, dx, dy, consumed, type);
        }
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout parent, V child, View target, float velocityX, float velocityY) {
        if (!locked) {
            return super.onNestedPreFling(parent, child, target, velocityX, velocityY);
        }
        return false;
    }
}
