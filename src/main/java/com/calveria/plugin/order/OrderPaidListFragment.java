/*
 * Paged list of paid orders for the current person. The base class calls loadData with its
 * currentPage and feeds the reply through listCallback, which is parsed as the type getType
 * returns. Each request asks for twenty orders per page, with bills included.
 */
package com.calveria.plugin.order;

import com.google.gson.reflect.TypeToken;
import com.calveria.common.base.refresh.BasePageFragment;
import com.calveria.common.base.refresh.BaseListAdapter;
import com.calveria.common.bean.Event;
import com.calveria.common.bean.OrderInfo;
import com.calveria.common.bean.PageBean;
import com.calveria.common.bean.ResultBean;
import com.calveria.common.core.prefs.AppPrefs;
import com.calveria.common.core.api.LockApi;
import com.calveria.common.utils.DisplayUtils;

import java.lang.reflect.Type;
import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrderPaidListFragment extends BasePageFragment<OrderInfo> {

    private boolean paySuccess = false;

    @Override
    protected BaseListAdapter<OrderInfo> createAdapter() {
        return new OrderPaidListAdapter(this);
    }


    @Override
    protected Type getType() {
        return new TypeToken<ResultBean<PageBean<OrderInfo>>>() {
        }.getType();
    }

    @Override
    protected void loadData() {
        HashMap<String, String> args = new HashMap<>();
        args.put("payerId", AppPrefs.getPersonId());
        args.put("includeBills", "true");
        args.put("queryType", "paid");
        args.put("isPage", "1");
        args.put("pageSize", "20");
        args.put("operatorType", "self");

        // currentPage belongs to the base class, which advances or resets it. Only this key
        // changes from one request to the next.
        args.put("page", String.valueOf(currentPage));
        LockApi.getOrderList(requestTag, args, listCallback);
    }

    /**
     * Runs on the main thread for each PayEvent and stores the event's success flag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshWhenPaySuccess(Event.PayEvent event) {
        paySuccess = event.isPaySuccess();
    }

    @Override
    protected void initListView() {
        mListView.setDividerHeight(0);
    }

    @Override
    protected void onEmpty() {
        // The message is set before super.onEmpty, so the empty view shows the bills text when the
        // base class reveals it.
        emptyView.showMessage(DisplayUtils.getString(R.string.no_bills));
        super.onEmpty();
    }

}
