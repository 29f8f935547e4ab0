/*
 * Keeps lock records in their own preferences file, one JSON string per tdId. The records are
 * serialized with JsonUtils' Gson and read back the same way.
 */
package com.calveria.common.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.calveria.common.bean.LockInfo;
import com.calveria.common.utils.DisplayUtils;
import com.calveria.common.utils.JsonUtils;

/**
 * 本机保存的门锁（含钥匙），按 tdId 存取，供不经服务器直接蓝牙开门。
 */
public class LockRepository {

    private static SharedPreferences prefs() {
        // Relies on DisplayUtils.init having set the context.
        return DisplayUtils.getContext().getSharedPreferences("lock_repository", Context.MODE_PRIVATE);
    }

    public static LockInfo getLock(String tdId) {
        String json = prefs().getString(tdId, null);
        // Returns null for an unknown tdId.
        return json == null ? null : JsonUtils.fromJson(json, LockInfo.class);
    }

    public static void saveLock(String tdId, LockInfo lockInfo) {
        // Saving again under the same tdId replaces the earlier record.
        prefs().edit().putString(tdId, JsonUtils.toJson(lockInfo)).apply();
    }
}
