package com.calveria.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.calveria.common.bean.LockInfo;
import com.calveria.common.bean.SubmitBillInfo;
import com.calveria.common.core.prefs.AppPrefs;
import com.calveria.common.ui.SimpleBackActivity;
import com.calveria.common.utils.DisplayUtils;
import com.calveria.common.utils.StringUtils;
import com.calveria.common.widget.bounceloading.LoadingDialog;
import com.calveria.plugin.message.MessageFragment;
import com.calveria.plugin.order.InvoiceInfoActivity;
import com.calveria.plugin.order.InvoicingActivity;
import com.calveria.stub.pay.PayStandIn;

import java.util.ArrayList;

/**
 * 页面跳转与加载框。本模块之外的页面按路由 calveria://app&lt;path&gt; 打开
 */
public class CommonUiHelper {

    /**
     * The dialog currently shown, or null; showLoading replaces it and hideLoading clears it.
     */
    private static LoadingDialog loadingDialog;

    public static void showLoading(Activity activity) {
        // Dismisses any earlier dialog first, so repeated calls never stack dialogs or lose the
        // reference to one still showing.
        hideLoading();
        // A null or finishing Activity gets no new dialog, and since the old one was dismissed
        // above, the call ends with none showing.
        if (activity == null || activity.isFinishing()) return;
        loadingDialog = new LoadingDialog(activity);
        loadingDialog.show();
    }

    public static void showProgress(Activity activity) {
        showLoading(activity);
    }

    public static void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * 开锁协议：打开 AppPrefs 里保存的协议地址
     */
    public static void showProtocol(Activity activity, LockInfo lockInfo) {
        // Opens the saved protocol address with any app that handles a view intent for it; open
        // shows a toast if none does.
        open(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(AppPrefs.getProtocolUrl())));
    }

    public static void openUnlockSettings(Activity activity, boolean fromUnlock, int type) {
        Bundle extras = new Bundle();
        // The route target receives these two values under the keys fromUnlock and type.
        extras.putBoolean("fromUnlock", fromUnlock);
        extras.putInt("type", type);
        openRoute(activity, "/lock/unlockSettings", extras);
    }

    public static void openKeyPage(Activity activity) {
        openRoute(activity, "/lock/keyPage", null);
    }

    public static void showUnlockPage(Activity activity) {
        openRoute(activity, "/lock/unlockPage", null);
    }

    public static void openApplyInvoice(Context context, String billJson) {
        // The bill JSON travels as a string extra under key_invoicing, while openInvoiceInfo uses
        // key_invoice_info.
        open(context, new Intent(context, InvoicingActivity.class).putExtra("key_invoicing", billJson));
    }

    public static void openInvoiceInfo(Context context, String billJson) {
        open(context, new Intent(context, InvoiceInfoActivity.class).putExtra("key_invoice_info", billJson));
    }

    public static void goToPay(Object tag, ArrayList<SubmitBillInfo> bills, int couponId, int channel) {
        // Bills, coupon id and channel are passed along as they are, together with the caller's
        // tag.
        PayStandIn.pay(tag, bills, couponId, channel);
    }

    public static void openRentList(Context context, Bundle extras) {
        openRoute(context, "/house/rentList", extras);
    }

    public static void openRoomList(Context context, String type, String apartment, String keyword) {
        Bundle extras = new Bundle();
        extras.putString("type", type);
        extras.putString("apartment", apartment);
        extras.putString("keyword", keyword);
        openRoute(context, "/house/roomList", extras);
    }

    /**
     * 地图找房：用 geo: 打开所选城市
     */
    public static void openMap(Context context) {
        String lat = AppPrefs.getLatitude();
        // Without a saved latitude the point falls back to 0,0. For example, latitude 31.2 and
        // longitude 121.4 give geo:31.2,121.4?q= followed by the encoded city name.
        String point = StringUtils.isEmpty(lat) ? "0,0" : lat + "," + AppPrefs.getLongitude();
        // Uri.encode lets spaces and non-ASCII characters in the city name survive in the query
        // part.
        open(context, new Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + point + "?q=" + Uri.encode(AppPrefs.getCityName()))));
    }

    public static void openFamily() {
        // There is no caller context here, so DisplayUtils.getContext() is used; open adds
        // FLAG_ACTIVITY_NEW_TASK unless that context is an Activity.
        openRoute(DisplayUtils.getContext(), "/family/main", null);
    }

    public static void openWebPage(Context context, String link, String title) {
        // The title rides along as EXTRA_TITLE, and the app that opens the link decides whether to
        // use it.
        open(context, new Intent(Intent.ACTION_VIEW, Uri.parse(link)).putExtra(Intent.EXTRA_TITLE, title));
    }

    public static void openHouseDetail(Context context) {
        openRoute(context, "/house/detail", null);
    }

    public static void openLocation(Context context, boolean fromHome) {
        Bundle extras = new Bundle();
        extras.putBoolean("fromHome", fromHome);
        openRoute(context, "/city/choose", extras);
    }

    public static void openSearch(Context context) {
        openRoute(context, "/search/main", null);
    }

    public static void openMessageCenter(Context context) {
        // Opening the centre counts as reading, so the unread flag is cleared and the showing flag
        // is set before MessageFragment starts.
        AppPrefs.setHasUnreadNotice(false);
        AppPrefs.setMessageCenterShowing(true);
        SimpleBackActivity.start(context, MessageFragment.class, null);
    }

    private static void openRoute(Context context, String path, Bundle extras) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("calveria://app" + path));
        if (extras != null) intent.putExtras(extras);
        open(context, intent);
    }

    private static void open(Context context, Intent intent) {
        // Android requires FLAG_ACTIVITY_NEW_TASK when an Activity is started from a non-Activity
        // context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DisplayUtils.showToastRes(R.string.no_app_to_open);
        }
    }
}
