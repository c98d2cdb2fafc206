package ppt.cam.UI.SwipeMenuListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * A ListView whose rows slide left to show a menu made by the SwipeMenuCreator. Each row view of
 * the caller's adapter is put in a Row together with its menu. Touches that are not a left swipe
 * go to the ListView as usual, so taps on a closed row reach setOnItemClickListener and vertical
 * drags scroll.
 */
public class SwipeMenuListView extends ListView
{
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_SWIPE = 1;
    private static final int TOUCH_SCROLL = 2;
    private static final int TOUCH_IGNORE = 3;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private int touchSlop;
    private int touchState;
    private float downX;
    private float downY;
    private int downOffset;
    private Row touchRow;
    // The one row left open, or null.
    private Row openRow;

    public interface OnMenuItemClickListener
    {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public SwipeMenuListView(Context context)
    {
        super(context);
        init();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator creator)
    {
        this.menuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener)
    {
        this.onMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter)
    {
        openRow = null;
        super.setAdapter(adapter == null ? null : new RowAdapter(adapter));
    }

    /**
     * Watches every touch before the ListView does. A move past the touch slop that is more
     * horizontal than vertical, leftwards (or either way on an open row), becomes a swipe: the
     * ListView gets a cancel and the row follows the finger until the finger lifts. Other touches
     * go on to the ListView, so taps and vertical scrolling work as in any ListView.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                touchState = TOUCH_NONE;
                touchRow = rowAt((int) downX, (int) downY);
                if (openRow != null
                        && (openRow != touchRow || !openRow.isOnMenu(downX - openRow.getLeft()))) {
                    // A touch anywhere but on the open menu only closes that menu.
                    closeRow(openRow);
                    touchState = TOUCH_IGNORE;
                }
                downOffset = touchRow == null ? 0 : touchRow.offset;
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchState == TOUCH_NONE) {
                    float dx = ev.getX() - downX;
                    float dy = ev.getY() - downY;
                    if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                        // A sideways drag is never a tap: the ListView and the row's views get a
                        // cancel. Only a row with a menu, dragged left or already open, slides.
                        boolean canSwipe = touchRow != null && touchRow.menuWidth > 0
                                && (dx < 0 || downOffset > 0);
                        touchState = canSwipe ? TOUCH_SWIPE : TOUCH_IGNORE;
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        if (canSwipe && getParent() != null) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    else if (Math.abs(dy) > touchSlop) {
                        touchState = TOUCH_SCROLL;
                    }
                }
                if (touchState == TOUCH_SWIPE) {
                    touchRow.setOffset(downOffset - (int) (ev.getX() - downX));
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchState == TOUCH_SWIPE) {
                    // Past half the menu width the row stays open, otherwise it closes.
                    if (touchRow.offset > touchRow.menuWidth / 2) {
                        if (openRow != null && openRow != touchRow) {
                            closeRow(openRow);
                        }
                        touchRow.setOffset(touchRow.menuWidth);
                        openRow = touchRow;
                    }
                    else {
                        closeRow(touchRow);
                    }
                    touchState = TOUCH_NONE;
                    return true;
                }
                break;
        }

        if (touchState == TOUCH_SWIPE || touchState == TOUCH_IGNORE) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    private Row rowAt(int x, int y)
    {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof Row ? (Row) child : null;
    }

    private void closeRow(Row row)
    {
        row.setOffset(0);
        if (openRow == row) {
            openRow = null;
        }
    }

    private void onMenuClick(Row row, int index)
    {
        // The row stays open only when the listener returns true.
        if (onMenuItemClickListener == null
                || !onMenuItemClickListener.onMenuItemClick(row.position, row.menu, index)) {
            closeRow(row);
        }
    }

    /**
     * One list row: the caller's row view, and its menu at the right edge. offset is how far the
     * row is slid left, from 0 (closed, menu hidden) to menuWidth (open).
     */
    private class Row extends FrameLayout
    {
        View content;
        SwipeMenu menu;
        LinearLayout menuView;
        int menuWidth;
        int offset;
        int position;

        Row(View content)
        {
            super(SwipeMenuListView.this.getContext());
            setContent(content);
        }

        void setContent(View view)
        {
            if (content != null) {
                removeView(content);
            }
            content = view;
            // The caller's row keeps its own height (adapters here set WRAP_CONTENT).
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            int height = lp != null ? lp.height : LayoutParams.WRAP_CONTENT;
            addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, height));
            setOffset(offset);
        }

        void setMenu(SwipeMenu swipeMenu)
        {
            menu = swipeMenu;
            menuView = new LinearLayout(getContext());
            menuWidth = 0;
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                TextView itemView = new TextView(getContext());
                itemView.setGravity(Gravity.CENTER);
                itemView.setBackground(item.getBackground());
                itemView.setText(item.getTitle());
                itemView.setTextSize(item.getTitleSize());
                itemView.setTextColor(item.getTitleColor());
                itemView.setFocusable(false);
                final int index = i;
                itemView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v)
                    {
                        onMenuClick(Row.this, index);
                    }
                });
                menuView.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(),
                        LinearLayout.LayoutParams.MATCH_PARENT));
                menuWidth += item.getWidth();
            }
            addView(menuView, new LayoutParams(menuWidth, LayoutParams.MATCH_PARENT, Gravity.END));
            setOffset(0);
        }

        void setOffset(int x)
        {
            offset = Math.max(0, Math.min(x, menuWidth));
            content.setTranslationX(-offset);
            if (menuView != null) {
                // A hidden menu takes no touches.
                menuView.setTranslationX(menuWidth - offset);
                menuView.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
            }
        }

        boolean isOnMenu(float x)
        {
            return offset > 0 && x >= getWidth() - offset;
        }
    }

    /**
     * Gives the ListView the caller's adapter with each row view put in a Row. The caller's row
     * view goes back to it as convertView, and observers are registered on the caller's adapter,
     * so its notifyDataSetChanged refreshes this list.
     */
    private class RowAdapter implements WrapperListAdapter
    {
        private ListAdapter adapter;

        RowAdapter(ListAdapter adapter)
        {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Row row = convertView instanceof Row ? (Row) convertView : null;
            View content = adapter.getView(position, row == null ? null : row.content, parent);
            if (row == null) {
                row = new Row(content);
            }
            else if (content != row.content) {
                row.setContent(content);
            }
            if (row.menu == null && menuCreator != null) {
                SwipeMenu menu = new SwipeMenu();
                menuCreator.create(menu);
                row.setMenu(menu);
            }
            // A row reused for another position starts closed.
            if (row != openRow || row.position != position) {
                closeRow(row);
            }
            row.position = position;
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter()
        {
            return adapter;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer)
        {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount()
        {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position)
        {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position)
        {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds()
        {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position)
        {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount()
        {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty()
        {
            return adapter.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position)
        {
            return adapter.isEnabled(position);
        }
    }
}
