/*
 * Builds the interstitial layout in code: a white RelativeLayout holding a hidden text view, a
 * full-width ad image and a close button pinned top-right. Icon and logo views are added on their
 * first request. InterstitialAdManager fills the image, wires the close button and asks for the
 * icon and logo when it shows the ad.
 */
package com.calroza.adsdk.view.interstitial;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calroza.adsdk.utils.ScreenUtils;

public class InterstitialAdView extends RelativeLayout {

    private ImageView closeButton;
    private TextView textView;
    private ImageView adImageView;
    private ImageView logoView;
    private ImageView adIconView;
    Context context;

    public InterstitialAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(attrs);
    }

    public InterstitialAdView(Context context) {
        super(context);
        this.context = context;
        init(null);
    }

    /**
     * Children are added as text, image, then close button; the button comes last, so it draws
     * over the image in the top-right corner.
     */
    private void init(AttributeSet attrs) {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        setBackgroundColor(Color.WHITE);
        setLayoutParams(params);

        initTextView();
        initAdImage();
        initCloseButton();

    }


    private void initCloseButton() {
        closeButton = new ImageView(context);
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        closeButton.setLayoutParams(params);
        closeButton.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel));
        addView(closeButton);
    }

    private void initAdImage() {
        adImageView = new ImageView(context);
        LayoutParams params = new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // The minimum height is screen width times 6000/8640; a 1080-pixel-wide screen gives 750.
        // With adjustViewBounds, the loaded picture keeps its aspect ratio.
        adImageView.setMinimumHeight((int) ((6000.0 / 8640.0) * ScreenUtils.getScreenWidth(context)));
        adImageView.setAdjustViewBounds(true);
        adImageView.setLayoutParams(params);
        addView(adImageView);
    }

    private void initTextView() {
        textView = new TextView(context);
        textView.setWidth(LayoutParams.FILL_PARENT);
        textView.setHeight(LayoutParams.WRAP_CONTENT);
        textView.setText("text");
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(14);
        textView.setVisibility(View.GONE);
        addView(textView);
    }

    public ImageView getAdIcon() {
        try {
            if (adIconView == null) {
                // Created on first call at 75 by 39 pixels on the left edge; later calls return
                // the same view, and any failure returns null.
                LayoutParams params = new LayoutParams(75, 39);
                adIconView = new ImageView(context);
                adIconView.setScaleType(ImageView.ScaleType.FIT_XY);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                addView(adIconView, params);
            }
            return adIconView;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    public ImageView getLogo() {
        try {
            if (logoView == null) {
                // 50 by 50 pixels, left-aligned with an 80-pixel margin, so it sits just right of
                // the 75-pixel icon.
                LayoutParams params = new LayoutParams(50, 50);
                logoView = new ImageView(context);
                logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                params.leftMargin = 80;
                addView(logoView, params);
            }
            return logoView;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public ImageView getCloseButton() {
        return closeButton;
    }

    public TextView getTextView() {
        return textView;
    }

    /**
     * Carries the ADModel tag and the click and touch listeners set by InterstitialAdManager.
     */
    public ImageView getAdimageView() {
        return adImageView;
    }

}
