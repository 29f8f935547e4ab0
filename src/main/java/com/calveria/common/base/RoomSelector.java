/*
 * Static holder for one selected room that any screen can read. getSelected returns null until
 * select is called, and each select replaces the previous room.
 */
package com.calveria.common.base;

import com.calveria.common.bean.RoomRegisterVo;

/**
 * 记住用户选中的房源，房源详情页从这里取
 */
public final class RoomSelector {

    private static RoomRegisterVo selected;

    private RoomSelector() {
    }

    public static void select(RoomRegisterVo room) {
        selected = room;
    }

    public static RoomRegisterVo getSelected() {
        return selected;
    }
}
