/*
 * Shows a row of ad images in a ViewPager, with a dot per image, and moves through them on its
 * own. setList builds one image view per ad that has a picture URL and hands them to
 * HeaderBannerAdapter. It then rebuilds the dots and the page listener that lights them, and
 * starts a background thread. That thread posts message 0 to mHandler every 5 seconds, and the
 * handler moves the pager on the thread that built this view. Attaching to a window clears the
 * stopped flag and starts the thread; detaching stops it.
 */
package com.calveria.common.widget.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calveria.common.R;
import com.calveria.common.bean.ADBean;
import com.calveria.common.utils.DisplayUtils;
import com.calveria.common.utils.ImageLoader;
import com.calveria.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 头部广告栏
 */
public class HeaderBannerView extends RelativeLayout {

    private LinearLayout indicatorContainer;// 指示器
    private ViewPager viewPager;
    private Context mContext;
    private ImageLoader imageLoader;
    private OnBannerClickListener bannerClickListener;// 广告条点击事件监听器
    private List<ADBean> adList;// 小条目list
    private List<View> views;// 图片view
    /**
     * Shared with the scroll thread, hence volatile.
     */
    private volatile boolean stopped = false;
    private volatile Thread mThread;
    private String imgSuffix = "_750_320";

    public HeaderBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public HeaderBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HeaderBannerView(Context context) {
        super(context);
        init(context);
    }

    public void setOnClickBannerListener(OnBannerClickListener l) {
        bannerClickListener = l;
    }

    private void init(Context c) {
        mContext = c;
        views = new ArrayList<>();
        imageLoader = new ImageLoader(mContext);
        //布局导入
        LayoutInflater.from(mContext).inflate(R.layout.view_banner_layout, this);
        //轮播图区域
        viewPager = (ViewPager) findViewById(R.id.vp_ad);
        //指示器区域
        indicatorContainer = (LinearLayout) findViewById(R.id.ll_index_container);
    }

    /**
     * 图片切换
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // mHandler is built with no looper argument, so it handles messages on the thread that
            // constructed this view, which lets the scroll thread move the pager through it.
            int index = 0;
            if (msg.what == 0) {
                // Two views give the adapter a count of 2, so the next page is taken modulo 2,
                // alternating 0 and 1. With three or more, the count is 5000000 and the pager just
                // moves one page ahead.
                if (views.size() == 2) {
                    index = viewPager.getCurrentItem() + 1;
                    viewPager.setCurrentItem(index % views.size());
                }
                // Viewpager的循环实现重点部分
                else
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        }
    };

    /**
     * 设置adList
     */
    public void setList(List<ADBean> list) {
        // A null or empty list changes nothing and keeps the current pages and scrolling.
        if (list == null || list.isEmpty())
            return;
        adList = list;
        views.clear();// 移除以前存在的ADView
        int len = adList.size();
        for (int i = 0; i < len; i++) {
            String url = adList.get(i).picUrl;
            // Only entries with a non-empty picUrl get a page, so views can be shorter than
            // adList.
            if (StringUtils.isEmpty(url)) continue;
            // The click index passed is i, the position in adList, which differs from the page
            // index once an entry has been skipped.
            View bannerView = createBannerItem(url, i);
            views.add(bannerView);
        }

        // 为ViewPager配置Adapter
        HeaderBannerAdapter adapter = new HeaderBannerAdapter(mContext, views);
        viewPager.setAdapter(adapter);

        // 根据个数，创建圆点并添加到容器
        createIndicators(views.size());
        // 为ViewPager页面滚动时做监听
        addPageChangeListener();
        // 自动切换
        startAutoScroll();
    }

    public List<ADBean> getList() {
        return adList;
    }

    /**
     * Only affects images created by later setList calls.
     */
    public void setImgPixel(String pixel) {
        imgSuffix = pixel;
    }

    /**
     * 创建一个条目
     */
    private View createBannerItem(String imgUrl, final int position) {
        View view = DisplayUtils.inflate(R.layout.view_banner_img);
        ImageView imageview = (ImageView) view.findViewById(R.id.imageview);
        // Network URLs get the size suffix before loading, so a.jpg becomes a.jpg_750_320 by
        // default, with a placeholder shown meanwhile.
        if (!imgUrl.startsWith("drawable://")) {
            imgUrl = imgUrl + imgSuffix;
            imageLoader.loadImage(imgUrl, R.drawable.image_placeholder, imageview);
        } else {
            int resId = Integer.parseInt(imgUrl.substring("drawable://".length()));
            imageLoader.loadImageRes(resId, imageview);
        }
        imageview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after setList still receives
                // clicks.
                if (bannerClickListener != null)
                    bannerClickListener.onBannerClick(position);
            }
        });
        return view;
    }

    /**
     * 根据个数创建指示器
     */
    private void createIndicators(int size) {
        // Old dots are removed first so that repeated setList calls do not stack them. size
        // matches the page count, so onPageSelected can index the children by position modulo
        // size.
        indicatorContainer.removeAllViews();
        for (int i = 0; i < size; i++) {
            ImageView imageView = new ImageView(mContext);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DisplayUtils.dp2px(6), DisplayUtils.dp2px(6));
            // Each dot is 6dp square, with a 7dp gap before all but the first. The enabled dot
            // marks the current page, starting with the first.
            if (i != 0) {
                lp.leftMargin = DisplayUtils.dp2px(7);
            }
            imageView.setLayoutParams(lp);
            imageView.setBackgroundResource(R.drawable.xml_round_orange_grey_sel);
            imageView.setEnabled(false);
            if (i == 0)
                imageView.setEnabled(true);
            indicatorContainer.addView(imageView);
        }
    }

    /**
     * 为ViewPager页面滚动时做监听
     */
    private void addPageChangeListener() {
        // Clearing first keeps a single listener even when setList runs several times.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (views == null || views.isEmpty())
                    return;
                int view_size = views.size();
                // With 3 views, page 7 lights dot 1.
                int currentIndex = position % view_size;
                for (int i = 0; i < view_size; i++) {
                    indicatorContainer.getChildAt(i).setEnabled(false);
                    if (i == currentIndex)
                        indicatorContainer.getChildAt(i).setEnabled(true);
                }
            }
        });
    }

    /**
     * 多于一张图时每5秒切换一次
     */
    private void startAutoScroll() {
        // None or one image leaves nothing to scroll to, so no thread starts.
        if (views == null || views.size() <= 1)
            return;
        // One thread runs per view. Later setList calls reuse it.
        if (mThread == null) {
            // The thread only sleeps and posts; every pager change happens in mHandler.
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // A thread that stopAutoScroll let go of ends after its current sleep.
                    while (!stopped && mThread == Thread.currentThread()) {
                        SystemClock.sleep(5000);
                        mHandler.sendEmptyMessage(0);
                    }
                }
            });
            mThread.start();
        }
    }

    public void stopAutoScroll() {
        // The loop ends after its current sleep. Only onAttachedToWindow clears stopped, so a later
        // setList alone does not scroll again.
        stopped = true;
        mThread = null;
        // Drops any move that was posted but not yet handled.
        if (mHandler != null && mHandler.hasMessages(0))
            mHandler.removeMessages(0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Scrolls again after onDetachedFromWindow stopped it.
        stopped = false;
        startAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAutoScroll();
    }

    /**
     * 滚动广告点击事件监听器
     */
    public interface OnBannerClickListener {
        void onBannerClick(int index);
    }
}
