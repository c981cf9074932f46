/*
 * A list view that fades in the children of a group opened through expandGroupWithAnimation. That
 * method stores the group's position in the adapter's animatedGroup, then expands it; the
 * adapter's final getChildView starts a fade on each child of that group as it is bound and clears
 * the mark once the last child is bound. Subclass adapters give rows through getRealChildView and
 * getRealChildrenCount, and setAdapter must run before either animated call.
 */
package com.fennozo.smartdongwatch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose groups can be expanded with their children fading in. Its adapter
 * gives the children through getRealChildView and getRealChildrenCount.
 */
public class AnimatedExpandableListView extends ExpandableListView {
    private static final int ANIMATION_DURATION = 300;
    private AnimatedExpandableListAdapter adapter;

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // The cast throws ClassCastException for any adapter that does not extend
        // AnimatedExpandableListAdapter, so this view accepts no other kind.
        this.adapter = (AnimatedExpandableListAdapter) adapter;
    }

    public boolean expandGroupWithAnimation(int groupPos) {
        adapter.animatedGroup = groupPos;
        return expandGroup(groupPos);
    }

    public boolean collapseGroupWithAnimation(int groupPos) {
        // Clearing the mark before collapsing stops a later rebind of that group's children from
        // fading in.
        adapter.animatedGroup = -1;
        return collapseGroup(groupPos);
    }

    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {
        /** The group just expanded with animation, until its last child has been shown. */
        private int animatedGroup = -1;

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            // Only the marked group fades; children of other groups are returned as the subclass
            // built them.
            if (groupPosition == animatedGroup) {
                Animation animation = new AlphaAnimation(0f, 1f);
                animation.setDuration(ANIMATION_DURATION);
                view.startAnimation(animation);
                // Unmarking at the last child means scrolling back over these rows later shows
                // them without a fade; until the last child is bound, every rebind of the group
                // fades again.
                if (isLastChild) animatedGroup = -1;
            }
            return view;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            // Final, so that getChildView and the list always see the same count from the
            // subclass.
            return getRealChildrenCount(groupPosition);
        }
    }
}
