/*
 * Virtual card screen opened through its router path: it supplies its own layout and, after the
 * base class has set up the header in initView, sets that header's title to the virtual card
 * string.
 */
package com.calveria.plugin.home.ui.virtualcard;

import android.support.annotation.NonNull;
import android.view.View;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.calveria.common.base.BaseHeaderFragment;
import com.calveria.plugin.home.R;

@Route(path = "/virtual/card")
public class VirtualCardFragment extends BaseHeaderFragment {

    @Override
    public int getLayoutId() {
        return R.layout.fragment_virtual_card_layout;
    }

    @Override
    public void initView(@NonNull View view) {
        super.initView(view);
        getHeaderView().setTitleText(R.string.home_virtual_card);
    }


}
