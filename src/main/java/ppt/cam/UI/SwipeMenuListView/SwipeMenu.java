package ppt.cam.UI.SwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one row's swipe menu, in the order the SwipeMenuCreator added them. An item's index
 * in this list is the index passed to OnMenuItemClickListener.
 */
public class SwipeMenu
{
    private List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

    public void addMenuItem(SwipeMenuItem item)
    {
        items.add(item);
    }

    public List<SwipeMenuItem> getMenuItems()
    {
        return items;
    }
}
