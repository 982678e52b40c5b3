/*
 * One holder is made per Activity and hooks the decor view's layout and scroll events. Each such
 * event, and each register, reruns update over the registered items. update recomputes each
 * visible item's level and position, then hands fresh visible and hidden sets to the listener.
 * Callers that unregister must call update themselves.
 */
package com.tapsdk.tapad.internal.holder;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The feed ad views of one Activity. On each layout and scroll it tells the listener which of
 * them are on screen and which are not.
 */
public class FeedHolder<T> {

    public interface ChangeListener {
        void onHoldersChanged(Set<FeedHolderItem<?>> visible, Set<FeedHolderItem<?>> hidden);
    }

    /** Visible ads sort by higher priority, then lower level (view depth), then lower position (top on screen). */
    public static class SortKey {
        public int priority;
        public int level;
        public int position;
    }

    public static class FeedHolderItem<T> {
        public final SortKey sortKey = new SortKey();
        public final View view;
        public final T ad;

        public FeedHolderItem(View view, T ad) {
            this.view = view;
            this.ad = ad;
        }
    }

    private final Activity activity;
    /**
     * Copy-on-write, so update can iterate while items are registered or removed; items compare by
     * identity, so adding the same item again is ignored.
     */
    private final Set<FeedHolderItem<T>> items = new CopyOnWriteArraySet<>();
    private ChangeListener changeListener;

    public FeedHolder(Activity activity) {
        this.activity = activity;
        ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                update();
            }
        });
        observer.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                update();
            }
        });
    }

    public Activity getActivity() {
        return activity;
    }

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void register(FeedHolderItem<T> item) {
        items.add(item);
        // Runs at once, so a new view is reported without waiting for the next layout.
        update();
    }

    public void unregister(FeedHolderItem<T> item) {
        items.remove(item);
    }

    /** Sorts and splits the items into those with a visible part on screen and the rest. */
    public void update() {
        Set<FeedHolderItem<?>> visible = new HashSet<>();
        Set<FeedHolderItem<?>> hidden = new HashSet<>();
        Rect rect = new Rect();
        for (FeedHolderItem<T> item : items) {
            View view = item.view;
            // Visible only when attached, shown, and with a non-empty visible rect; a view
            // scrolled fully out or clipped to zero area counts as hidden.
            if (view.isAttachedToWindow() && view.isShown() && view.getGlobalVisibleRect(rect) && !rect.isEmpty()) {
                int level = 0;
                // Counts every ancestor up the chain, e.g. 2 for a view whose parent's parent has
                // no parent.
                for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
                    level++;
                }
                item.sortKey.level = level;
                // Top of the visible part in root coordinates, so a view higher on screen gets a
                // smaller value; hidden items keep their last values.
                item.sortKey.position = rect.top;
                visible.add(item);
            } else {
                hidden.add(item);
            }
        }
        // Without a listener the split is computed and then dropped.
        if (changeListener != null) {
            changeListener.onHoldersChanged(visible, hidden);
        }
    }
}
