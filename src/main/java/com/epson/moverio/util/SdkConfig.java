/*
 * Holds the SDK name and version strings that Property.BasicFunctionSdk formats, together with a
 * SystemInfo built from the given Context whose knownProducts list that class exposes.
 */
package com.epson.moverio.util;

import android.content.Context;

import com.epson.moverio.system.SystemInfo;

/**
 * ＳＤＫの設定保持をおこないます。
 *
 */
final class SdkConfig {
    private final String tag = this.getClass().getSimpleName();
    /**
     * ＳＤＫ名
     */
    final String sdkName = "BasicFunctionSDK";
    /**
     * ＳＤＫのバージョン番号
     */
    final String sdkVersion = "1.1.0";

    private Context context = null;

    SystemInfo systemManager = null;

    /**
     * SdkConfigのオブジェクト生成をおこないます。
     *
     * @param context アプリのコンテキスト
     */
    public SdkConfig(Context context) {
        this.context = context;
        this.systemManager = new SystemInfo(this.context);
    }
}
