/*
 * Compile-time switches: MULTIPLE is off, MODEL is 1 (BT_40), and BT_40S shares BT_30's value, 0.
 */
package com.epson.moverio.updatetool.utility;

public class DebugComponent {
    public static final boolean MULTIPLE = false; //複数台接続テスト

    public static final int BT_40S = DebugComponent.BT_30;

    /** サポート機種切分け 0:BT-30 1:BT-40 */
    public static final int MODEL = DebugComponent.BT_40;

    public static final int BT_30 = 0;
    public static final int BT_40 = 1; //BT-40接続

}
