/*
 * Home screen for finding rooms: a header with a city label, search box, message entry, banner
 * carousel and shortcut tiles, above a paged list of recommended rooms. loadData drives each load:
 * it refreshes the banner through LockApi.fetchBanners and requests one page of rooms, which the
 * base page class parses with getType and shows through RoomListAdapter. The current city lives in
 * AppPrefs; saveCity writes it and posts CityHasChangeEvent. The changeCity, login, logout,
 * refresh and pull-to-refresh paths all end in resetList, which scrolls back to the top before the
 * base class reloads. The location flow compares the located city with the saved one and offers to
 * switch.
 */
package com.calveria.plugin.housing;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.listener.SimpleMultiPurposeListener;
import com.calveria.common.CommonUiHelper;
import com.calveria.common.base.RoomSelector;
import com.calveria.common.base.refresh.BasePageFragment;
import com.calveria.common.base.refresh.BaseListAdapter;
import com.calveria.common.callback.RefreshCallback;
import com.calveria.common.bean.ADBean;
import com.calveria.common.bean.CityVo;
import com.calveria.common.bean.Event;
import com.calveria.common.bean.PageBean;
import com.calveria.common.bean.ResultBean;
import com.calveria.common.bean.RoomRegisterVo;
import com.calveria.common.core.api.LockApi;
import com.calveria.common.core.api.callback.ApiCallback;
import com.calveria.common.core.dao.city.CityDao;
import com.calveria.common.core.dialog.MessageDialogs;
import com.calveria.common.core.prefs.AppPrefs;
import com.calveria.common.permission.PermissionCallback;
import com.calveria.common.permission.PermissionUtils;
import com.calveria.common.utils.PermissionConstants;
import com.calveria.common.utils.StringUtils;
import com.calveria.common.utils.DisplayUtils;
import com.calveria.common.utils.LoginHelper;
import com.calveria.common.widget.ObservableScrollView;
import com.calveria.common.widget.banner.HeaderBannerView;
import com.calveria.lib.lbs.LocationHelper;
import com.calveria.lib.lbs.LocationInfo;
import com.calveria.lib.network.volley.VolleyError;
import com.calveria.plugin.housing.search.RoomListAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 找房进房
 */
@Route(path = "/housing/main")
public class HousingFragment extends BasePageFragment<RoomRegisterVo> implements RefreshCallback {

    /**
     * Carousel fed by setBanners: the fetched ADBean list when there is one, otherwise the
     * one-item default from showDefaultBanner.
     */
    private HeaderBannerView bannerView;
    private List<ADBean> adList = Collections.synchronizedList(new ArrayList<ADBean>());
    /**
     * Started only from requestLocationPermission once the permission is granted; its result
     * listener is attached in onPageCreated, and only when a city is already saved.
     */
    private LocationHelper locationHelper = new LocationHelper(DisplayUtils.getContext());

    private View titleRootView;
    private View dividerView;
    private ImageView locationIcon;
    private ImageView messageIcon;

    private LinearLayout locationLayout;
    private TextView searchText;
    private LinearLayout messageLayout;
    private TextView cityText;
    private ObservableScrollView scrollView;
    /**
     * Unread-notice dot. onResume sets it either way, while refreshByANewMsg can only show it.
     */
    private ImageView noticeImage;

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.fragment_housing;
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_autowraped_listview;
    }


    @Override
    public void initView(@NonNull View view) {
        super.initView(view);
        titleRootView = view.findViewById(R.id.titleRoot);
        // Focus is turned off on the list that sits inside the scroll view.
        mListView.setFocusable(false);
        refreshLayout.setOnMultiPurposeListener(new SimpleMultiPurposeListener() {

            @Override
            public void onHeaderMoving(RefreshHeader refreshHeader, boolean isDragging, float percent, int offset, int headerHeight, int extendHeight) {
            }
        });

        bannerView = (HeaderBannerView) view.findViewById(R.id.banner);
        dividerView = view.findViewById(R.id.divider);// 底部分割条

        locationIcon = (ImageView) view.findViewById(R.id.iv_loc);// 地址图标
        messageIcon = (ImageView) view.findViewById(R.id.iv_msg);// 消息图标

        locationLayout = (LinearLayout) view.findViewById(R.id.location);// 定位控件
        searchText = (TextView) view.findViewById(R.id.search);// 搜索控件
        messageLayout = (LinearLayout) view.findViewById(R.id.ly_msg);// 消息中心
        cityText = (TextView) view.findViewById(R.id.city);
        scrollView = (ObservableScrollView) view.findViewById(R.id.scrollView);

        noticeImage = (ImageView) view.findViewById(R.id.notice);

        initBanner();
        // Opens the rent list with both rent flags false and an empty keyword; the morehouses tile
        // builds the same bundle.
        view.findViewById(R.id.ly_zhangjianggongyu).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("isAllRent", false);
                bundle.putBoolean("isJoinRent", false);
                bundle.putString("keyword", "");
                CommonUiHelper.openRentList(context, bundle);
            }
        });

        view.findViewById(R.id.ly_youth).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Opens the room list with all three filters empty; several of the tiles below do
                // the same.
                CommonUiHelper.openRoomList(context, "", "", "");

            }
        });

        view.findViewById(R.id.ly_maphouse).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUiHelper.openMap(context);
            }
        });
        view.findViewById(R.id.my_family).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUiHelper.openFamily();


            }
        });
        view.findViewById(R.id.meilizhangjiang).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUiHelper.openRoomList(context, "", "", "");


            }
        });
        view.findViewById(R.id.zhaizaizhangjiang).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUiHelper.openRoomList(context, "", "", "");

            }
        });
        view.findViewById(R.id.chihewanle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUiHelper.openRoomList(context, "", "", "");

            }
        });
        view.findViewById(R.id.zhangjianggongyu).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUiHelper.openRoomList(context, "", "", "");

            }
        });
        view.findViewById(R.id.zhaizaizhangjiang_huangxiu).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUiHelper.openRoomList(context, "", "", "");

            }
        });
        view.findViewById(R.id.zhaizaizhangjiang_xiangnan).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same room list, but with a fixed name as the second filter and the other two
                // filters empty.
                CommonUiHelper.openRoomList(context, "", "医谷酒店式公寓", "");

            }
        });
        view.findViewById(R.id.morehouses).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("isAllRent", false);
                bundle.putBoolean("isJoinRent", false);
                bundle.putString("keyword", "");
                CommonUiHelper.openRentList(context, bundle);
            }
        });
    }

    /**
     * 获取广告数据
     */
    private void loadBanners(String roomId) {
        // The second argument is an empty string and the room id goes last. A successful result
        // with data replaces the banner; success with null or empty data, or an unsuccessful
        // result, falls back to the default banner; a network error leaves the current banner as
        // it is.
        LockApi.fetchBanners(context, "", new ApiCallback() {
                    @Override
                    protected void onSuccess(Object result) {
                        handleResult((ResultBean) result);
                    }

                    @Override
                    protected void onError(VolleyError error) {
                        // fail
                    }

                    protected void handleResult(ResultBean<List<ADBean>> resultBean) {
                        if (resultBean.isSuccess()) {
                            if (resultBean.getData() == null || resultBean.getData().isEmpty()) {
                                showDefaultBanner();
                            } else {
                                setBanners(resultBean.getData());
                            }
                        } else {
                            showDefaultBanner();
                        }
                    }
                },
                roomId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // INVISIBLE rather than GONE, so the header layout keeps the dot's space whether or not
        // there is an unread notice.
        noticeImage.setVisibility(AppPrefs.hasUnreadNotice() ? View.VISIBLE : View.INVISIBLE);
    }

    private void initBanner() {
        bannerView.setImgPixel("");
        // 点击banner监听
        bannerView.setOnClickBannerListener(new HeaderBannerView.OnBannerClickListener() {
            @Override
            public void onBannerClick(int position) {
                List<ADBean> list = bannerView.getList();
                // Reads the list back from the view and checks the position, so a click that does
                // not match a current item does nothing.
                if (list != null && !list.isEmpty() && position < list.size()) {
                    ADBean bean = list.get(position);
                    String link = bean.link;
                    if (!StringUtils.isEmpty(link)) {
                        if (!link.startsWith("http")) {
                            link = "http://" + link;
                        }
                        CommonUiHelper.openWebPage(context, link, bean.title);
                    }
                }
            }
        });
        // Shows the local image at once, so the carousel has content before any fetch returns or
        // when the user is logged out.
        showDefaultBanner();
    }

    private void showDefaultBanner() {
        ADBean bean = new ADBean();
        bean.picUrl = "drawable://" + R.drawable.bg_housing_banner;
        List<ADBean> list = new ArrayList<>();
        list.add(bean);
        setBanners(list);
    }

    private void setBanners(List<ADBean> list) {
        // An empty list is ignored, so the carousel keeps whatever it showed before.
        if (!list.isEmpty()) {
            bannerView.setList(list);
        }
    }

    @Override
    protected Type getType() {
        // An anonymous TypeToken subclass keeps the full generic type, ResultBean of PageBean of
        // RoomRegisterVo, which a plain class literal would lose through erasure.
        return new TypeToken<ResultBean<PageBean<RoomRegisterVo>>>() {
        }.getType();
    }

    @Override
    protected BaseListAdapter<RoomRegisterVo> createAdapter() {
        return new RoomListAdapter(this);
    }

    @Override
    protected void loadData() {
        // Every loadData call also refreshes the banner: logged-in users get banners for their
        // saved room id, and everyone else gets the default image.
        if (AppPrefs.isLoggedIn()) {
            loadBanners(AppPrefs.getRoomId());
        } else {
            showDefaultBanner();
        }
        Map<String, String> params = new HashMap<>();
        // The page number comes from the base class's currentPage. pageSize is fixed at 4, and the
        // city is the one saved in AppPrefs, so a city change needs a reload to take effect.
        params.put("page", String.valueOf(currentPage));
        params.put("pageSize", "4");
        params.put("cityId", AppPrefs.getCityId());
        params.put("recommend", "1");
        params.put("keyWords", "");
        params.put("selectFixedRoom", "1");
        LockApi.fetchRoomList(context, params, listCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the banner's auto-scroll when the fragment is destroyed.
        bannerView.stopAutoScroll();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void changeCity(Event.CityHasChangeEvent event) {
        // Events without a CityVo are ignored. Otherwise the label shows the new name, the list
        // scrolls to its first row and reloads for the city saveCity has already stored.
        if (event.getCityVo() != null) {
            cityText.setText(StringUtils.toString(event.getCityVo().getName()));
            mListView.smoothScrollToPosition(0);
            resetList();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {// 点击list item，出租房列表
        // Reads the row through the adapter the click came from and does nothing when it returns
        // null.
        RoomRegisterVo vo = (RoomRegisterVo) parent.getAdapter().getItem(position);
        if (vo != null) {
            // The room is stored with RoomSelector before the detail screen opens, because
            // openHouseDetail is given only the context.
            RoomSelector.select(vo);

            CommonUiHelper.openHouseDetail(context);
        }
    }

    @Override
    public void onRefreshRequest() {
        resetList();
    }

    @Override
    protected void resetList() {
        // The null check guards against events that arrive before initView has found the scroll
        // view. The header returns to the top before the base class resets the list.
        if (scrollView != null) {
            scrollView.smoothScrollTo(0, 0);
        }
        super.resetList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshAll(Event.RefreshRoomEevent event) {
        resetList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void force2GetRoomService(Event.RefreshRoomEevent event) {
        resetList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshOnLogin(Event.LoginEvent event) {
        resetList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshOnCatalogChange(Event.RefreshHomeListCatalogEvent event) {
        resetList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshOnLogout(Event.LogoutEvent event) {
        resetList();
    }

    private void requestLocationPermission() {
        // Asks for the location permission and starts locationHelper only in onGranted; on denial
        // nothing starts and the saved city stays in use.
        PermissionUtils.request(this, new PermissionCallback(context) {
            @Override
            protected void onGranted() {
                locationHelper.startLocation();
            }
        }, PermissionConstants.LOCATION);
    }

    @Override
    public void onPageCreated(@Nullable Bundle savedInstanceState) {
        // Kept final so the location listener below can compare the located city with the city
        // saved when the page was created.
        final String savedCity = AppPrefs.getCityName();
        if (StringUtils.isEmpty(savedCity)) {// 如果当前存储城市为空
            // With no saved city, it looks up a city by an empty name. A hit is saved, which also
            // posts CityHasChangeEvent, and shown in the label; a miss leaves the label empty.
            CityVo cityVo = new CityDao(context).findCity("");
            if (cityVo != null) {
                saveCity(cityVo);
                cityText.setText(cityVo.getName());
            } else {// 当前平台没有这个城市
                cityText.setText("");
            }
        } else {
            cityText.setText(savedCity);
            // The list is reloaded here only when a city was already saved.
            resetList();
            locationHelper.setOnLocationGetListener(new LocationHelper.OnLocationGetListener() {
                @Override
                public void onLocationGet(LocationInfo info) {
                    // Location results without a city name are dropped before any database lookup.
                    String city = info.getCity();
                    if (TextUtils.isEmpty(city)) {
                        return;
                    }
                    final CityVo cityVo = new CityDao(context).findCity(city);
                    // Offers to switch only when the located city exists in CityDao and its name
                    // differs from the saved one; a match, or a city the platform lacks, stays
                    // silent.
                    if (cityVo != null && !savedCity.equals(city)) {
                        // The message format takes the located city twice, and the confirm button
                        // reads "goin" followed by the city name.
                        MessageDialogs.show(context, String.format(DisplayUtils.getString(R.string.locatied_current_no_concurrent), city, city),
                                DisplayUtils.getString(R.string.cancel), DisplayUtils.getString(R.string.goin) + city, new MessageDialogs.ConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        // Confirming saves the located city, and the posted
                                        // CityHasChangeEvent then drives changeCity. Cancelling
                                        // keeps the saved city.
                                        saveCity(cityVo);
                                    }

                                    @Override
                                    public void onCancel() {
                                        // cancel
                                    }
                                });
                    }
                }
            });
        }

        locationLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {// 定位界面
                CommonUiHelper.openLocation(context, true);
            }
        });

        searchText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUiHelper.openSearch(context);
            }
        });
        messageLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {// 消息中心
                // Opening the message center goes through LoginHelper.runIfLoggedIn rather than
                // calling openMessageCenter directly.
                LoginHelper.runIfLoggedIn(context, () -> CommonUiHelper.openMessageCenter(context));
            }
        });
    }

    /**
     * 保存城市信息
     */
    private void saveCity(CityVo cityVo) {
        // A null city is ignored. Otherwise the city and its coordinates, turned into strings, are
        // written to AppPrefs before the event is posted, so subscribers read the new values.
        if (cityVo != null) {
            AppPrefs.setCity(cityVo);
            AppPrefs.setLongitude(StringUtils.toString(cityVo.getLongitude()));
            AppPrefs.setLatitude(StringUtils.toString(cityVo.getLatitude()));
            EventBus.getDefault().post(new Event.CityHasChangeEvent(cityVo));
        }
    }

    @Override
    protected boolean onFirstLoad() {
        requestLocationPermission();
        return false;
    }

    @Override
    protected void onEmpty() {
        // Sets the "no houses" text on the empty view before the base class handles the empty
        // state.
        emptyView.showMessage(DisplayUtils.getString(R.string.no_houses));
        super.onEmpty();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshByANewMsg(Event.ANewsHasCommingInEvent event) {
        // Only shows the dot, and only when logged in with an unread notice. Hiding it again is
        // left to onResume.
        if (AppPrefs.isLoggedIn()) {
            if (AppPrefs.hasUnreadNotice()) {
                noticeImage.setVisibility(View.VISIBLE);
            }
        }
    }


}
