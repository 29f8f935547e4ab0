/*
 * Sets an image view's height from its measured width and a width-to-height ratio. The ratio comes
 * from the RatioLayout ratio attribute, with 16:9 as the default.
 */
package com.calveria.common.widget.banner;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calveria.common.R;

/**
 * 按比例拉伸
 */
public class RatioImageView extends ImageView {
    private float ratio = 0;

    public RatioImageView(Context context) {
        this(context, null);
    }

    public RatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray params = context.obtainStyledAttributes(attrs, R.styleable.RatioLayout);
        ratio = params.getFloat(R.styleable.RatioLayout_ratio, 16f / 9f);
        params.recycle();
    }

    public void setRatio(float ratio) {
        // Takes effect on the next measure pass; nothing here requests one.
        this.ratio = ratio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (ratio != 0) {
            // Width 1080 at 16:9 gives 1080 / 1.778 = 607.5, cut to 607 and set as an exact
            // height. A ratio of 0 keeps the parent's height spec.
            int height = (int) (width / ratio);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
