/*
 * Immutable holder of one located city name, built inside the package by LocationHelper.
 */
package com.calveria.lib.lbs;

/**
 * 一次定位的结果
 */
public class LocationInfo {

    private final String city;

    LocationInfo(String city) {
        this.city = city;
    }

    /** 城市名，不带“市” */
    public String getCity() {
        return city;
    }
}
