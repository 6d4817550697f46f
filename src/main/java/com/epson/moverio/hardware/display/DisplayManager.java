package com.epson.moverio.hardware.display;

import android.content.Context;
import android.util.Log;

import com.epson.moverio.hardware.usb.UsbCdcControl;
import com.epson.moverio.system.SystemInfo;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Every operation dispatches on SystemInfo.getModel(). "Standalone" does nothing and returns the
 * default failure value. "Interface" talks to the glasses over the controller's USB CDC link and
 * needs open() first. Any other model is logged as an error. Product-specific behaviour is chosen
 * by SystemInfo.getProductName().
 */
public class DisplayManager {
  private final String logTag = getClass().getSimpleName();

  /**
   * Defines a manual to set brightness.
   * @see DisplayManager#getBrightnessMode()
   * @see DisplayManager#isBrightnessModeControlSupported()
   * @see DisplayManager#setBrightnessMode(int)
   */
  public static final int BRIGHTNESS_MODE_MANUAL = 0;

  /**
   * Defines a automatic to set brightness.
   * @see DisplayManager#getBrightnessMode()
   * @see DisplayManager#isBrightnessModeControlSupported()
   * @see DisplayManager#setBrightnessMode(int)
   */
  public static final int BRIGHTNESS_MODE_AUTOMATIC = 1;

  /**
   * Defines for 2D mode.
   * @see DisplayManager#getDisplayMode()
   * @see DisplayManager#setDisplayMode(int)
   */
  public static final int DISPLAY_MODE_2D = 0;

  /**
   * Defines for 3D mode.
   * @see DisplayManager#getDisplayMode()
   * @see DisplayManager#setDisplayMode(int)
   */
  public static final int DISPLAY_MODE_3D = 1;

  /**
   * Defines display to ON state.
   * @see DisplayManager#getDisplayState()
   * @see DisplayManager#isDisplayStateControlSupported()
   * @see DisplayManager#setDisplayState(int)
   */
  public static final int DISPLAY_STATE_ON = 0;

  /**
   * Defines display to OFF state.
   * @see DisplayManager#getDisplayState()
   * @see DisplayManager#isDisplayStateControlSupported()
   * @see DisplayManager#setDisplayState(int)
   */
  public static final int DISPLAY_STATE_OFF = 1;

  /**
   * Defines disable to do so display auto sleep.
   * @see DisplayManager#setDisplayAutoSleepEnabled(int)
   * @see DisplayManager#getDisplayAutoSleepEnabled()
   * @see DisplayManager#isDisplayAutoSleepEnabledControlSupported()
   */
  public static final int DISPLAY_AUTO_SLEEP_DISABLE = 0;

  /**
   * Defines enable to do so display auto sleep.
   * @see DisplayManager#setDisplayAutoSleepEnabled(int)
   * @see DisplayManager#getDisplayAutoSleepEnabled()
   * @see DisplayManager#isDisplayAutoSleepEnabledControlSupported()
   */
  public static final int DISPLAY_AUTO_SLEEP_ENABLE = 1;

  /**
   * Defines disable to do so display user sleep.
   * @see DisplayManager#setDisplayUserSleepEnabled(int)
   * @see DisplayManager#getDisplayUserSleepEnabled()
   * @see DisplayManager#isDisplayUserSleepEnabledControlSupported()
   */
  public static final int DISPLAY_USER_SLEEP_DISABLE = 0;

  /**
   * Defines enable to do so display user sleep.
   * @see DisplayManager#setDisplayUserSleepEnabled(int)
   * @see DisplayManager#getDisplayUserSleepEnabled()
   * @see DisplayManager#isDisplayUserSleepEnabledControlSupported()
   */
  public static final int DISPLAY_USER_SLEEP_ENABLE = 1;

  private final int initialMode = DISPLAY_MODE_2D;
  private final int initialState = -1;

  private Context context = null;
  private DisplayController controller = null;

  /**
   * The default constructor
   * @param context application context
   */
  public DisplayManager(Context context) {
    this.context = context;
    // The controller holds the USB link and the released flag, so each DisplayManager keeps its
    // own connection state.
    controller = new DisplayController(this.context);
  }

  /**
   * Open communication between Android device and glasses.
   * @exception IOException unknown model, already released or unsupported model
   */
  public void open() throws IOException {

    // On Standalone nothing is opened, so the query and set methods below also do nothing there
    // and return their failure values.
    switch (SystemInfo.getModel()) {
      case "Standalone":
        //Do nothing.
        break;
      case "Interface":
        // released is set only by release(), so an instance can be reopened after close() but
        // never after release().
        if (controller.released) {
          throw new IOException("Already released. Must create new instance.");
        }
        if (!controller.isDisplayManagerSupported()) {
          throw new IOException("DisplayManager unsupported model.");
        }
        controller.usbControl.openDevice(controller);
        break;
      default:
        Log.e(controller.logTag, "Unknown model.");
        // Any model other than the two known ones fails to open, with an IOException that carries
        // no message.
        throw new IOException();
    }
  }

  /**
   * Close communication between Android device and glasses.
   *
   * @see DisplayManager#open()
   */
  public void close() {
    switch (SystemInfo.getModel()) {
      case "Standalone":
        //Do nothing.
        break;
      case "Interface":
        // The controller is not marked released here, so open() may be called again afterwards.
        controller.usbControl.closeDevice(controller);
        break;
      default:
        Log.e(controller.logTag, "Unknown model.");
        break;
    }
  }

  /**
   * Release communication between Android device and glasses.
   *
   * @see DisplayManager#open()
   */
  public void release() {
    switch (SystemInfo.getModel()) {
      case "Standalone":
        //Do nothing.
        break;
      case "Interface":
      case "Unknown":
        controller.usbControl.release(controller);
        // After this flag is set, any later open() on this instance throws, and a new
        // DisplayManager must be created. The "Unknown" model also releases here, while open() and
        // close() treat it as an error.
        controller.released = true;
        break;
      default:
        Log.w(controller.logTag, "Unknown model.");
        break;
    }
  }

  /**
   * Check to see whether DisplayManager use is supported.
   * @return The return value is whether DisplayManager is supported
   */
  public boolean isDisplayManagerSupported() {
    return controller.isDisplayManagerSupported();
  }

  /**
   * Check to see whether brightness mode control is supported.
   * @return The return value is whether brightness mode control is supported
   */
  public boolean isBrightnessModeControlSupported() {
    boolean result = false;

    switch (SystemInfo.getModel()) {
      case "Standalone":
        //Do nothing.
        break;
      case "Interface":
        // Support is reported only after open(). Before that, always on Standalone, and for
        // unknown product names, the answer is false, so callers must open first.
        if (UsbCdcControl.isOpened(controller)) {
          switch (SystemInfo.getProductName()) {
            case "BT-40":
            case "Debug device":
            case "BT-45C":
            case "BT-35E":
              result = true;
              break;
            case "BT-30C":
              result = false;
              break;
            default:
              Log.w(controller.logTag, "Unknown product name.");
              break;
          }
        } else {
          Log.e(controller.logTag, "Not execute DisplayManager#open yet.");
        }
        break;
      default:
        Log.e(controller.logTag, "Unknown model.");
        break;
    }
    return result;
  }

  /**
   * Get brightness parameter
   *
   * @return brightness parameter, -1 on failure
   *
   * @see DisplayManager#open()
   * @see DisplayManager#setBrightness(int)
   */
  public int getBrightness() {
    // -1 is returned on Standalone, before open(), on a failed reply, in automatic mode, and for
    // values outside the controller's min..max.
    int brightness = -1;

    switch (SystemInfo.getModel()) {
      case "Standalone":
        //Do nothing.
        break;
      case "Interface":
        if (UsbCdcControl.isOpened(controller)) {
          String command = "getbright";
          String result = controller.usbControl.sendCommand(command);
          // A null reply, any "NG 0" to "NG 4" code, or a reply that is not a whole integer counts
          // as failure.
          if (result == null || result.contains("NG 0") || result.contains("NG 1") || result.contains("NG 2")
              || result.contains("NG 3") || result.contains("NG 4")
              || !Pattern.compile("^-?[0-9]+$").matcher(result).find()) {
            Log.w(controller.logTag, "\"" + command + "\"is failed. [" + result + "]");
            return brightness;
          }

          // Only a reply made wholly of an optional minus sign and digits reaches this parse. A
          // null reply, an "NG 0" to "NG 4" code or any other text has already returned -1.
          brightness = Integer.parseInt(result);
          // 50 is the value reported while the brightness mode is automatic
          if (50 == brightness) {
            Log.w(controller.logTag, "Invalid failed. Brightness mode is auto.");
            brightness = -1;
          } else if (brightness < controller.getBrightnessMin() || controller.getBrightnessMax() < brightness) {
            Log.w(controller.logTag, "Unknown brightness value.");
            brightness = -1;
          }
        } else {
          Log.e(controller.logTag, "Not execute DisplayManager#open yet.");
        }
        break;
      default:
        Log.e(controller.logTag, "Unknown model.");
        break;
    }

    return brightness;
  }

  /**
   * Get brightness mode
   *
   * @return brightness mode
   *
   * @see DisplayManager#open()
   * @see DisplayManager#isBrightnessModeControlSupported()
   * @see DisplayManager#setBrightnessMode(int)
   */
  public int getBrightnessMode() {
    return controller.getBrightnessMode();
  }

  /**
   * Set brightness parameter
   *
   * @param value brightness parameter
   *
   * @return 0 on success, -1 on failure
   *
   * @see DisplayManager#open()
   * @see DisplayManager#getBrightness()
   */
  public int setBrightness(int value) {
    int result = -1;

    // The range check runs before the model switch, so an out-of-range value fails on every model.
    // Standalone returns -1 even for in-range values, because result is never set there.
    if (value < controller.getBrightnessMin() || controller.getBrightnessMax() < value) {
      Log.e(controller.logTag, "Argument error.(" + value + ")");
      return result;
    }

    switch (SystemInfo.getModel()) {
      case "Standalone":
        //Do nothing.
        break;
      case "Interface":
        if (UsbCdcControl.isOpened(controller)) {
          switch (SystemInfo.getProductName()) {
            case "BT-40":
            case "Debug device":
            case "BT-45C":
            case "BT-35E":
              // These products accept a brightness value only in manual mode. In automatic mode
              // the call returns -1 without sending anything. BT-30C skips this check and sends
              // directly.
              if (controller.getBrightnessMode() != BRIGHTNESS_MODE_MANUAL) {
                Log.w(controller.logTag, "Can not get brightness value.");
                return result;
              }
              break;
            case "BT-30C":
              //Do nothing.
              break;
            default:
              Log.w(controller.logTag, "Unknown product name.");
              return result;
          }

          String command = String.format("setbright %d", value);
          String commandResult = controller.usbControl.sendCommand(command);
          // Success is judged by the reply containing "OK" anywhere. A null reply counts as
          // failure.
          if (commandResult == null || !commandResult.contains("OK")) {
            Log.w(controller.logTag, "\"" + command + "\"is failed. [" + commandResult + "]");
            return result;
          }
          result = 0;
        } else {
          Log.e(controller.logTag, "Not execute DisplayManager#open yet.");
        }
        break;
      default:
        Log.e(controller.logTag, "Unknown model.");
        break;
    }
    return result;
  }

  /**
   * Set brightness mode
   *
   * @param mode brightness mode {@link DisplayManager#BRIGHTNESS_MODE_MANUAL} {@link DisplayManager#BRIGHTNESS_MODE_AUTOMATIC}
   *
   * @return 0 on success, -1 on failure
   *
   * @see DisplayManager#open()
   * @see DisplayManager#isBrightnessModeControlSupported()
   * @see DisplayManager#setBrightness(int)
   * @see DisplayManager#BRIGHTNESS_MODE_MANUAL
   * @see DisplayManager#BRIGHTNESS_MODE_AUTOMATIC
   */
  public int setBrightnessMode(int mode) {
    int result = -1;

    // Unlike the other methods, this one switches on product before model. The BT-40 group hands
    // the whole call to controller.setValue. Only BT-35E checks the argument, the model and the
    // open state here.
    switch (SystemInfo.getProductName()) {
      case "BT-40":
      case "Debug device":
      case "BT-45C":
        return controller.setValue(mode, new Integer[]{BRIGHTNESS_MODE_MANUAL, BRIGHTNESS_MODE_AUTOMATIC}, "enableautobright %d");
      case "BT-35E":
        if (BRIGHTNESS_MODE_MANUAL != mode && BRIGHTNESS_MODE_AUTOMATIC != mode) {
          Log.e(controller.logTag, "Argument error.(" + mode + ")");
          return result;
        }

        switch (SystemInfo.getModel()) {
          case "Standalone":
            //Do nothing.
            break;
          case "Interface":
            if (UsbCdcControl.isOpened(controller)) {
              // This product selects the mode through a brightness value: 50 for automatic, 12 for manual
              String command = String.format("setbright %d", BRIGHTNESS_MODE_AUTOMATIC == mode ? 50 : 12);
              // Choosing manual writes 12, so after a switch to manual the brightness reads 12
              // until setBrightness changes it.
              String commandResult = controller.usbControl.sendCommand(command);
              if (commandResult == null || !commandResult.contains("OK")) {
                Log.w(controller.logTag, "\"" + command + "\"is failed. [" + commandResult + "]");
                return result;
              }

              result = 0;
            } else {
              Log.e(controller.logTag, "Not execute DisplayManager#open yet.");
            }
            break;
          default:
            Log.e(controller.logTag, "Unknown model.");
            break;
        }
        break;
      case "BT-30C":
        Log.w(controller.logTag, "BT-30C is not supported setBrightnessMode.");
        break;
      default:
        Log.w(controller.logTag, "Unknown product name.");
        break;
    }
    return result;
  }

  /**
   * Check to see whether the screen sbul be sleep.
   * @return The return value is whether the screen should be sleep.
   */
  public boolean isDisplayAutoSleepEnabledControlSupported() {
    boolean result = false;

    switch (SystemInfo.getModel()) {
      case "Standalone":
        //Do nothing.
        break;
      case "Interface":
        if (UsbCdcControl.isOpened(controller)) {
          switch (SystemInfo.getProductName()) {
            case "BT-35E":
            case "BT-30C":
              result = false;
              break;
            case "BT-40":
            case "Debug device":
            case "BT-45C":
              result = true;
              break;
            default:
              Log.w(controller.logTag, "Unknown product name.");
              break;
          }
        } else {
          Log.e(controller.logTag, "Not execute DisplayManager#open yet.");
        }
        break;
      default:
        Log.e(controller.logTag, "Unknown model.");
        break;
    }
    return result;
  }

  /**
   * set screen sleep or wake up
   *
   * @param sleep screen sleep  {@link DisplayManager#DISPLAY_AUTO_SLEEP_ENABLE}; wake up {@link DisplayManager#DISPLAY_AUTO_SLEEP_DISABLE}
   *
   * @see DisplayManager#DISPLAY_AUTO_SLEEP_DISABLE
   * @see DisplayManager#DISPLAY_AUTO_SLEEP_ENABLE
   */
  public int setDisplayAutoSleepEnabled(int sleep){
    return controller.setValue(sleep, new Integer[]{ DISPLAY_USER_SLEEP_DISABLE, DISPLAY_USER_SLEEP_ENABLE }, "enableautosleep %d");
  }

  /**
   * get sleep state
   *
   * @return DISPLAY_AUTO_SLEEP_DISABLE:wake up ON; DISPLAY_AUTO_SLEEP_ENABLE:sleep
   *
   * @see DisplayManager#DISPLAY_AUTO_SLEEP_DISABLE
   * @see DisplayManager#DISPLAY_AUTO_SLEEP_ENABLE
   */
  public int getDisplayAutoSleepEnabled(){

    return controller.queryValue(new Integer[]{DISPLAY_AUTO_SLEEP_DISABLE, DISPLAY_AUTO_SLEEP_ENABLE},
        "getautosleep");

  }

  /**
   * Check to see whether display state control is supported.
   * @return The return value is whether display state control is supported
   */
  public boolean isDisplayStateControlSupported() {
    boolean result = false;

    switch (SystemInfo.getModel()) {
      case "Standalone":
        //Do nothing.
        break;
      case "Interface":
        if (UsbCdcControl.isOpened(controller)) {
          switch (SystemInfo.getProductName()) {
            case "BT-35E":
            case "BT-30C":
              result = false;
              break;
            case "BT-40":
            case "Debug device":
            case "BT-45C":
              result = true;
              break;
            default:
              Log.w(controller.logTag, "Unknown product name.");
              break;
          }
        } else {
          Log.e(controller.logTag, "Not execute DisplayManager#open yet.");
        }
        break;
      default:
        Log.e(controller.logTag, "Unknown model.");
        break;
    }
    return result;
  }

  /**
   * Check to see whether display turn off to when the user does not operate the unit.
   * @return The return value is whether display turn off to when the user does not operate the unit.
   */
  public boolean isDisplayUserSleepEnabledControlSupported() {
    boolean result = false;

    switch (SystemInfo.getModel()) {
      case "Standalone":
        //Do nothing.
        break;
      case "Interface":
        if (UsbCdcControl.isOpened(controller)) {
          switch (SystemInfo.getProductName()) {
            case "BT-35E":
            case "BT-30C":
              result = false;
              break;
            case "BT-40":
            case "Debug device":
            case "BT-45C":
              result = true;
              break;
            default:
              Log.w(controller.logTag, "Unknown product name.");
              break;
          }
        } else {
          Log.e(controller.logTag, "Not execute DisplayManager#open yet.");
        }
        break;
      default:
        Log.e(controller.logTag, "Unknown model.");
        break;
    }
    return result;
  }

  /**
   * get user sleep setting
   *
   * @see DisplayManager#DISPLAY_USER_SLEEP_DISABLE
   * @see DisplayManager#DISPLAY_USER_SLEEP_ENABLE
   */
  public int getDisplayUserSleepEnabled(){
    return controller.queryValue(new Integer[]{DISPLAY_USER_SLEEP_DISABLE, DISPLAY_USER_SLEEP_ENABLE},
        "getusersleep");

  }

  /**
   * set user sleep switch
   *
   * @param sleep {@link DisplayManager#DISPLAY_USER_SLEEP_ENABLE}; not sleep {@link DisplayManager#DISPLAY_USER_SLEEP_DISABLE}
   *
   * @see DisplayManager#DISPLAY_USER_SLEEP_DISABLE
   * @see DisplayManager#DISPLAY_USER_SLEEP_ENABLE
   */
  public int setDisplayUserSleepEnabled(int sleep){

    return controller.setValue(sleep, new Integer[]{ DISPLAY_USER_SLEEP_DISABLE, DISPLAY_USER_SLEEP_ENABLE },
        "enableusersleep %d");

  }

  /**
   * Get state of display(ON/OFF).
   *
   * @return {@link DisplayManager#DISPLAY_STATE_ON} <br>
   *          {@link DisplayManager#DISPLAY_STATE_OFF} <br>
   *          -1 on failure or on BT-30C and BT-35E
   *
   * @see DisplayManager#open()
   * @see DisplayManager#isDisplayStateControlSupported()
   * @see DisplayManager#setDisplayState(int)
   */
  public int getDisplayState() {
    int state = -1;

    switch (SystemInfo.getModel()) {
      case "Standalone":
        //Do nothing.
        break;
      case "Interface":
        if (UsbCdcControl.isOpened(controller)) {
          switch (SystemInfo.getProductName()) {
            case "BT-35E":
            case "BT-30C":
              //Do nothing.
              break;
            case "BT-40":
            case "Debug device":
            case "BT-45C":
              // DISPLAY_STATE_OFF is 1 and DISPLAY_STATE_ON is 0, and these same integers are the
              // accepted getmute values, so a muted display reads as DISPLAY_STATE_OFF.
              state = controller.queryValue(new Integer[]{DISPLAY_STATE_OFF, DISPLAY_STATE_ON},
                  "getmute");
              break;
            default:
              Log.w(controller.logTag, "Unknown product name.");
              break;
          }
        } else {
          Log.e(controller.logTag, "Not execute DisplayManager#open yet.");
        }
        break;
      default:
        Log.e(controller.logTag, "Unknown model.");
        break;
    }
    return state;
  }

  /**
   * Set state of display(ON/OFF).
   * @param state display state {@link DisplayManager#DISPLAY_STATE_OFF}; {@link DisplayManager#DISPLAY_STATE_ON}
   *
   * @see DisplayManager#open()
   * @see DisplayManager#isDisplayStateControlSupported()
   * @see DisplayManager#getDisplayState()
   */
  public int setDisplayState(int state) {
    int result = -1;

    switch (SystemInfo.getModel()) {
      case "Standalone":
        //Do nothing.
        break;
      case "Interface":
        if (UsbCdcControl.isOpened(controller)) {
          switch (SystemInfo.getProductName()) {
            case "BT-40":
            case "Debug device":
            case "BT-45C":
              // As with getmute, DISPLAY_STATE_OFF (1) is passed as the mute value and
              // DISPLAY_STATE_ON (0) as unmuted.
              result = controller.setValue(state, new Integer[]{DISPLAY_STATE_OFF, DISPLAY_STATE_ON}, "setmute %d");
              break;
            case "BT-30C":
            case "BT-35E":
              //Do nothing.
              break;
            default:
              Log.w(controller.logTag, "Unknown product name.");
              break;
          }
        } else {
          Log.e(controller.logTag, "Not execute DisplayManager#open yet.");
        }
        break;
      default:
        Log.e(controller.logTag, "Unknown model.");
        break;
    }

    return result;
  }

  /**
   * Get 2D or 3D display mode.
   *
   * @return {@link DisplayManager#DISPLAY_MODE_2D} <br>
   *          {@link DisplayManager#DISPLAY_MODE_3D} <br>
   *          -1 on failure
   *
   * @see DisplayManager#open()
   * @see DisplayManager#setDisplayMode(int)
   */
  public int getDisplayMode() {
    int result = -1;
    switch (SystemInfo.getModel()) {
      case "Standalone":
        //Do nothing.
        break;
      case "Interface":
        if (UsbCdcControl.isOpened(controller)) {
          String command = "get2d3d";
          String commandResult = controller.usbControl.sendCommand(command);
          if (commandResult == null || commandResult.contains("NG 0") || commandResult.contains("NG 1") || commandResult.contains("NG 2")
              || commandResult.contains("NG 3") || commandResult.contains("NG 4")
              || !Pattern.compile("^-?[0-9]+$").matcher(commandResult).find()) {
            Log.w(controller.logTag, "\"" + command + "\"is failed. [" + commandResult + "]");
          } else {
            // Only a null reply, an NG code or non-numeric text maps to -1. Any integer the device
            // returns is passed through, not only 0 or 1.
            result = Integer.parseInt(commandResult);
          }
        } else {
          Log.e(controller.logTag, "Not execute DisplayManager#open yet.");
        }
        break;
      default:
        Log.e(controller.logTag, "Unknown model.");
        break;
    }
    return result;
  }

  /**
   * Set 2D or 3D display mode.
   * @param mode DisplayManager#DISPLAY_MODE_2D, 2D mode<br>
   *              DisplayManager#DISPLAY_MODE_3D, 3D mode <br>
   * @return 0 on success, -1 on failure
   *
   * @see DisplayManager#open()
   * @see DisplayManager#getDisplayMode()
   */
  public int setDisplayMode(int mode) {
    int result = -1;

    // The argument is checked before the model, so an invalid mode fails on every model. No
    // product check is made here.
    if (mode != DISPLAY_MODE_2D && DISPLAY_MODE_3D != mode) {
      Log.e(controller.logTag, "Argument error.(" + mode + ")");
      return result;
    }

    switch (SystemInfo.getModel()) {
      case "Standalone":
        //Do nothing.
        break;
      case "Interface":
        if (UsbCdcControl.isOpened(controller)) {
          String command = String.format("set2d3d %d", mode);
          String commandResult = controller.usbControl.sendCommand(command);
          if (commandResult == null || !commandResult.contains("OK")) {
            Log.w(controller.logTag, "\"" + command + "\"is failed. [" + commandResult + "]");
          } else {
            result = 0;
          }
        } else {
          Log.e(controller.logTag, "Not execute DisplayManager#open yet.");
        }
        break;
      default:
        Log.e(controller.logTag, "Unknown model.");
        break;
    }
    return result;
  }

  /**
   * Set image to left or right viewing position.
   * Not suppot Moverio BT-30C and BT-35E
   * @param step Value from {@link DisplayManager#getScreenHorizontalShiftStepMin()} to {@link DisplayManager#getScreenHorizontalShiftStepMax()}
   * @return -1 on failure
   *
   * @see DisplayManager#isScreenHorizontalShiftStepControlSupported()
   * @see DisplayManager#getScreenHorizontalShiftStep()
   * @see DisplayManager#getScreenHorizontalShiftStepMin()
   * @see DisplayManager#getScreenHorizontalShiftStepMax()
   */
  public int setScreenHorizontalShiftStep(int step) {
    int result = -1;

    String productName = SystemInfo.getProductName();
    String SupportedProductName = null;
    switch (productName) {
      case "BT-40":
      case "BT-45C":
      case "Debug device":
        SupportedProductName = productName;
        break;
      case "BT-30C":
      case "BT-35E":
        Log.w(controller.logTag, productName + " is not suppported screen horizontal shift step.");
        break;
      default:
        Log.w(controller.logTag, "Unknown product name.");
        break;
    }

    // Unlike most methods here, this one checks neither the model nor whether open() ran. Only the
    // product name and the step range are checked before the controller call.
    if (null != SupportedProductName) {
      if (step < controller.getScreenHorizontalShiftStepMin() || controller.getScreenHorizontalShiftStepMax() < step) {
        Log.e(controller.logTag, "Argument error.(" + step + ")");
        return result;
      }

      // If no table entry matches the product name, nothing is sent and result stays -1.
      for (DisplayController.ShiftStep s : DisplayController.ShiftStep.values()) {
        if (SupportedProductName.equals(s.productName)) {
          // step is an index into the product's table. The device value at that index is sent, and
          // the whole table is the allowed set. The range check above must keep step inside the
          // table, or the indexing throws ArrayIndexOutOfBoundsException.
          result = controller.setValue(s.values[step], s.values, "setdisplaydistance %d");
          break;
        }
      }
    }

    return result;
  }

  /**
   * Get display position currently set.
   * Not suppot Moverio BT-30C and BT-35E
   * @return the step of display horizontal position, -1 on failure <br>
   *         other Value from {@link DisplayManager#getScreenHorizontalShiftStepMin()} to {@link DisplayManager#getScreenHorizontalShiftStepMax()}
   *
   * @see DisplayManager#isScreenHorizontalShiftStepControlSupported()
   * @see DisplayManager#setScreenHorizontalShiftStep(int)
   * @see DisplayManager#getScreenHorizontalShiftStepMin()
   * @see DisplayManager#getScreenHorizontalShiftStepMax()
   */
  public int getScreenHorizontalShiftStep() {
    int result = -1;

    String productName = SystemInfo.getProductName();
    String SupportedProductName = null;
    switch (productName) {
      case "BT-40":
      case "BT-45C":
      case "Debug device":
        SupportedProductName = productName;
        break;
      case "BT-30C":
      case "BT-35E":
        Log.w(controller.logTag, productName + " is not suppported screen horizontal shift step.");
        break;
      default:
        Log.w(controller.logTag, "Unknown product name.");
        break;
    }

    if (null != SupportedProductName) {
      for (DisplayController.ShiftStep s : DisplayController.ShiftStep.values()) {
        if (SupportedProductName.equals(s.productName)) {
          int distance = controller.queryValue(s.values, "getdisplaydistance");
          // Map the reported distance back to its step index
          for (int i = 0; i < (s.values.length); i++) {
            // There is no break, so if the table held the same value twice, the last index would
            // win. A distance not found in the table leaves result at -1.
            if (s.values[i] == distance) {
              result = i;
            }
          }
          break;
        }
      }
    }
    return result;
  }

  /**
   * Check to see whether adjustment horizontal display position is supported.
   * @return The return value is whether adjustment horizontal display position is supported
   */
  public boolean isScreenHorizontalShiftStepControlSupported() {
    boolean result = false;

    switch (SystemInfo.getModel()) {
      case "Standalone":
        //Do nothing.
        break;
      case "Interface":
        if (UsbCdcControl.isOpened(controller)) {
          String productName = SystemInfo.getProductName();
          switch (productName) {
            case "BT-40":
            case "BT-45C":
            case "Debug device":
              result = true;
              break;
            case "BT-30C":
            case "BT-35E":
              Log.w(controller.logTag, productName + " is not suppported screen horizontal shift step.");
              break;
            default:
              Log.w(controller.logTag, "Unknown product name.");
              break;
          }
        } else {
          Log.e(controller.logTag, "Not execute DisplayManager#open yet.");
        }
        break;
      default:
        Log.e(controller.logTag, "Unknown model.");
        break;
    }

    return result;
  }

  public int getScreenHorizontalShiftStepMax() {
    return controller.getScreenHorizontalShiftStepMax();
  }

  public int getScreenHorizontalShiftStepMin() {
    return controller.getScreenHorizontalShiftStepMin();
  }

}
