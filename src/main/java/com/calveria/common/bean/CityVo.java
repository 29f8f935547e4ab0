/*
 * Immutable city whose id, name and coordinates are set once in the constructor and kept as
 * strings; CityHasChangeEvent carries it.
 */
package com.calveria.common.bean;

public class CityVo {
    private String id;
    private String name;
    private String longitude;
    private String latitude;

    public CityVo(String id, String name, String longitude, String latitude) {
        this.id = id;
        this.name = name;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLatitude() {
        return latitude;
    }
}
