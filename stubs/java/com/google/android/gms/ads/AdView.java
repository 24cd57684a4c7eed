// Stand-in for the Google Mobile Ads SDK's banner view (play-services-ads), which is not served
// here. No ads service is rebuilt: this is a plain View that loads nothing, draws nothing and
// measures to zero size, so adding it to a layout leaves the layout as it was.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Extends View here; the Google Mobile Ads AdView is a ViewGroup.
 */
public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    // No ad is ever requested, so the unit id is not kept.
    public void setAdUnitId(String adUnitId) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }
}
