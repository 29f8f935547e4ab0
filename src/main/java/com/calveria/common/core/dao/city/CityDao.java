/*
 * Looks up a city by name in a CSV asset, reading the file afresh on every call and returning the
 * first matching row.
 */
package com.calveria.common.core.dao.city;

import android.content.Context;
import android.text.TextUtils;

import com.calveria.common.bean.CityVo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 城市表：assets/city.csv，每行 id,名称,经度,纬度；第一行是默认城市
 */
public class CityDao {

    private final Context context;

    public CityDao(Context context) {
        this.context = context;
    }

    /** 按名称查找；名称为空时返回默认城市；没有时返回 null */
    public CityVo findCity(String name) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open("city.csv"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are trimmed and split on commas; rows without exactly four fields are
                // skipped, so an empty line or a name containing a comma never matches.
                String[] f = line.trim().split(",");
                if (f.length == 4 && (TextUtils.isEmpty(name) || name.equals(f[1]))) {
                    return new CityVo(f[0], f[1], f[2], f[3]);
                }
            }
        } catch (IOException e) {
            // 没有城市表
        }
        // Reached when no row matches or the asset cannot be opened or read.
        return null;
    }
}
