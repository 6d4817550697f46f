/*
 * Reads and changes the enabled state and the assigned key code of physical keys. Reads parse two
 * Settings.Secure strings of semicolon-separated "name=value" entries, looked up by the Android
 * key code's name. Writes are broadcast intents that carry both the Android code and its string
 * from linuxCodes, so the settings show a change only after the receiver applies it. setKeyEnable
 * and setKeyAssign both call getKeyEnable first: an unchanged enable request sends nothing, and
 * assigning a disabled key is refused.
 */
package com.epson.moverio.btcontrol;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import java.util.HashMap;

public class BtCustomKey {

  private static String TAG = "BtCustomKey";
  private Context context;

  public BtCustomKey(Context context) {
    this.context = context;
  }

  public static final int VOLUME_UP = KeyEvent.KEYCODE_VOLUME_UP;// 24;
  public static final int VOLUME_DOWN = KeyEvent.KEYCODE_VOLUME_DOWN;// 25;
  public static final int BACK = KeyEvent.KEYCODE_BACK;// 4;
  public static final int HOME = KeyEvent.KEYCODE_HOME;// 3;
  public static final int APP_SWITCH = KeyEvent.KEYCODE_APP_SWITCH;// 187;
  public static final int TRIGGER = KeyEvent.KEYCODE_FUNCTION;// 119;
  public static final int POWER = KeyEvent.KEYCODE_POWER;// 26;
  /**
   * Sentinel accepted only by setKeyEnable, which expands it into its fixed list of keys.
   */
  public static final int ALLKEY = 999;

  /**
   * Maps each Android key code to the string sent as "LinuxPhyKey"; its keys also decide which
   * codes getKeyEnable and setKeyEnable accept.
   */
  private static HashMap<Integer, String> linuxCodes = new HashMap<Integer, String>();
  static {
    linuxCodes.put(VOLUME_UP, "115");
    linuxCodes.put(VOLUME_DOWN, "114");
    linuxCodes.put(BACK, "158");
    linuxCodes.put(HOME, "172");
    linuxCodes.put(APP_SWITCH, "580");
    linuxCodes.put(POWER, "116");
    linuxCodes.put(TRIGGER, "266");
  }

  /**
   * The codes setKeyAssign accepts as a new assignment, each with the name sent as "LinuxKeyCode";
   * POWER is absent, so it cannot be an assignment target.
   */
  private static HashMap<Integer, String> keyCodeNames = new HashMap<Integer, String>();
  static {
    keyCodeNames.put(VOLUME_UP, "VOLUME_UP");
    keyCodeNames.put(VOLUME_DOWN, "VOLUME_DOWN");
    keyCodeNames.put(BACK, "BACK");
    keyCodeNames.put(HOME, "HOME");
    keyCodeNames.put(APP_SWITCH, "APP_SWITCH");
    keyCodeNames.put(TRIGGER, "FUNCTION");
    keyCodeNames.put(KeyEvent.KEYCODE_F1, "F1");
    keyCodeNames.put(KeyEvent.KEYCODE_F2, "F2");
    keyCodeNames.put(KeyEvent.KEYCODE_F3, "F3");
    keyCodeNames.put(KeyEvent.KEYCODE_F4, "F4");
  }

  public static boolean isNullOrEmpty(String jString) {
    return jString == null || jString.isEmpty();
  }

  /**
   * This method get a key enable / disable value.
   *
   * @param phyKey
   *          physical key code
   * @return 0:disable, 1:enable, -1:error
   */
  public int getKeyEnable(int phyKey) {
    // -1 is returned only for codes missing from linuxCodes; an unset or empty setting reads as
    // disabled (0).
    if (linuxCodes.get(phyKey) == null) {
      Log.e(TAG, "getKeyEnable(): Invalid PhyKey: " + phyKey);
      return -1;
    }
    String str = Settings.Secure.getString(context.getContentResolver(),
        "ha24_customkey_enabled");
    if (isNullOrEmpty(str)) {
      return 0;
    }
    String[] enabledArray = str.split(";");
    boolean status = false;
    for (int i = 0; i < enabledArray.length; i++) {
      // Matching is by substring of the key's name: keyCodeToString(24) is "KEYCODE_VOLUME_UP", so
      // with "KEYCODE_VOLUME_UP=true;KEYCODE_BACK=false" the first entry matches, the text after
      // '=' is "true" and 1 is returned; any value other than "true", ignoring case, gives 0.
      if (enabledArray[i].contains(KeyEvent.keyCodeToString(phyKey))) {
        status = Boolean.parseBoolean((enabledArray[i].split("="))[1]);
        break;
      }
    }
    return status ? 1 : 0;
  }

  /**
   * enable or disable for single key or all keys.
   * <ul>
   * <li>VOLUME_UP</li>
   * <li>VOLUME_DOWN</li>
   * <li>TRIGGER</li>
   * <li>BACK</li>
   * <li>HOME</li>
   * <li>APP_SWITCH</li>
   * <li>POWER</li>
   * <li>ALLKEY</li>
   * </ul>
   *
   * @param phyKey
   * @param enable
   *          true:enable, false:disable
   * @return false: something wrong
   */
  public boolean setKeyEnable(int phyKey, boolean enable) {
    boolean result = true;
    // POWER is included here although getKeyAssign and setKeyAssign reject it.
    int[] phyKeyCodes = new int[] { VOLUME_UP, VOLUME_DOWN, TRIGGER, HOME, BACK,
        APP_SWITCH, POWER};

    if (phyKey == ALLKEY) {
      // stops at the first key that fails
      for (int i : phyKeyCodes) {
        result = result && setKeyEnable(i, enable);
      }
      return result;
    }

    if (linuxCodes.get(phyKey) == null) {
      Log.e(TAG, "setKeyEnable(): Invalid PhyKey: " + phyKey);
      return false;
    }

    // get exist status
    boolean exist = getKeyEnable(phyKey) > 0;

    // change only existing status and new status are different
    if (exist != enable) {
      // Success only means the broadcast was sent without throwing; whether the key changed is
      // visible only through a later getKeyEnable.
      try {
        Intent intent = new Intent("Ha24.CustomkeyEnable");
        intent.putExtra("LinuxPhyKey", linuxCodes.get(phyKey));
        intent.putExtra("AndroidPhyKey", phyKey);
        intent.putExtra("NewStatus", enable);
        context.sendBroadcast(intent);
      } catch (Exception e) {
        Log.e(TAG, "Fail to setKeyEnable(): " + e.toString());
        result = false;
      }
    } else {
      // Asking for the state the key already has is not an error and returns true.
      Log.d(TAG, "setKeyEnable():" + KeyEvent.keyCodeToString(phyKey) + "is now "
          + enable);
    }
    return result;
  }

  /**
   * This method get a key assigin value
   *
   * @param phyKey
   *          physical key code
   * @return key assign value
   */
  public int getKeyAssign(int phyKey) {
    // POWER is in linuxCodes but is not accepted here.
    if ((phyKey != VOLUME_UP) && (phyKey != VOLUME_DOWN) && (phyKey != TRIGGER)
        && (phyKey != HOME) && (phyKey != BACK) && (phyKey != APP_SWITCH)) {
      Log.e(TAG, "getKeyAssign(): Invalid PhyKey: " + phyKey);
      return -1;
    }
    String str = Settings.Secure.getString(context.getContentResolver(),
        "ha24_customkey_bindings");
    if (isNullOrEmpty(str)) {
      return 0;
    }
    String[] enabledArray = str.split(";");
    for (int i = 0; i < enabledArray.length; i++) {
      if (enabledArray[i].contains(KeyEvent.keyCodeToString(phyKey))) {
        // The first entry containing the key's name wins; 0 is returned both for an unset setting
        // and for a key with no entry.
        return Integer.parseInt((enabledArray[i].split("="))[1]);
      }
    }
    return 0;
  }

  public boolean setKeyAssign(int phyKey, int act) {
    if ((phyKey != VOLUME_UP) && (phyKey != VOLUME_DOWN) && (phyKey != TRIGGER)
        && (phyKey != HOME) && (phyKey != BACK) && (phyKey != APP_SWITCH)) {
      Log.e(TAG, "setKeyAssign(): Invalid PhyKey: " + phyKey);
      return false;
    }

    if (keyCodeNames.get(act) == null) {
      Log.e(TAG, "setKeyAssign(): Invalid KeyCode: " + act);
      return false;
    }

    // A key with no entry in the enabled setting counts as disabled, so setKeyEnable must enable
    // it before it can be assigned.
    boolean enabled = getKeyEnable(phyKey) > 0;
    Log.d(TAG, "setKeyAssign(): PhyKey=" + phyKey + " KeyCode=" + act);
    if (!enabled) {
      Log.e(TAG, "setKeyAssign(): " + KeyEvent.keyCodeToString(phyKey)
          + "key has been disabled");
      return false;
    }

    // Stays false if sending throws; true does not confirm that the assignment was applied.
    boolean result = false;
    try {
      Intent intent = new Intent("Ha24.CustomkeyAssign");
      intent.putExtra("LinuxPhyKey", linuxCodes.get(phyKey));
      intent.putExtra("LinuxKeyCode", keyCodeNames.get(act));
      intent.putExtra("AndroidPhyKey", phyKey);
      intent.putExtra("AndroidKeyCode", act);
      context.sendBroadcast(intent);
      result = true;
    } catch (Exception e) {
      Log.e(TAG, "Fail to setKeyAssign(): " + e.toString());
    }
    return result;
  }

  /**
   * Custom key bindings will be reset
   */
  public void resetToDefault() {
    // The reset intent carries no extras, and a failure is only logged, so callers cannot see it.
    try {
      Intent intent = new Intent("Ha24.CustomkeyReset");
      context.sendBroadcast(intent);
    } catch (Exception e) {
      Log.e(TAG, "Fail to resetToDefault(): " + e.toString());
    }
    return;
  }

}
