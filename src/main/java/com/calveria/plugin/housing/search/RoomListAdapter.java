/*
 * Binds one room to each row of the single layout item_room_list. The picture goes through
 * ImageLoader with image_placeholder passed alongside the URL. The name, address and price fill
 * text views, the price through the room_price_fmt format string.
 */
package com.calveria.plugin.housing.search;

import android.widget.ImageView;
import android.widget.TextView;

import com.calveria.common.base.refresh.BaseListAdapter;
import com.calveria.common.base.refresh.ViewHolder;
import com.calveria.common.bean.RoomRegisterVo;
import com.calveria.common.utils.ImageLoader;
import com.calveria.plugin.housing.R;

/**
 * 房源列表：图片、名称、地址、价格
 */
public class RoomListAdapter extends BaseListAdapter<RoomRegisterVo> {

    public RoomListAdapter(Callback callback) {
        super(callback);
    }

    @Override
    protected void bind(ViewHolder holder, RoomRegisterVo item, int position) {
        ImageView pic = (ImageView) holder.getView(R.id.pic);
        // A new ImageLoader is built on each bind, from the picture view's context.
        new ImageLoader(pic.getContext()).loadImage(item.getPicUrl(), R.drawable.image_placeholder, pic);
        ((TextView) holder.getView(R.id.name)).setText(item.getName());
        ((TextView) holder.getView(R.id.address)).setText(item.getAddress());
        ((TextView) holder.getView(R.id.price)).setText(pic.getContext().getString(R.string.room_price_fmt, item.getPrice()));
    }

    @Override
    protected int getItemLayout(int position, RoomRegisterVo item) {
        return R.layout.item_room_list;
    }
}
