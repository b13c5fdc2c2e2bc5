/*
 * Pager adapter whose pages are prebuilt Views taken straight from a list; each page is added to
 * or removed from the pager container when ViewPager asks.
 */
package com.calroza.adsdk.view.banner.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 以 View 列表为页面的适配器
 */
public class ViewPagerAdapter extends PagerAdapter {
    private List<View> list = new ArrayList<View>();

    public void setData(List<View> list) {
        // The list is kept by reference, so later changes to it need another setData or
        // notifyDataSetChanged.
        this.list = list;
        notifyDataSetChanged();
    }

    public List<View> getList() {
        return list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object is the View itself, so identity is the match.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = list.get(position);
        // A View can have only one parent, so a list entry must not already be attached elsewhere.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // 数据更新后重建全部页面
        return POSITION_NONE;
    }
}
