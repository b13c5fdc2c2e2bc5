/*
 * Builds a banner layout in code. It holds a full-width auto-scrolling pager whose height follows
 * a 640:100 ratio of the screen width, an ad badge at bottom right, a logo at bottom left and a
 * close button at top right. Callers fill the pager, badge and logo through the getters. The close
 * button hides the banner and tells the current OnAdListener, if there is one.
 */
package com.calroza.adsdk.view.banner;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calroza.adsdk.listener.OnAdListener;
import com.calroza.adsdk.utils.ScreenUtils;
import com.calroza.adsdk.widget.AutoScrollViewPager;

/**
 * 横幅广告视图：轮播图、广告标、logo 和关闭按钮
 */
public class AdBanner extends RelativeLayout {
    private AutoScrollViewPager viewPager;
    private ImageView adIcon;
    private ImageView logo;
    private ImageView closeButton;

    public AdBanner(Context context) {
        super(context);
        // Added first, so the views added after it draw on top of the pager.
        viewPager = new AutoScrollViewPager(context);
        // 640x100 的横幅比例
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.getScreenWidth(context) * 100 / 640));

        adIcon = new ImageView(context);
        adIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        // These sizes are raw pixels, not dp, so the badge and logo look smaller on denser
        // screens.
        LayoutParams params = new LayoutParams(50, 26);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        addView(adIcon, params);

        logo = new ImageView(context);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        params = new LayoutParams(40, 42);
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        addView(logo, params);

        closeButton = new ImageView(context);
        closeButton.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel));
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(ALIGN_PARENT_TOP);
        addView(closeButton, params);
        // 没有监听器时关闭按钮也能隐藏横幅
        setOnAdListener(null);
    }

    public AutoScrollViewPager getViewPager() {
        return viewPager;
    }

    public ImageView getAdIcon() {
        return adIcon;
    }

    public ImageView getLogo() {
        return logo;
    }

    public void setOnAdListener(final OnAdListener onAdListener) {
        // Each call replaces the close button's click listener, so only the last listener set
        // hears onClose.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The banner is hidden before the listener runs, so it stays hidden even if
                // onClose throws.
                setVisibility(GONE);
                if (onAdListener != null) {
                    onAdListener.onClose();
                }
            }
        });
    }
}
