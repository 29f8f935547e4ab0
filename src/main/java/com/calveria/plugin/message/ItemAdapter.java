/*
 * Binds each message-center row. The untyped bind and getItemLayout overrides cast the list item
 * to MessageBean and hand it to typed overloads. These fill one shared row layout: the title comes
 * from the message type, the body from the content, and the time from the send time in friendly
 * form. A pay button appears only for one message type and forwards taps to goPayListener, which
 * the owning screen assigns after the adapter exists.
 */
package com.calveria.plugin.message;

import android.view.View;
import android.widget.TextView;

import com.calveria.common.base.refresh.BaseListAdapter;
import com.calveria.common.base.refresh.ViewHolder;
import com.calveria.common.bean.MessageBean;
import com.calveria.common.utils.DateUtils;
import com.calveria.common.utils.StringUtils;
import com.calveria.common.utils.UiUtils;

public class ItemAdapter extends BaseListAdapter {

    public interface GoPayListener{
        void onGoPayClick();
    }

    /**
     * Package-private so the owning fragment can assign it directly; while it is null, taps on the
     * pay button do nothing.
     */
    GoPayListener goPayListener;

    @Override
    protected void bind(ViewHolder holder, Object item, int position) {
        bind(holder, (MessageBean) item, position);
    }

    @Override
    protected int getItemLayout(int position, Object item) {
        return getLayoutFor(position, (MessageBean) item);
    }

    public ItemAdapter(BaseListAdapter.Callback callback) {
        super(callback);
    }

    protected void bind(ViewHolder holder, MessageBean item, int position) {
        TextView title, time, content;
        TextView go2pay;

        title = (TextView) holder.getView(R.id.title);
        time = (TextView) holder.getView(R.id.time);
        content = (TextView) holder.getView(R.id.content);
        go2pay = (TextView) holder.getView(R.id.go2pay);

        // Visibility is set on every bind because rows are recycled; otherwise a reused row could
        // keep the button from an earlier pay-type message.
        go2pay.setVisibility("1019010".equals(item.getMessageType())?View.VISIBLE:View.GONE);
        go2pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(goPayListener != null){
                    goPayListener.onGoPayClick();
                }
            }
        });
        title.setText(StringUtils.toString(UiUtils.getMessageTypeTitle(item.getMessageType())));
        content.setText(StringUtils.toString(item.getContent()));
        time.setText(DateUtils.getFriendlyTime(item.getSendTime()));
    }


    protected int getLayoutFor(int position, MessageBean item) {
        return R.layout.item_message_center;
    }

}
