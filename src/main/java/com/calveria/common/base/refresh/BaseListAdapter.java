/*
 * Keeps its items in its own list; addAll and clear change that list and notify the ListView.
 * getView reuses a row only when the row's ViewHolder was built for the same layout, binds the
 * item, and on the last row posts the Callback so the page can fetch more.
 */
package com.calveria.common.base.refresh;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页列表的适配器：行布局由 getItemLayout 决定，内容由 bind 填充。
 * 显示到最后一行时通知 Callback 加载下一页。
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    /** 列表所在页面 */
    public interface Callback {
        /** 已显示到最后一行 */
        void onLoadMore();
    }

    private final Callback callback;
    private final List<T> items = new ArrayList<>();

    public BaseListAdapter(Callback callback) {
        this.callback = callback;
    }

    public void addAll(List<T> list) {
        items.addAll(list);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = getItem(position);
        int layoutId = getItemLayout(position, item);
        // A recycled row's tag is its ViewHolder, which the ViewHolder constructor stores.
        ViewHolder holder = convertView == null ? null : (ViewHolder) convertView.getTag();
        // A recycled row built from a different layout is not reused; a fresh row is inflated for
        // the new layout instead.
        if (holder == null || holder.layoutId != layoutId) {
            holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false), layoutId);
        }
        bind(holder, item, position);
        // With 20 items, showing position 19 triggers onLoadMore. This can fire on every redraw of
        // that row, so the callback must ignore calls while a load runs or when no pages remain.
        if (position == items.size() - 1) {
            // 布局结束后再加载，加载时改动的列表头部才会重新布局
            parent.post(callback::onLoadMore);
        }
        return holder.itemView;
    }

    protected abstract void bind(ViewHolder holder, T item, int position);

    protected abstract int getItemLayout(int position, T item);
}
