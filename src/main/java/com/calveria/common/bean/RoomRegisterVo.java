/*
 * One room listing in the page returned by LockApi.fetchRoomList; price stays the text received,
 * and nothing here parses it as a number.
 */
package com.calveria.common.bean;

public class RoomRegisterVo {
    private String id;
    private String name;
    private String address;
    private String price;
    private String picUrl;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getPrice() {
        return price;
    }

    public String getPicUrl() {
        return picUrl;
    }
}
