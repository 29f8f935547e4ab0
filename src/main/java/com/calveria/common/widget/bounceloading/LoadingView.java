/*
 * Runs a bouncing loading animation: a shape image drops by translationDistance while an indicator
 * below it shrinks sideways. The shape then switches to the next frame bitmap and rises while the
 * indicator widens again. hideAnimation and showAnimation each start the other from their end
 * listener, and each builds its AnimatorSet once and reuses it. The child views come from
 * load_view in onFinishInflate, so most methods need that to have run. The loop starts 300ms after
 * inflation, 300ms after attach when visible, or 150ms after setVisibility(VISIBLE), and
 * stopLoading breaks it on detach or any other visibility.
 */
package com.calveria.common.widget.bounceloading;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build.VERSION_CODES;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calveria.common.R;

import java.util.ArrayList;

/**
 *  Loading View
 */
public class LoadingView extends FrameLayout {

    /**
     * Resource id of the prompt's text appearance, or -1 when the attribute is absent.
     */
    private int mTextAppearance;
    /**
     * Index into frames of the bitmap on the shape. It is advanced before use, so the first drop
     * shows frames.get(1) when there are at least two.
     */
    private int mCurrentIndex;
    private int mDuration = 400;
    private String loadingText;
    private TextView promptView;
    private ImageView loadingShape;
    private ImageView indicationView;
    /**
     * Bitmap shown after each drop; stays null until a drop ends with frames present.
     */
    private Bitmap currentFrame;
    private ArrayList<Bitmap> frames;
    private AnimatorSet showAnimator;
    private AnimatorSet hideAnimator;
    /**
     * Static, so all instances share one value; each onFinishInflate overwrites it with 30dp in
     * that view's density.
     */
    private static float translationDistance = 200;
    /**
     * Public, and read only when an animator is built, so a change reaches only animators built
     * afterwards.
     */
    public float interpolatorFactor = 1.2f;

    public LoadingView(Context context) {
        super(context);
        init(context, null);
        // Made in code, so no inflater calls onFinishInflate, which adds the child views.
        onFinishInflate();
    }

    public LoadingView(Context context,AttributeSet attrs) {
        super(context, attrs, 0);
        init(context, attrs);
    }


    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(VERSION_CODES.LOLLIPOP)
    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        // With null attrs, as from the one-argument constructor, both values fall back: the text
        // is null and the appearance is -1.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LoadingView);
        loadingText = typedArray.getString(R.styleable.LoadingView_loadingText);
        mTextAppearance = typedArray.getResourceId(R.styleable.LoadingView_loadingTextAppearance, -1);

        typedArray.recycle();
        //帧索引
        mCurrentIndex = 0;
        frames = new ArrayList<>();
    }

    public int dpToPx(float dpValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 30dp at density 2.75 is 82.5 + 0.5, cut to 83 pixels.
        return (int) (dpValue * scale + 0.5f);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Inflated without a parent and added below with centred wrap-content params, so
        // load_view's root layout params are not used.
        View loadView = LayoutInflater.from(getContext()).inflate(R.layout.load_view, null);
        translationDistance = dpToPx(30);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        loadingShape = (ImageView) loadView.findViewById(R.id.shapeLoadingView);
        indicationView = (ImageView) loadView.findViewById(R.id.indication);
        promptView = (TextView) loadView.findViewById(R.id.promptTV);

        if (mTextAppearance != -1) {
            promptView.setTextAppearance(getContext(), mTextAppearance);
        }
        // setLoadingText needs promptView, which exists only from this point on.
        setLoadingText(loadingText);

        addView(loadView, params);
        // The loop begins with a drop, not a rise.
        postHide(300);
    }

    //显示或隐藏动画
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hideAnimation();
        }
    };

    private void postHide(long delayMillis) {
        // A drop already in progress is left alone rather than restarted. Otherwise any pending
        // start is replaced, so at most one is queued.
        if (hideAnimator != null && hideAnimator.isRunning()) {
            return;
        }
        removeCallbacks(hideRunnable);
        if (delayMillis > 0) {
            postDelayed(hideRunnable, delayMillis);
        } else {
            post(hideRunnable);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the loop again after onDetachedFromWindow stopped it, as inflation first did.
        if (getVisibility() == VISIBLE) {
            postHide(300);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopLoading();
    }

    //去除动画
    private void stopLoading() {
        if (showAnimator != null) {
            // The show and hide animations start each other from their end listeners. Removing the
            // listeners before the cancel, which calls them too, ends that chain. The animators are
            // dropped, so the next start builds them with their listeners again.
            showAnimator.removeAllListeners();
            for (Animator animator : showAnimator.getChildAnimations()) {
                animator.removeAllListeners();
            }
            if (showAnimator.isRunning()) {
                showAnimator.cancel();
            }
            showAnimator = null;
        }
        if (hideAnimator != null) {
            hideAnimator.removeAllListeners();
            for (Animator animator : hideAnimator.getChildAnimations()) {
                animator.removeAllListeners();
            }
            if (hideAnimator.isRunning()) {
                hideAnimator.cancel();
            }
            hideAnimator = null;
        }
        removeCallbacks(hideRunnable);
    }

    //可见状态
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // VISIBLE schedules a drop after 150ms; GONE or INVISIBLE cancels the animators and any
        // pending start.
        if (visibility == VISIBLE) {
            postHide(150);
        } else {
            stopLoading();
        }
    }

    public void setLoadingText(CharSequence loadingText) {
        // Null or empty text hides the prompt entirely.
        if (TextUtils.isEmpty(loadingText)) {
            promptView.setVisibility(GONE);
        } else {
            promptView.setVisibility(VISIBLE);
        }
        promptView.setText(loadingText);
    }

    public void addFrameResources(@DrawableRes int... resources) {
        if (resources == null || resources.length <= 0) {
            return;
        }
        // A missing resource throws and ends the loop, keeping the frames decoded before it.
        // decodeResource returns null for a resource it cannot decode, and addFrame skips that.
        try {
            for (int resId : resources) {
                addFrame(BitmapFactory.decodeResource(getResources(), resId));
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    public void addFrame(Bitmap frame) {
        // Frames are appended and never removed, so repeated calls make the cycle longer.
        if (frame != null) frames.add(frame);

    }

    /**
     * Only affects animators not built yet, because each is built once and reused until a stop.
     */
    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    /**
     *  显示动画
     */
    public void showAnimation() {
        // Built on first call after creation or a stop. Duration, interpolatorFactor and
        // translationDistance are captured at that moment.
        if (showAnimator == null) {
            // The shape rises from translationDistance back to 0 while the indicator widens from
            // 0.2 to full scaleX.
            ObjectAnimator showTranslation = ObjectAnimator.ofFloat(loadingShape, "translationY", translationDistance, 0);
            ObjectAnimator scaleShape = ObjectAnimator.ofFloat(indicationView, "scaleX", 0.2f, 1);

            showTranslation.setDuration(mDuration);
            showTranslation.setInterpolator(new DecelerateInterpolator(interpolatorFactor));

            showAnimator = new AnimatorSet();
            // Set on the AnimatorSet, this duration also applies to each child, scaleShape
            // included.
            showAnimator.setDuration(mDuration);
            showAnimator.playTogether(showTranslation, scaleShape);

            showAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) { }
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Ending a rise starts the next drop, which keeps the loop going until
                    // stopLoading removes this listener.
                    hideAnimation();
                }
                @Override
                public void onAnimationCancel(Animator animation) { }
                @Override
                public void onAnimationRepeat(Animator animation) { }
            });
        }

        showAnimator.start();
    }

    /**
     *  下落动画，结束时切换到下一帧
     */
    public void hideAnimation() {
        if (hideAnimator == null) {
            ObjectAnimator hideTranslation = ObjectAnimator.ofFloat(loadingShape, "translationY", 0, translationDistance);
            ObjectAnimator scaleShape = ObjectAnimator.ofFloat(indicationView, "scaleX", 1.0f, 0.2f);

            hideTranslation.setDuration(mDuration);
            // AccelerateInterpolator speeds up the fall, mirroring the decelerating rise.
            hideTranslation.setInterpolator(new AccelerateInterpolator(interpolatorFactor));

            hideAnimator = new AnimatorSet();
            hideAnimator.setDuration(mDuration);
            hideAnimator.playTogether(hideTranslation, scaleShape);

            hideAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) { }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Frames cycle: with 4 frames, index 3 wraps to 0. With none, currentFrame
                    // keeps its last value.
                    if (frames != null && !frames.isEmpty()) {
                        mCurrentIndex++;
                        if (mCurrentIndex >= frames.size()) {
                            mCurrentIndex = 0;
                        }
                        currentFrame = frames.get(mCurrentIndex);
                    }
                    // The frame is swapped while the shape is at its lowest point, before it
                    // rises.
                    loadingShape.setImageBitmap(currentFrame);
                    showAnimation();
                }

                @Override
                public void onAnimationCancel(Animator animation) { }

                @Override
                public void onAnimationRepeat(Animator animation) { }
            });
        }

        hideAnimator.start();
    }
}
