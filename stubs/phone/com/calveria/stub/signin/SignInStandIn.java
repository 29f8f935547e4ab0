// Stands in for the app's sign-in service: signs in the person of the mobile number in
// R.string.signin_mobile at the server, keeps the person in AppPrefs and posts LoginEvent.
package com.calveria.stub.signin;

import android.content.Context;

import com.calveria.common.R;
import com.calveria.common.bean.Event;
import com.calveria.common.bean.ResultBean;
import com.calveria.common.core.api.LockApi;
import com.calveria.common.core.api.callback.ApiCallback;
import com.calveria.common.core.prefs.AppPrefs;
import com.calveria.lib.network.volley.VolleyError;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.Map;

public final class SignInStandIn {

    private SignInStandIn() {
    }

    /** Signs in, then runs the action; on failure shows the server's message. */
    public static void signIn(Context ctx, final Runnable action) {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", ctx.getString(R.string.signin_mobile));
        LockApi.request(ctx, "/user/login", params, new TypeToken<ResultBean<Map<String, String>>>() {
        }.getType(), new ApiCallback() {
            @Override
            protected void onSuccess(Object result) {
                @SuppressWarnings("unchecked")
                ResultBean<Map<String, String>> bean = (ResultBean<Map<String, String>>) result;
                if (!bean.isSuccess() || bean.getData() == null) {
                    onError(new VolleyError(bean.getMessage()));
                    return;
                }
                Map<String, String> person = bean.getData();
                AppPrefs.setPersonId(person.get("personId"));
                AppPrefs.setMobile(person.get("mobile"));
                AppPrefs.setRoomId(person.get("roomId"));
                EventBus.getDefault().post(new Event.LoginEvent());
                action.run();
            }
        });
    }
}
