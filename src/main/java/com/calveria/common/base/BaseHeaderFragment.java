package com.calveria.common.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calveria.common.widget.HeaderView;

/**
 * A {@link BaseFragment} with a {@link HeaderView} above its layout; back shows unless the host
 * is the task's first screen.
 */
public abstract class BaseHeaderFragment extends BaseFragment {

    private HeaderView headerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        headerView = new HeaderView(getActivity());
        headerView.setBackVisible(!getActivity().isTaskRoot());
        return headerView.wrap(super.onCreateView(inflater, container, savedInstanceState));
    }

    public HeaderView getHeaderView() {
        return headerView;
    }
}
