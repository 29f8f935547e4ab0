/*
 * Opens any Fragment in a bare activity by class name. start() puts the name and arguments into
 * the intent, and onCreate instantiates the fragment into the content view.
 */
package com.calveria.common.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * 承载单个 Fragment：类名在 extra "fragment"，参数在 extra "args"（同时作为 Fragment 的 arguments）
 */
public class SimpleBackActivity extends FragmentActivity {

    public static void start(Context context, Class<?> fragmentClass, Bundle args) {
        Intent intent = new Intent(context, SimpleBackActivity.class)
                .putExtra("fragment", fragmentClass.getName())
                .putExtra("args", args);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would create a duplicate.
        if (savedInstanceState == null) {
            // Reflective creation, so the fragment class needs a public no-argument constructor.
            Fragment fragment = Fragment.instantiate(this, getIntent().getStringExtra("fragment"),
                    getIntent().getBundleExtra("args"));
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
