/*
 * Bundles the app Context with a SystemInfo built from it, so code in this package can reach the
 * systemManager field, which Property.Product uses for its log tag.
 */
package com.epson.moverio.util;

import android.content.Context;

import com.epson.moverio.system.SystemInfo;

/**
 * デバイス情報の参照をおこなうクラスです。
 *
 */
final class DeviceHolder {
    private final String tag = this.getClass().getSimpleName();
    private Context context = null;
    SystemInfo systemManager = null;

    /**
     * DeviceHolderのオブジェクト生成をおこないます。
     *
     */
    DeviceHolder(Context context) {
        this.context = context;
        this.systemManager = new SystemInfo(this.context);
    }
}
