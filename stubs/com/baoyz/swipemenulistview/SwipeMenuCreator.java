// Stand-in for baoyz's SwipeMenuListView library: not served by the registry.
// Fills the menu that a row of SwipeMenuListView reveals.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
