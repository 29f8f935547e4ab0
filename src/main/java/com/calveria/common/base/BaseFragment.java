/*
 * Base fragment that builds its view from a layout, runs its view and data setup once the view
 * exists, and ties EventBus registration to the view's lifetime. The static registerBus and
 * unregisterBus helpers are also called directly by BasePageFragment.
 */
package com.calveria.common.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * Inflates {@link #getLayoutId()}, then calls initView and initData; registers with EventBus
 * while its view exists if the class has @Subscribe methods.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Defaults to the fragment instance itself.
     */
    protected Object requestTag = this;

    public abstract int getLayoutId();

    public void initView(View contentView) {
    }

    public void initData(Bundle savedInstanceState) {
    }

    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(inflater, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        initData(savedInstanceState);
        // Registration comes after initView and initData, so events only arrive once the views and
        // data are ready.
        registerBus(this);
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the view is torn down, so no event reaches handlers that touch
        // destroyed views.
        unregisterBus(this);
        super.onDestroyView();
    }

    /**
     * EventBus refuses subscribers without @Subscribe methods; those stay unregistered.
     */
    public static void registerBus(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        // The isRegistered check turns a second call into a no-op, because EventBus throws for a
        // subscriber that is already registered.
        if (!bus.isRegistered(subscriber)) {
            try {
                bus.register(subscriber);
            } catch (EventBusException ignored) {
            }
        }
    }

    public static void unregisterBus(Object subscriber) {
        // Skips the unregister call for subscribers that were never registered, such as classes
        // without @Subscribe methods.
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber);
        }
    }
}
