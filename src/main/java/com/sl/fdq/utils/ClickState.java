/*
 * Mutable holder for click-counting state: a count, a single-click flag and the times of the first
 * and later clicks, reachable as public fields or through getters and setters.
 */
package com.sl.fdq.utils;

public class ClickState {

    /**
     * 点击次数
     */
    public int count;
    /**
     * 是否单个
     */
    public boolean singleClick;
    /**
     * 第一次点击时
     */
    public long firClick;
    /**
     * 第二次以后的点击时
     */
    public long secClick;

    /**
     * The arguments go in field order: count, singleClick, firClick, secClick.
     */
    public ClickState(int count, boolean singleClick, long firClick, long secClick) {
        this.count = count;
        this.singleClick = singleClick;
        this.firClick = firClick;
        this.secClick = secClick;
    }

    @Override
    public String toString() {
        // Lists all four fields, which is handy when logging click tracking.
        return "ClickState [count=" + count + ", singleClick=" + singleClick + ", firClick=" + firClick
                + ", secClick=" + secClick + "]";
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isSingleClick() {
        return singleClick;
    }

    public void setSingleClick(boolean singleClick) {
        this.singleClick = singleClick;
    }

    public long getFirClick() {
        return firClick;
    }

    public void setFirClick(long firClick) {
        this.firClick = firClick;
    }

    public long getSecClick() {
        return secClick;
    }

    public void setSecClick(long secClick) {
        this.secClick = secClick;
    }

}
