/*
 * Wraps each server endpoint in a static method that sends form fields and parses the JSON reply.
 * Calls run on a shared pool of daemon threads: request builds the URL from the server_url
 * resource, send does the blocking HTTP POST, Gson maps the text into the target type, and the
 * outcome is posted to the main looper as deliverSuccess or deliverError. The type helper lets a
 * callback replace the default ResultBean<X> target, which is how the paged list calls can pass
 * their own PageBean type.
 */
package com.calveria.common.core.api;

import android.os.Handler;
import android.os.Looper;

import com.calveria.common.R;
import com.calveria.common.bean.ADBean;
import com.calveria.common.bean.BillDetailInfo;
import com.calveria.common.bean.CancelPwdRespVo;
import com.calveria.common.bean.CheckDoorPwdBean;
import com.calveria.common.bean.DeletePendKeyboardCmd;
import com.calveria.common.bean.InvoiceBean;
import com.calveria.common.bean.JSDoorLockSetTimeMo;
import com.calveria.common.bean.KeyboardPwdTimeLimitBean;
import com.calveria.common.bean.LandlordUserCouponListVo;
import com.calveria.common.bean.LockInfo;
import com.calveria.common.bean.LockKeyVo;
import com.calveria.common.bean.LockOperaResult;
import com.calveria.common.bean.MessageBean;
import com.calveria.common.bean.OrderInfo;
import com.calveria.common.bean.PageBean;
import com.calveria.common.bean.PendKeyboardBean;
import com.calveria.common.bean.ResultBean;
import com.calveria.common.bean.RoomRegisterVo;
import com.calveria.common.bean.SendPwdReqBean;
import com.calveria.common.bean.SetLongTimePwdBean;
import com.calveria.common.bean.ZelkovaSheetBean;
import com.calveria.common.core.api.callback.ApiCallback;
import com.calveria.common.utils.DisplayUtils;
import com.calveria.common.utils.JsonUtils;
import com.calveria.lib.network.volley.VolleyError;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 服务端接口：表单 POST 到 server_url + 路径，应答 JSON 解析为 ResultBean，在主线程回调。
 */
public class LockApi {

    /**
     * Cached pool: idle threads are reused and new ones are created on demand, so concurrent
     * requests do not wait on each other. Daemon threads do not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "LockApi");
        thread.setDaemon(true);
        return thread;
    });

    // ---- 门锁 ----

    public static void checkDoorPwd(Object tag, String personId, LockInfo lockInfo, ApiCallback callback) {
        // A null lockInfo sends no tdId, because post drops null values.
        post(tag, "/lock/checkDoorPwd", CheckDoorPwdBean.class, callback, "personId", personId, "tdId", lockInfo == null ? null : lockInfo.getTdId());
    }

    public static void getPendingKeyboards(Object tag, String tdId, ApiCallback callback) {
        post(tag, "/lock/pendingKeyboards", PendKeyboardBean.class, callback, "tdId", tdId);
    }

    public static void confirmPendingKeyboard(Object tag, String tdId, String customerId, ApiCallback callback) {
        post(tag, "/lock/confirmPendingKeyboard", DeletePendKeyboardCmd.class, callback, "tdId", tdId, "customerId", customerId);
    }

    public static void deletePendingKey(Object tag, String tdId, String customerId, ApiCallback callback) {
        post(tag, "/lock/deletePendingKey", CancelPwdRespVo.class, callback, "tdId", tdId, "customerId", customerId);
    }

    public static void openDoor(Object tag, String personId, String tdId, boolean isOwner, ApiCallback callback) {
        // Booleans become the text true or false through String.valueOf in post.
        post(tag, "/lock/openDoor", LockOperaResult.class, callback, "personId", personId, "tdId", tdId, "isOwner", isOwner);
    }

    public static void getDoorLockTime(Object tag, String doorlockid, ApiCallback callback) {
        post(tag, "/lock/doorLockTime", JSDoorLockSetTimeMo.class, callback, "doorlockid", doorlockid);
    }

    public static void saveOpenLog(Object tag, String logId, boolean isSuccess, String info, ApiCallback callback) {
        // Object.class as the data type makes Gson parse the payload into generic values such as
        // maps, lists, strings and doubles.
        post(tag, "/lock/saveOpenLog", Object.class, callback, "logId", logId, "isSuccess", isSuccess, "info", info);
    }

    public static void remoteOpenDoor(Object tag, String personId, String tdId, ApiCallback callback) {
        post(tag, "/lock/remoteOpenDoor", LockOperaResult.class, callback, "personId", personId, "tdId", tdId);
    }

    public static void getKeyPassword(Object tag, String tdId, ApiCallback callback) {
        post(tag, "/lock/keyPassword", LockOperaResult.class, callback, "tdId", tdId);
    }

    public static void requestPassword(Object tag, String personId, String tdId, boolean isFromServer, ApiCallback callback) {
        post(tag, "/lock/requestPassword", SendPwdReqBean.class, callback, "personId", personId, "tdId", tdId, "isFromServer", isFromServer);
    }

    public static void syncPassword(Object tag, String personId, String tdId, String fixPwd, ApiCallback callback) {
        post(tag, "/lock/syncPassword", Boolean.class, callback, "personId", personId, "tdId", tdId, "fixPwd", fixPwd);
    }

    public static void setLongTimePwd(Object tag, String tdId, String fixPwd, boolean isTemp, ApiCallback callback) {
        post(tag, "/lock/setLongTimePwd", SetLongTimePwdBean.class, callback, "tdId", tdId, "fixPwd", fixPwd, "isTemp", isTemp);
    }

    public static void cancelLongTimePwd(Object tag, String personId, String tdId, ApiCallback callback) {
        post(tag, "/lock/cancelLongTimePwd", CancelPwdRespVo.class, callback, "personId", personId, "tdId", tdId);
    }

    public static void getTimeLimitPwd(Object tag, String tdId, ApiCallback callback) {
        post(tag, "/lock/timeLimitPwd", KeyboardPwdTimeLimitBean.class, callback, "tdId", tdId);
    }

    public static void getLockKeys(Object tag, String tdId, String personId, ApiCallback callback) {
        // A parameterized List type gives ResultBean<List<LockKeyVo>>, so Gson knows the element
        // type; a raw List would yield maps.
        post(tag, "/lock/keys", TypeToken.getParameterized(List.class, LockKeyVo.class).getType(), callback, "tdId", tdId, "personId", personId);
    }

    public static void openByMobile(Object tag, String mobile, ApiCallback callback) {
        post(tag, "/lock/openByMobile", Object.class, callback, "mobile", mobile);
    }

    public static void uploadSyncKey(Object tag, String sheetId, String keyValue, ApiCallback callback) {
        post(tag, "/lock/uploadSyncKey", ZelkovaSheetBean.class, callback, "sheetId", sheetId, "keyValue", keyValue);
    }

    // ---- 账单、发票、房源、消息 ----

    public static void getOrderList(Object tag, Map<String, String> params, ApiCallback callback) {
        // page wraps OrderInfo in PageBean, giving ResultBean<PageBean<OrderInfo>> unless the
        // callback brings its own type.
        request(tag, "/order/list", params, type(callback, page(OrderInfo.class)), callback);
    }

    public static void getBillDetail(Object tag, String billId, ApiCallback callback) {
        post(tag, "/order/billDetail", BillDetailInfo.class, callback, "billId", billId);
    }

    public static void getUserCoupons(Object tag, String personId, String bills, ApiCallback callback) {
        post(tag, "/coupon/list", LandlordUserCouponListVo.class, callback, "personId", personId, "bills", bills);
    }

    public static void applyInvoice(Object tag, String billId, String titleType, String header, String titleNo, String address,
                                    String phone, String bank, String bankNo, String contentType, ApiCallback callback) {
        post(tag, "/invoice/apply", InvoiceBean.class, callback, "billId", billId, "titleType", titleType, "header", header,
                "titleNo", titleNo, "address", address, "phone", phone, "bank", bank, "bankNo", bankNo, "contentType", contentType);
    }

    public static void getInvoicePdfUrl(Object tag, String billingId, ApiCallback callback) {
        post(tag, "/invoice/pdfUrl", String.class, callback, "billingId", billingId);
    }

    public static void fetchBanners(Object tag, String adType, ApiCallback callback, String roomId) {
        post(tag, "/banner/list", TypeToken.getParameterized(List.class, ADBean.class).getType(), callback, "adType", adType, "roomId", roomId);
    }

    public static void fetchRoomList(Object tag, Map<String, String> params, ApiCallback callback) {
        request(tag, "/room/list", params, type(callback, page(RoomRegisterVo.class)), callback);
    }

    public static void getMessageList(Object tag, Map<String, String> params, ApiCallback callback) {
        request(tag, "/message/list", params, type(callback, page(MessageBean.class)), callback);
    }

    /**
     * 通用入口：params 表单 POST 到 path，应答按 type（ResultBean&lt;X&gt;）解析；callback 可为空。
     */
    public static void request(Object tag, String path, final Map<String, String> params, final Type type, final ApiCallback callback) {
        // The URL is built on the caller's thread, before the task is queued.
        final String url = DisplayUtils.getContext().getString(R.string.server_url) + path;
        EXECUTOR.execute(() -> {
            Object result = null;
            VolleyError error = null;
            try {
                // Gson returns null for an empty body, and that is turned into a no-reply error
                // rather than a null success.
                result = JsonUtils.getGson().fromJson(send(url, params), type);
                if (result == null) {
                    error = new VolleyError("服务器无应答");
                }
            } catch (IOException e) {
                error = new VolleyError("网络连接失败", e);
            } catch (RuntimeException e) {
                error = new VolleyError("数据解析失败", e);
            }
            // With no callback the request is still sent; only the outcome is dropped.
            if (callback == null) {
                return;
            }
            // Copied into effectively final locals so the main-thread lambda can capture them.
            final Object data = result;
            final VolleyError failure = error;
            // Posting to the main looper makes both deliver methods run on the UI thread after
            // this worker finishes.
            new Handler(Looper.getMainLooper()).post(() -> {
                // Exactly one of the two deliver methods is called per request.
                if (failure != null) {
                    callback.deliverError(failure);
                } else {
                    callback.deliverSuccess(data);
                }
            });
        });
    }

    /**
     * nameValues alternates names and values and must have even length: even slots are String
     * names, odd slots any value turned into text by String.valueOf, and pairs with a null value
     * are left out. Example: ("tdId", "T1", "isOwner", true, "info", null) gives {tdId=T1,
     * isOwner=true}.
     */
    private static void post(Object tag, String path, Type data, ApiCallback callback, Object... nameValues) {
        // HashMap, so the field order in the body follows hash order, not argument order.
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            if (nameValues[i + 1] != null) {
                params.put((String) nameValues[i], String.valueOf(nameValues[i + 1]));
            }
        }
        request(tag, path, params, type(callback, data), callback);
    }

    /**
     * Example: page(RoomRegisterVo.class) is PageBean<RoomRegisterVo>, which type then wraps in
     * ResultBean.
     */
    private static Type page(Class<?> item) {
        return TypeToken.getParameterized(PageBean.class, item).getType();
    }

    /**
     * A callback's own resultType wins and is used as the whole target without wrapping; otherwise
     * data becomes ResultBean<data>.
     */
    private static Type type(ApiCallback callback, Type data) {
        if (callback != null && callback.getResultType() != null) {
            return callback.getResultType();
        }
        return TypeToken.getParameterized(ResultBean.class, data).getType();
    }

    /**
     * Blocking network call, so it has to run off the main thread; request runs it on the
     * executor.
     */
    private static String send(String url, Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Null values are skipped again here, which covers maps passed straight to
                // request.
                if (entry.getValue() == null) {
                    continue;
                }
                // The separator goes only between pairs, so a single field gives name=value with
                // no ampersand.
                if (body.length() > 0) {
                    body.append('&');
                }
                // Both sides are URL-encoded as UTF-8: a space becomes + and each byte outside the
                // safe set becomes a %XX triplet, so a Chinese character usually takes three.
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // A silent server fails after about 10 s when connecting or after 20 s of waiting on a
            // read.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            // Enabling output makes HttpURLConnection switch the request from GET to POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // The body stream is closed before the response code is read, so the whole request is
            // written first.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // Any status other than 200, including other 2xx codes, becomes an IOException
            // carrying the code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Copies in 4 KB chunks until the stream is exhausted.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // Decoded as UTF-8 whatever charset the response headers name.
            return bytes.toString("UTF-8");
        } finally {
            // disconnect in finally releases the connection even when the status check throws.
            connection.disconnect();
        }
    }
}
