/*
 * Shows the paged message center list. The base page fragment calls loadData for the current page,
 * which passes listCallback to the message API. Replies are parsed with the Gson type from getType
 * into pages of MessageBean, which ItemAdapter renders. A new-message event resets the list, and
 * the pay button in a row opens the order tabs.
 */
package com.calveria.plugin.message;

import android.content.Intent;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.reflect.TypeToken;
import com.calveria.common.base.refresh.BaseListAdapter;
import com.calveria.common.base.refresh.BasePageFragment;
import com.calveria.common.bean.Event;
import com.calveria.common.bean.MessageBean;
import com.calveria.common.bean.PageBean;
import com.calveria.common.bean.ResultBean;
import com.calveria.common.core.api.LockApi;
import com.calveria.common.core.prefs.AppPrefs;
import com.calveria.common.utils.DisplayUtils;
import com.calveria.plugin.order.OrderTabActivity;

import java.lang.reflect.Type;
import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @description: 消息中心主界面
 */
@Route(path = "/message/main")
public class MessageFragment extends BasePageFragment<MessageBean> {


    @Override
    protected BaseListAdapter<MessageBean> createAdapter() {
        return new ItemAdapter(this);
    }

    @Override
    protected Type getType() {
        // The anonymous TypeToken subclass keeps the full generic type, so the reply parses into a
        // ResultBean of PageBean of MessageBean rather than untyped maps.
        return new TypeToken<ResultBean<PageBean<MessageBean>>>() {
        }.getType();
    }

    @Override
    protected void loadData() {
        HashMap<String,String> params = new HashMap<>();
        params.put("page", String.valueOf(currentPage));
        // Page size is fixed at 20; currentPage is kept by the base class.
        params.put("pageSize", String.valueOf(20));
        params.put("customerId", AppPrefs.getPersonId());

        LockApi.getMessageList(context, params, listCallback);
    }

    @Override
    protected void onEmpty() {
        emptyView.showMessage(DisplayUtils.getString(R.string.no_msgs));
        super.onEmpty();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshByANewMsg(Event.ANewsHasCommingInEvent event){
        //收到新消息时全量刷新
        resetList();
    }

    @Override
    public int getTitleRes() {
        return R.string.title_fragment_msgcenter;
    }

    @Override
    protected void initListView() {
        super.initListView();
        // Dividers are removed. The cast in the next statement holds because createAdapter returns
        // an ItemAdapter.
        mListView.setDividerHeight(0);
        // 消息里的“去支付”打开订单
        ((ItemAdapter) adapter).goPayListener = () -> startActivity(new Intent(context, OrderTabActivity.class));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the message-center-showing flag in preferences whenever the screen leaves the
        // foreground.
        AppPrefs.setMessageCenterShowing(false);
    }
}
