/*
 * Declares one callback that receives a SwipeMenu and returns nothing, so implementations act on
 * the given menu.
 */
package ppt.cam.UI.SwipeMenuListView;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
