/*
 * Paged ListView page whose state is currentPage, loading, lastPage and the current listCallback.
 * A load marks loading and asks the subclass for a page. The adapter's last-row signal comes back
 * through onLoadMore, which loads again only when idle and not on the last page. A response
 * changes the list only if its callback is still listCallback, so after resetList or
 * onDestroyView, older responses drop out.
 */
package com.calveria.common.base.refresh;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calveria.common.R;
import com.calveria.common.base.BaseFragment;
import com.calveria.common.bean.PageBean;
import com.calveria.common.bean.ResultBean;
import com.calveria.common.core.api.callback.ApiCallback;
import com.calveria.common.permission.PermissionUtils;
import com.calveria.lib.network.volley.VolleyError;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

/**
 * 分页列表页面。创建视图时依次调用 initView、initListView、onPageCreated，
 * onFirstLoad 返回 true 时再 resetList 加载第一页；之后列表显示到最后一行时加载下一页。
 * 子类在 loadData 里用 currentPage 和 listCallback 请求一页。
 */
public abstract class BasePageFragment<T> extends Fragment
        implements BaseListAdapter.Callback, AdapterView.OnItemClickListener {

    protected Activity context;
    /** 下一次要请求的页码，从 1 开始 */
    protected int currentPage = 1;
    /**
     * Set to the host Activity in onCreateView.
     */
    protected Object requestTag;
    /**
     * The only callback whose results are applied; it is replaced on each reset and set to null
     * when the view goes away.
     */
    protected ApiCallback listCallback;
    protected EmptyView emptyView;
    protected ListView mListView;
    protected SmartRefreshLayout refreshLayout;

    protected BaseListAdapter<T> adapter;
    /**
     * True from load until a page or an error arrives for the current callback.
     */
    private boolean loading;
    /**
     * Set when a page comes back empty or the adapter holds at least the total the server reports.
     */
    private boolean lastPage;

    /** 解析一页数据用的类型：ResultBean&lt;PageBean&lt;T&gt;&gt; */
    protected abstract Type getType();

    protected abstract BaseListAdapter<T> createAdapter();

    protected abstract void loadData();

    public int getLayoutId() {
        return R.layout.layout_autowraped_listview;
    }

    /** 列表头部布局，0 表示没有 */
    protected int getHeaderLayoutId() {
        return 0;
    }

    public int getTitleRes() {
        return 0;
    }

    /** view：有头部布局时是头部，否则是整个页面 */
    public void initView(@NonNull View view) {
    }

    protected void initListView() {
    }

    public void onPageCreated(Bundle savedInstanceState) {
    }

    protected boolean onFirstLoad() {
        return true;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // Requests are tagged with the Activity, not with this fragment.
        requestTag = context;
        View root = inflater.inflate(getLayoutId(), container, false);
        mListView = (ListView) root.findViewById(R.id.listView);
        refreshLayout = (SmartRefreshLayout) root.findViewById(R.id.refreshLayout);
        // The page_title view is shown only when a subclass returns a title resource.
        if (getTitleRes() != 0) {
            TextView title = (TextView) root.findViewById(R.id.page_title);
            title.setText(getTitleRes());
            title.setVisibility(View.VISIBLE);
        }
        View page = root;
        if (getHeaderLayoutId() != 0) {
            // The header is inflated against the ListView to get its layout params and is added
            // unselectable.
            page = inflater.inflate(getHeaderLayoutId(), mListView, false);
            // The header is added before setAdapter, which older ListView versions require.
            mListView.addHeaderView(page, null, false);
        }
        emptyView = new EmptyView(context);
        adapter = createAdapter();
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
        // Created here as well as in resetList, so it exists even when onFirstLoad returns false.
        listCallback = newListCallback();

        initView(page);
        initListView();
        // Registers after the list is set up, so event handlers can use the adapter.
        BaseFragment.registerBus(this);
        onPageCreated(savedInstanceState);
        if (onFirstLoad()) {
            resetList();
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        BaseFragment.unregisterBus(this);
        // With the callback set to null, any response still in flight fails the identity check and
        // is dropped.
        listCallback = null;
        super.onDestroyView();
    }

    /** 清空列表，重新加载第一页 */
    protected void resetList() {
        // Page 1, a cleared list, no empty footer and a new callback are all in place before load,
        // so an answer to an older request cannot append to the cleared list.
        currentPage = 1;
        lastPage = false;
        adapter.clear();
        mListView.removeFooterView(emptyView);
        listCallback = newListCallback();
        load();
    }

    @Override
    public void onLoadMore() {
        // Guards against the adapter's repeated last-row posts.
        if (!loading && !lastPage) {
            load();
        }
    }

    /** 第一页为空；子类先设好 emptyView 的文字再调用 */
    protected void onEmpty() {
        // Counts every footer, so the empty view is added only while there is no footer; resetList
        // removes it again.
        if (mListView.getFooterViewsCount() == 0) {
            mListView.addFooterView(emptyView, null, false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionUtils.onResult(requestCode, grantResults);
    }

    private void load() {
        // Set before loadData, so a last-row post during the request is ignored.
        loading = true;
        loadData();
    }

    /** 每次 resetList 换一个新的，旧请求的结果就被丢弃 */
    private ApiCallback newListCallback() {
        return new ApiCallback(getType()) {
            @Override
            protected void onSuccess(Object result) {
                @SuppressWarnings("unchecked")
                ResultBean<PageBean<T>> bean = (ResultBean<PageBean<T>>) result;
                // A reply flagged unsuccessful goes to onError, which applies the same
                // current-callback check.
                if (!bean.isSuccess()) {
                    onError(new VolleyError(bean.getMessage()));
                } else if (this == listCallback) {
                    onPage(bean.getData());
                }
            }

            @Override
            protected void onError(VolleyError error) {
                // A stale error is likewise dropped without clearing loading.
                if (this == listCallback) {
                    loading = false;
                    super.onError(error);
                }
            }
        };
    }

    private void onPage(PageBean<T> page) {
        loading = false;
        // A null page or null list counts as an empty page.
        List<T> list = page == null || page.getList() == null ? Collections.<T>emptyList() : page.getList();
        if (currentPage == 1 && list.isEmpty()) {
            onEmpty();
        }
        adapter.addAll(list);
        currentPage++;
        // With a total of 25 and pages of 20, page 1 leaves the count at 20, which is below 25, so
        // more remains. Page 2 brings 5, the count reaches 25 and this becomes the last page. A
        // null page gives an empty list, which ends paging before getTotal is read.
        lastPage = list.isEmpty() || adapter.getCount() >= page.getTotal();
    }
}
