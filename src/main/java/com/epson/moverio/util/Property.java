/*
 * Exposes read-only SDK and headset properties to apps. BasicFunctionSdk reads the name and
 * version constants of an SdkConfig it builds, and the product list from that config's SystemInfo.
 * Product asks SystemInfo's static getters for the product name, model and firmware version, and
 * returns null instead of the shared "Unknown" marker. Serial numbers are fetched by sending a
 * command through SystemInfo.displayManager and screening the reply for NG codes, with warnings
 * logged under the DeviceHolder's SystemInfo log tag.
 */
package com.epson.moverio.util;

import android.content.Context;
import android.util.Log;

import com.epson.moverio.system.SystemInfo;

import java.util.List;

public final class Property {
    public static class BasicFunctionSdk {
        private final String tag = this.getClass().getSimpleName();
        private Context context = null;
        private SdkConfig sdkConfig = null;

        /**
         * BasicFunctionSdkのオブジェクト生成をおこないます。
         *
         * @param context アプリのコンテキスト
         */
        public BasicFunctionSdk(Context context) {
            this.context = context;
            // Each instance builds its own SdkConfig, and with it a fresh SystemInfo, from the
            // given Context.
            this.sdkConfig = new SdkConfig(this.context);
        }

        /**
         * SDK名プロパティ
         *
         * @return SDK名
         */
        public String getSdkName() {
            // Yields "BasicFunctionSDK_1.1.0".
            return String.format("%s_%s", this.sdkConfig.sdkName, this.sdkConfig.sdkVersion);
        }

        /**
         * SDKバージョンプロパティ
         *
         * @return SDKバージョン
         */
        public String getSdkVersion() {
            // Only the version part, e.g. "1.1.0", without the SDK name prefix that getSdkName
            // adds.
            return this.sdkConfig.sdkVersion;
        }

        /**
         * サポート対象の機種リスト
         *
         * @return サポート対象の機種リスト
         */
        public List<String> getSupportedProductList() {
            // Hands back SystemInfo's knownProducts reference as it is; no copy is made here.
            return this.sdkConfig.systemManager.knownProducts;
        }
    }

    /**
     * Every UNKNOWN constant and the values compared against them share the text "Unknown", which
     * the getters below turn into null.
     */
    public static class Product {
        /**
         * 機種名
         */
        public static final String PROPERTY_PRODUCT_NAME_UNKNOWN = "Unknown";
        /**
         * システムバージョン
         */
        public static final String PROPERTY_SYSTEM_VERSION_UNKNOWN = "Unknown";
        /**
         * 型番
         */
        public static final String PROPERTY_MODEL_TYPE_UNKNOWN = "Unknown";
        /**
         * スタンドアローン型
         */
        public static final String PROPERTY_MODEL_TYPE_STANDALONE = "Standalone";
        /**
         * インターフェース型
         */
        public static final String PROPERTY_MODEL_TYPE_IF = "Interface";
        private final String tag = this.getClass().getSimpleName();
        /**
         * アプリのコンテキスト
         */
        private Context context = null;
        /**
         * デバイス固有情報にアクセスするためのマネージャ
         */
        private DeviceHolder deviceHolder = null;

        /**
         * Productのオブジェクト生成をおこないます。
         *
         * @param context アプリのコンテキスト
         */
        public Product(Context context) {
            this.context = context;
            // Only read for systemManager.logTag when getHeadsetSerialNumber logs a warning.
            this.deviceHolder = new DeviceHolder(this.context);
        }

        /**
         * ヘッドセット機種名取得プロパティ
         *
         * @return 機種名
         */
        public String getHeadsetProductName() {
            String returnValue = null;
            String productName = SystemInfo.getProductName();
            // Switching on a String throws NullPointerException if getProductName returns null.
            // The listed cases fall through to return the name itself, e.g. "BT-40" gives "BT-40";
            // any other name gives null, not "Unknown".
            switch (productName) {
                case "BT-35E":
                case "BT-45C":
                case "BT-30C":
                case "BT-40":
                    // BT-35E、BT-45C、BT-30C、BT-40の場合
                case "Debug device":
                    // デバッグ用の場合
                    returnValue = productName;
                    break;
                default:
                    returnValue = null;
                    break;
            }
            return returnValue;
        }

        /**
         * ヘッドセットシリアルナンバー取得プロパティ
         *
         * @return シリアルナンバー
         */
        @Deprecated
        public String getHeadsetSerialNumber() {
            // Starts as the Unknown marker, which the check after the switch turns into null.
            String returnValue = Property.Product.PROPERTY_PRODUCT_NAME_UNKNOWN;
            // Only the Interface model type queries the headset; Standalone and any other type end
            // as null.
            switch (SystemInfo.getModel()) {
                case Property.Product.PROPERTY_MODEL_TYPE_IF:
                    // インターフェース型の機種のみ取得する
                    switch (SystemInfo.getProductName()) {
                        case "BT-35E":
                        case "BT-30C":
                            // BT-35E、BT-30Cはシリアルナンバー取得非対応
                            returnValue = Property.Product.PROPERTY_PRODUCT_NAME_UNKNOWN;
                            break;
                        case "BT-40":
                        case "BT-45C":
                            // BT-40、BT-45C
                        case "Debug device":
                            // デバッグ用
                            String command = "gethserial";
                            // The raw reply to gethserial becomes the serial number unless it
                            // signals failure.
                            String serialNumber = SystemInfo.displayManager.sendCommand(command);
                            // A null reply, or one containing "NG 0" to "NG 4", counts as failure;
                            // e.g. the reply "NG 2" logs a warning and yields null, while any
                            // other reply is returned unchanged.
                            if (null == serialNumber || serialNumber.contains("NG 0") ||
                                    serialNumber.contains("NG 1") ||
                                    serialNumber.contains("NG 2") ||
                                    serialNumber.contains("NG 3") ||
                                    serialNumber.contains("NG 4")) {
                                Log.w(this.deviceHolder.systemManager.logTag, "\"" + command
                                        + "\"is failed. [" + serialNumber + "]");
                                returnValue = null;
                                // This break leaves only the inner product switch; the break after
                                // it then ends the model switch.
                                break;
                            } else {
                                returnValue = serialNumber;
                                break;
                            }
                        // Unlisted product names are logged and reported as Unknown, which the
                        // final check turns into null.
                        default:
                            Log.w(this.deviceHolder.systemManager.logTag,
                                    "Unknown product name.");
                            returnValue = Property.Product.PROPERTY_PRODUCT_NAME_UNKNOWN;
                    }
                    break;
                case Property.Product.PROPERTY_MODEL_TYPE_STANDALONE:
                    // スタンドアローン型はシリアルナンバー取得非対応
                    returnValue = Property.Product.PROPERTY_PRODUCT_NAME_UNKNOWN;
                    break;
                default:
                    returnValue = Property.Product.PROPERTY_PRODUCT_NAME_UNKNOWN;
                    break;
            }

            // Maps every Unknown outcome to null, so callers get either a serial string or null; a
            // reply that is literally "Unknown" is also reported as null.
            if (Property.Product.PROPERTY_PRODUCT_NAME_UNKNOWN.equals(returnValue)) {
                returnValue = null;
            }

            return returnValue;
        }

        /**
         * ヘッドセットシステムバージョン取得プロパティ
         *
         * @return システムバージョン
         */
        @Deprecated
        public String getHeadsetSystemVersion() {
            // Firmware version straight from SystemInfo, with the Unknown marker turned into null.
            String returnValue = SystemInfo.getFirmwareVersion();
            if (Property.Product.PROPERTY_SYSTEM_VERSION_UNKNOWN.equals(returnValue)) {
                returnValue = null;
            }
            return returnValue;
        }

        /**
         * 型番取得プロパティ
         *
         * @return 型番
         */
        public String getModelType() {
            // Any string other than "Unknown" passes through unchanged, e.g. "Standalone" or
            // "Interface"; "Unknown" becomes null.
            String returnValue = SystemInfo.getModel();
            if (Property.Product.PROPERTY_MODEL_TYPE_UNKNOWN.equals(returnValue)) {
                returnValue = null;
            }
            return returnValue;
        }

        /**
         * デバイスのシリアルナンバー取得がサポートされているかどうかを確認
         *
         * @return - true : デバイスのシリアルナンバー取得サポート <br>
         * - false : デバイスのシリアルナンバー取得非サポート
         */
        @Deprecated
        public boolean isHeadsetSerialNumberAcquisitionSupported() {
            // Decides from the product name alone, without the model-type check that
            // getHeadsetSerialNumber makes; true for BT-40, BT-45C and Debug device, false for all
            // other names.
            boolean returnValue = false;

            switch (SystemInfo.getProductName()) {
                case "BT-40":
                case "BT-45C":
                    // BT-40、BT-45Cの場合
                case "Debug device":
                    // デバッグ用の場合
                    returnValue = true;
                    break;
                case "BT-35E":
                case "BT-30C":
                    // BT-35E、BT-30Cの場合
                    returnValue = false;
                    break;
                default:
                    returnValue = false;
                    break;
            }

            return returnValue;
        }

    }
}
