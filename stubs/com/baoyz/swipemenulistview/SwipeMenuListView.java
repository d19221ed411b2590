// Stand-in for baoyz's SwipeMenuListView library: not served by the registry.
// A ListView whose rows show the creator's menu items after a left swipe; a tap on an item is reported.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * Rows neither follow the finger nor slide. The menu simply appears beside the content when the
 * finger lifts, whereas the library animates the row open and shut.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /** Returning false closes the menu. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private final int mTouchSlop;
    private float mDownX, mDownY;
    private int mTouchPosition = INVALID_POSITION;
    private int mOpenPosition = INVALID_POSITION;
    private boolean mSwiping;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        mMenuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mOpenPosition = INVALID_POSITION;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    /** A horizontal drag past the touch slop is taken from the list: leftwards opens that row, rightwards closes. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                mTouchPosition = pointToPosition((int) mDownX, (int) mDownY);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                if (!mSwiping && mTouchPosition != INVALID_POSITION
                        && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    mSwiping = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // The list and the row stop tracking this gesture.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) return true;
                break;
            case MotionEvent.ACTION_CANCEL:
                mSwiping = false;
                break;
            case MotionEvent.ACTION_UP:
                if (mSwiping) {
                    mSwiping = false;
                    // Any leftward drag past the touch slop opens the row. The library opens it
                    // only after a fling or a drag past half the menu's width.
                    mOpenPosition = ev.getX() < mDownX ? mTouchPosition : INVALID_POSITION;
                    showMenus();
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void showMenus() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof MenuRow) {
                ((MenuRow) child).showMenu(((MenuRow) child).mPosition == mOpenPosition);
            }
        }
    }

    /** A row: the adapter's own view, then the menu items, hidden while the row is closed. */
    private class MenuRow extends LinearLayout {
        View mContent;
        SwipeMenu mMenu;
        int mPosition;
        final LinearLayout mMenuView;

        MenuRow(Context context) {
            super(context);
            mMenuView = new LinearLayout(context);
            addView(mMenuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }

        void bind(int position, View content) {
            mPosition = position;
            if (content != mContent) {
                if (mContent != null) removeView(mContent);
                ViewGroup.LayoutParams lp = content.getLayoutParams();
                addView(content, 0, new LayoutParams(0, lp != null ? lp.height : LayoutParams.WRAP_CONTENT, 1f));
                mContent = content;
            }
            showMenu(position == mOpenPosition);
        }

        void showMenu(boolean show) {
            if (show && mMenu == null && mMenuCreator != null) {
                mMenu = new SwipeMenu();
                mMenuCreator.create(mMenu);
                for (int i = 0; i < mMenu.mItems.size(); i++) {
                    SwipeMenuItem item = mMenu.mItems.get(i);
                    // Each item shows only its icon on its background, whereas the library also
                    // shows the item's title.
                    ImageView view = new ImageView(getContext());
                    view.setBackground(item.mBackground);
                    if (item.mIcon != 0) view.setImageResource(item.mIcon);
                    view.setScaleType(ImageView.ScaleType.CENTER);
                    final int index = i;
                    view.setOnClickListener(v -> onItemClick(index));
                    mMenuView.addView(view, new LayoutParams(item.mWidth, LayoutParams.MATCH_PARENT));
                }
            }
            mMenuView.setVisibility(show ? VISIBLE : GONE);
        }

        private void onItemClick(int index) {
            boolean keepOpen = mOnMenuItemClickListener != null
                    && mOnMenuItemClickListener.onMenuItemClick(mPosition, mMenu, index);
            if (!keepOpen) {
                mOpenPosition = INVALID_POSITION;
                showMenus();
            }
        }
    }

    /** Hands each row of the project's adapter to a MenuRow; observers go straight to that adapter. */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : new MenuRow(getContext());
            row.bind(position, mAdapter.getView(position, row.mContent, parent));
            return row;
        }

        @Override public ListAdapter getWrappedAdapter() { return mAdapter; }
        @Override public void registerDataSetObserver(DataSetObserver observer) { mAdapter.registerDataSetObserver(observer); }
        @Override public void unregisterDataSetObserver(DataSetObserver observer) { mAdapter.unregisterDataSetObserver(observer); }
        @Override public int getCount() { return mAdapter.getCount(); }
        @Override public Object getItem(int position) { return mAdapter.getItem(position); }
        @Override public long getItemId(int position) { return mAdapter.getItemId(position); }
        @Override public boolean hasStableIds() { return mAdapter.hasStableIds(); }
        @Override public int getItemViewType(int position) { return mAdapter.getItemViewType(position); }
        @Override public int getViewTypeCount() { return mAdapter.getViewTypeCount(); }
        @Override public boolean isEmpty() { return mAdapter.isEmpty(); }
        @Override public boolean areAllItemsEnabled() { return mAdapter.areAllItemsEnabled(); }
        @Override public boolean isEnabled(int position) { return mAdapter.isEnabled(position); }
    }
}
