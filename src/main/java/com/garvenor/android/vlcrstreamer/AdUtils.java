package com.garvenor.android.vlcrstreamer;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;

public class AdUtils {

    public static int mMyAdIndex;
    public static boolean mAdViewOn;
    /**
     * Return true if ads should be displayed on tablet
     * @param context Current context
     * @return true if ads should be displayed on tablet
     */
    public static boolean AdvertsForTablet(Context context) {
        return (main.ScreenIsLarge(context));
    }

    /**
     * Create a FrameLayout view called MoPubView
     * @param context Current context
     * @param id Id of the view
     * @return MoPubView
     */
    public static FrameLayout createMoPubView(Context context, int id) {
        FrameLayout mopubView=new FrameLayout(context);
        mopubView.setId(id);

        return mopubView;
    }

    /**
     * Sets up the ad view and its text switcher, then shows the first ad
     * @param moPubView Ad container view
     * @param context Current context
     * @param adText Text switcher showing the ad text
     * @param mVideoAdClose Close button of the ad
     * @param margin Left margin of the close button while the ad view is on
     * @param timer VideoView ad timer
     */
    public static void InitAdView(FrameLayout moPubView, final Context context, TextSwitcher adText, Button mVideoAdClose, int margin, IVideoViewAdTimer timer)
    {
        //Set text view layout
        UpdateAdViewLayout(moPubView,context,mVideoAdClose,adText,margin);

        //Set gravity to top left
        moPubView.setForegroundGravity(Gravity.TOP|Gravity.START);

        //Set adtext text switcher
        adText.setFactory(() -> {
            // create a customized textview for text switcher
            AutoResizeTextView myText = new AutoResizeTextView(context);
            myText.setGravity(Gravity.CENTER);
            myText.setTextSize(24);
            myText.setMaxTextSize(24);
            myText.setLines(3);
            myText.setTextColor(context.getResources().getColor(R.color.solid_white));
            myText.setLayoutParams(new TextSwitcher.LayoutParams(TextSwitcher.LayoutParams.MATCH_PARENT,TextSwitcher.LayoutParams.MATCH_PARENT));
            return myText;
        });
        Animation fadein = AnimationUtils.loadAnimation(context,
                android.R.anim.fade_in);
        Animation fadeout = AnimationUtils.loadAnimation(context,
                android.R.anim.fade_out);

        adText.setInAnimation(fadein);
        adText.setOutAnimation(fadeout);

        // This must run after setFactory, because TextSwitcher.setText uses the views the factory
        // makes.
        ShowNextAd(adText,context);
    }
    /**
     * Shows the next ad text in adText. The context must be an Activity because setText is posted
     * to its UI thread, so callers may run on any thread. A null adText returns before mMyAdIndex
     * changes.
     */
    public static void ShowNextAd(TextSwitcher adText, Context context)
    {
        if (adText==null)
            return;
        mMyAdIndex = main.GetMyAdsNextAddIndex(context);
        // -1 means there is no ad to show; mMyAdIndex stays -1 and the current text is kept.
        if(mMyAdIndex==-1) return;
        String adtext = main.GetMyAdsSingleAdText(mMyAdIndex);
        if (adtext==null)
            return;
        ((Activity)context).runOnUiThread(() -> adText.setText(adtext));
    }
    /**
     * adView and AdClose must already have layout params, since their width and height are copied
     * into new RelativeLayout params.
     */
    public static void UpdateAdViewLayout(FrameLayout adView,Context context, Button AdClose, TextSwitcher adText, int margin) {
        if (adView==null) return;

        //Screen width in DPI
        int width=context.getResources().getDisplayMetrics().widthPixels;

        int rwidth= main.CalcRealToDPI(context,width);

        boolean showAd=false;

        // Tablets need a converted width above 818 and other screens above 360. For example, 600
        // hides the ad on a tablet but shows it on a phone.
        if(AdvertsForTablet(context)) {       //If ad supported on tablets
            if(rwidth > 818) showAd=true;               //If tablet is large enough - show ad
        } else if(rwidth > 360) showAd=true;       //If screen is wide enough - show ad

        //Set size and position of AdView
        RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(adView.getLayoutParams());
        // A shown ad is aligned to the left. Otherwise it is centred, and it is always kept at the
        // bottom.
        if(showAd) lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        else lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        adView.setLayoutParams(lp);

        //Set location and position of Close button
        lp=new RelativeLayout.LayoutParams(AdClose.getLayoutParams());
        // While the ad view is on, the close button and text follow showAd and are offset by
        // margin. Otherwise they are always visible with no margin.
        if(mAdViewOn)
        {
            if(showAd) {
                AdClose.setVisibility(View.VISIBLE);
                adText.setVisibility(View.VISIBLE);
            }
            else {
                AdClose.setVisibility(View.INVISIBLE);
                adText.setVisibility(View.INVISIBLE);
            }
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.setMargins(margin,0,0,0);
        }
        else
        {
            AdClose.setVisibility(View.VISIBLE);
            adText.setVisibility(View.VISIBLE);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.setMargins(0,0,0,0);
        }

        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        AdClose.setLayoutParams(lp);
    }

}
