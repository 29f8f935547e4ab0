/*
 * Wraps a Dialog around an inflated layout whose LoadingView gets four frame drawables, and
 * exposes show, dismiss and a dismiss listener. The window is a square 30% of the screen width, so
 * 324 by 324 pixels on a screen 1080 pixels wide.
 */
package com.calveria.common.widget.bounceloading;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.calveria.common.R;
import com.calveria.common.utils.DisplayUtils;

/**
 * 创建弹出框
 */
public class LoadingDialog {

    private Context mContext;
    private DialogInterface.OnDismissListener dismissListener;
    private Dialog mDialog;
    private View contentView;
    private LoadingView loadingView;


    /**
     * 构造方法
     */
    public LoadingDialog(Context context) {
        mContext = context;
        init();

    }

    /**
     * 初始化
     */
    private void init() {


        mDialog = new Dialog(mContext, R.style.shape_dialog);
        contentView = LayoutInflater.from(mContext).inflate(R.layout.layout_dialog,
                null, false);
        loadingView = (LoadingView) contentView.findViewById(R.id.loadView);
        loadingView.addFrameResources(R.drawable.shape_loading_1);
        loadingView.addFrameResources(R.drawable.shape_loading_2);
        loadingView.addFrameResources(R.drawable.shape_loading_3);
        loadingView.addFrameResources(R.drawable.shape_loading_4);
        mDialog.setContentView(contentView);


        // The window attributes are changed after setContentView and written back with
        // setAttributes so the new size applies.
        WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
        params.height = (int) (DisplayUtils.getScreenWidth() * 0.3);
        params.width = (int) (DisplayUtils.getScreenWidth() * 0.3);
        mDialog.getWindow().setAttributes(params);

        // Neither back nor a touch outside closes it, so only dismiss() ends it.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        // The dialog's own listener is set once here and forwards to dismissListener. So
        // setOnDismissListener can be called at any time, even while the dialog shows; null means
        // no callback.
        mDialog.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (dismissListener != null) {
                            dismissListener.onDismiss(dialog);
                        }
                    }
                });

    }

    //显示
    public void show() {
        mDialog.show();
    }

    //隐藏
    public void dismiss() {
        mDialog.dismiss();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }
}
