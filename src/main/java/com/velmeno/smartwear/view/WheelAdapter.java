/*
 * Declares what a wheel needs: the item count, each item's text by index, and a maximum length.
 */
package com.velmeno.smartwear.view;

public interface WheelAdapter {
    /**
     * 获取最大条数
     */
    public int getItemsCount();

    /**
     * 获取某一条目的文字
     */
    public String getItem(int index);

    /**
     * 获取可变长度的宽度范围
     */
    public int getMaximumLength();
}
