package com.epson.moverio.hardware.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Sends commands to a Moverio device through its USB CDC interface.
 *
 * <h4>How to use</h4>
 * 1. create a instance.<br>
 * 2. register the receiver and open the device with a handle.<br>
 * 3. Send command your want.
 * <p>
 * The sample code is the following.:<br>
 *
 * <div> {@code UsbCdcControl cdcControl = new UsbCdcControl(this);}<br>
 * {@code cdcControl.registerReceiver(this);}<br>
 * {@code cdcControl.openDevice(this);}<br>
 * <br>
 * {@code ......}<br>
 * <br>
 * {@code String response = cdcControl.sendCommand(command);}<br>
 *
 * </div>
 *
 * </p>
 */
public final class UsbCdcControl {

  /**
   * {@literal You can awareness attached a new device or detached.<br>
   * In other words, you can awareness attached a moverio to tablet / smartphone}
   */
  public static ArrayList<UsbDeviceListener> listeners = null;

  /**
   * <code>Class name is set to tag</code>
   */
  public final String tag = getClass().getSimpleName();

  /**
   * Must equal the action string checked in UsbCdcControlReceiver, or permission results are not
   * handled.
   */
  private final String permissionAction = "com.android.example.USB_PERMISSION";

  /**
   * Up to retryCount reads of readTimeoutMs each: 3 x 250 ms = 750 ms, the same as
   * responseTimeoutMs.
   */
  private final int retryCount = 3;

  private final int readTimeoutMs = 250;

  private final int shortDelayMs = 16;

  private final int longDelayMs = 100;

  private final int responseTimeoutMs = 750;

  private final int requestCode = 0;

  @Deprecated
  private static HashMap<UsbCdcControlType, Boolean[]> cdcType = null;
  static {
    cdcType = new HashMap<UsbCdcControlType, Boolean[]>();
    for (UsbCdcControlType n : UsbCdcControlType.values()) {
      cdcType.put(n, new Boolean[] { false, false });
    }
  }

  /**
   * {@literal<b>Key:</b>handle<br> <b>Value:</b>opened, waiting for permission}
   */
  static HashMap<Object, Boolean[]> openHandles = new HashMap<Object, Boolean[]>();

  /**
   * Matches the handle by identity, while openDevice looks it up with equals(); an unknown handle
   * gives false.
   */
  public static boolean isOpened(Object o) {
    for (Map.Entry<Object, Boolean[]> entry : openHandles.entrySet()) {
      if (entry.getKey() == o) {
        return entry.getValue()[0];
      }
    }
    return false;
  }

  public enum UsbCdcControlType {
    USB_CDC_CONTROL_TYPE_DEVICE_STATE(3, "device state"), USB_CDC_CONTROL_TYPE_SENSOR(
        2, "sensor"), USB_CDC_CONTROL_TYPE_DISPLAY(1, "display"), USB_CDC_CONTROL_TYPE_AUDIO(
        0, "audio");
    private int code;
    private String label;

    private UsbCdcControlType(int code, String label) {
      this.code = code;
      this.label = label;
    }
  }

  /**
   * Devices supported by UsbCdcControl.
   */
  public enum UsbCdcModel {
    // The baud rate is 9600 for every model.
    USB_CDC_PROPERTY_BT35E(0, 0x483, 0x5750, "BT-35E"), USB_CDC_PROPERTY_BT30C(
        1, 0x4b8, 0xc0c, "BT-30C"), USB_CDC_PROPERTY_BT40(2, 0x4b8, 0xd12,
        "BT-40"), USB_CDC_PROPERTY_BT45C(3, 0x4b8, 0xc0e, "BT-45C"), USB_CDC_PROPERTY_DEBUG(
        3, 0x4b8, 0xc0f, "Debug device");

    private int index;

    public int vendorId;

    public int productId;

    /**
     * {@literal We can use for Title of activity or textView etc.}
     */
    public String displayName;
    int baudRate;

    private UsbCdcModel(int index, int vendorId, int productId,
        String displayName) {
      this.index = index;
      this.vendorId = vendorId;
      this.productId = productId;
      this.displayName = displayName;
      this.baudRate = 9600;
    }
  };

  private final int defaultMode = 0;
  private final int secondaryMode = 1;

  private Context context = null;
  UsbManager usbManager = null;
  public UsbDevice device = null;
  private UsbDeviceConnection connection = null;
  private UsbEndpoint inEndpoint = null;
  private UsbEndpoint outEndpoint = null;
  private ResponseReader responseReader = null;
  private BroadcastReceiver receiver = null;
  private UsbDeviceListener listener = null;

  private WeakReference receiverRef = null;

  /**
   * listeners is static and replaced here, so constructing another instance drops every listener
   * added before. No connection is opened yet; device may stay null.
   */
  public UsbCdcControl(Context context) {
    this.context = context;
    usbManager = (UsbManager) this.context
        .getSystemService(Context.USB_SERVICE);
    listeners = new ArrayList<UsbDeviceListener>();

    findDevice();

    responseReader = new ResponseReader();
  }

  /**
   * Matches by endpoint address; gives null when no interface owns it.
   */
  private UsbInterface findInterface(UsbEndpoint endpoint) {
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface usbInterface = device.getInterface(i);
      for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
        if (usbInterface.getEndpoint(j).getAddress() == endpoint.getAddress()) {
          return usbInterface;
        }
      }
    }
    return null;
  }

  private final int invalidId = -1;

  private final String permissionTypeKey = "request_permission_type";
  private final String usbCdcType = "usb_cdc";

  /**
   * Runs on the single-thread executor; command holds the text last sent so its echo can be
   * skipped.
   */
  private final class ResponseReader implements Callable<String> {
    private String command = "";

    public String call() throws Exception {
      if ((null != connection) && (null != inEndpoint)) {
        for (int i = 0; i < retryCount; i++) {
          byte[] response = new byte[256];
          int length = connection.bulkTransfer(inEndpoint, response,
              response.length, readTimeoutMs);

          // When a read times out, retry bulkTransfer().
          if (0 <= length) {
            // length counts bytes but is used as a character index, which matches only for
            // single-byte text.
            String reply = new String(response).substring(0, length);
            // "OK", "NG n" or a value containing ':' is the response.
            if (reply.contains("OK") || reply.contains("NG 0") ||
                reply.contains("NG 1") || reply.contains("NG 2") ||
                reply.contains("NG 3") || reply.contains("NG 4") || reply.contains(":")) {
              return reply.trim();
            // Rejected command
            }else if(reply.contains("Invalid command")){
              return reply.trim();
            }else if (!reply.contains(command)){
              // anything other than the echo of the sent command
              if(!reply.equals("\n")){
                  return reply.trim();
              }
            }
          }

          if (retryCount <= i-1) {
            Log.w(tag, "bulkTransfer is timeout...");
          }
        }
      } else {
        Log.e(tag, "Not found UsbCdcDeviceConnection");
      }

      // null after every read timed out or gave only echoes.
      return null;
    }
  }

  final boolean openConnection() {

    if (device == null || usbManager == null) {
      Log.e(tag, "Not found USB Device or Manager.");
      return false;
    }

    // One connection serves every handle, so a later handle keeps the open one.
    if (connection != null) {
      return true;
    }

    connection = usbManager.openDevice(device);
    if (connection == null) {
      Log.e(tag, "Could not connect UsbCdcDevice.");
      return false;
    }

    // Keeps the last bulk IN and last bulk OUT endpoint over all interfaces; no interface is
    // claimed here.
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface usbInterface = device.getInterface(i);
      for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
        UsbEndpoint endpoint = usbInterface.getEndpoint(j);
        switch (endpoint.getType()) {
        case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
          break;
        case UsbConstants.USB_ENDPOINT_XFER_BULK:
          if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            inEndpoint = endpoint;
          } else {
            outEndpoint = endpoint;
          }
          break;
        case UsbConstants.USB_ENDPOINT_XFER_INT:
          break;
        case UsbConstants.USB_ENDPOINT_XFER_ISOC:
          break;
        default:
          Log.e(tag, "Unknown.....");
          break;
        }
      }
    }

    byte[] bytes = new byte[7];
    int baudRate = -1;

    if (device == null) {
      Log.e(tag, "Not found USB Device.");
    }else{
      // The baud rate is taken from the model matching vid and pid.
      for (UsbCdcModel model : UsbCdcModel.values()) {
          if (model.vendorId == device.getVendorId()
              && model.productId == device.getProductId()) {
            baudRate = model.baudRate;
          }
      }
    }

    // Baud rate (little endian), followed by stop bits, parity and data bits
    bytes[0] = (byte) (baudRate & 0xff);
    // For 9600 (0x2580) bytes 0 to 3 are 0x80, 0x25, 0x00, 0x00. If no model matched, -1 fills
    // them with 0xff.
    bytes[1] = (byte) ((baudRate >> 8) & 0xff);
    bytes[2] = (byte) ((baudRate >> 16) & 0xff);
    bytes[3] = (byte) ((baudRate >> 24) & 0xff);
    bytes[4] = 0;
    bytes[5] = 0;
    bytes[6] = 8;

    // 0x21 is a host-to-device class request to an interface. The result is ignored, so
    // openConnection still returns true if this transfer fails.
    connection.controlTransfer(0x21,
        0x22,
        0x01,
        0x00, bytes, 0x07,
        5000);

    // Only created here, so sendCommand can run only after a successful openConnection.
    executor = Executors.newSingleThreadExecutor();
    return true;

  }

  /**
   * The first model in enum order with a matching attached device wins; device becomes null when
   * none matches, even if one was in use.
   */
  final void findDevice() {

    boolean findDevice = false;
    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
    UsbDevice found = null;

    // Bt-35E = Vendor ID:1155 Product ID:22352;
    // Bt-40 = Vendor ID:1208 Product ID:3346;
    UsbCdcModel usbCdcModels[] = UsbCdcModel.values();
    for (UsbCdcModel n : usbCdcModels) {
      Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
      while (deviceIterator.hasNext()) {
        UsbDevice candidate = deviceIterator.next();
        if (n.vendorId == candidate.getVendorId()
            && n.productId == candidate.getProductId()) {
          found = candidate;
          findDevice = true;
          break;
        }
      }
      if (findDevice) {
        break;
      }
    }
    this.device = found;
  }

  /**
   * Sends the command string passed as the argument to the device via the CDC
   * class, and returns the response from the device.
   * <p>
   * Failing to send a strings from beginning to end,can't return response.
   * </p>
   *
   * @param cmd
   *          command to send, without the trailing newline
   * @return The return value is set to a string result, if failed return value =
   *         <code>null</code>
   */
  public final synchronized String sendCommand(String cmd) {
    // The caller passes the command without the newline; it is added here.
    cmd = cmd + "\n";

    Log.d(tag, "sendUsbCdcCommand():" + cmd);

    String responseValue = null;
    if ((connection == null) || (outEndpoint == null) || (inEndpoint == null)) {
      Log.e(tag, "Not found UsbCdcEndpoint");
      return responseValue;
    }

    // Submitted before the write so the read is already waiting when the reply arrives. If a later
    // step returns early, this read still runs and the next command's read queues behind it on the
    // single thread.
    pendingResponse = executor.submit(responseReader);

    byte[] byteCommand = cmd.getBytes();

    // checking for connection
    UsbInterface interf = findInterface(outEndpoint);
    if (interf == null) {
      Log.e(tag, "Could not claim usbInterface.");
      return responseValue;
    }

    // claiming the usb interface
    if (!(connection.claimInterface(interf, true))) {
      Log.e(tag, "Could not claim usbInterface.");
      return responseValue;
    }

    // bulkTransfer
    Log.d(tag, "########### cdc start:" + cmd.substring(0, cmd.length() - 1)
        + " ############");
    responseReader.command = cmd.substring(0, cmd.length() - 1);
    int length = connection.bulkTransfer(outEndpoint, byteCommand,
        byteCommand.length, readTimeoutMs);
    if (length < 0) {
      Log.e(tag, "Failed to send command.(" + length + ")");
    } else {
      try {

        // Waits at most 750 ms; on timeout null is returned and the read task is not cancelled.
        responseValue = pendingResponse.get(responseTimeoutMs,
            TimeUnit.MILLISECONDS);

      } catch (InterruptedException e) {
        e.printStackTrace();
        Thread.currentThread().interrupt();
      } catch (ExecutionException e) {
        e.printStackTrace();
      } catch (TimeoutException e) {
        e.printStackTrace();
      }
    }
    // The delay follows every attempt, including a failed send. device is null once the headset
    // was pulled out during the command.
    try {
      // Give the device time before the next command; the BT-40 needs longer.
      if ((null != device) && (UsbCdcModel.USB_CDC_PROPERTY_BT40.vendorId == device.getVendorId())
          && (UsbCdcModel.USB_CDC_PROPERTY_BT40.productId == device
              .getProductId())) {
        Thread.sleep(longDelayMs);
      } else {
        Thread.sleep(shortDelayMs);
      }
    } catch (InterruptedException e) {
      e.printStackTrace();
      Thread.currentThread().interrupt();
    }
    Log.d(tag, "########### cdc end:" + responseValue + " ############");
    return responseValue;

  }

  /**
   * Opens the device for the given handle, requesting permission when it is
   * not granted yet.
   */
  public final void openDevice(Object handle) throws IOException {
    // Throws when the handle is already opened. A handle still waiting for permission may call
    // again and requests permission anew.
    Log.d(tag, "openUsbCdcDevice2()");

    // Mutable, so the system can add the device and the result; explicit, so only this app gets
    // it.
    Intent intent = new Intent(permissionAction).setPackage(context.getPackageName());
    intent.putExtra(permissionTypeKey, usbCdcType);
    final PendingIntent permissionIntent = PendingIntent.getBroadcast(context,
        requestCode, intent, PendingIntent.FLAG_MUTABLE);

    if (openHandles.get(handle) != null && openHandles.get(handle)[0]) {
      Log.w(tag, "Already opened. " + handle.toString());
      throw new IOException("Already opened. " + handle.toString());
    }

    findDevice();
    if (device == null) {
      Log.w(tag, "Moverio not found.");
      throw new IOException("Moverio not found.");
    }

    if (usbManager.hasPermission(device)) {
      if (!openConnection()) {
        throw new IOException("Initialize failed.");
      }
      // A handle is marked opened only after openConnection succeeds; otherwise it waits for the
      // permission broadcast.
      openHandles.put(handle, new Boolean[] { true, false });
    } else {
      usbManager.requestPermission(device, permissionIntent);
      openHandles.put(handle, new Boolean[] { false, true });
    }
  }

  /**
   * Replaces the device field as a side effect.
   */
  public final boolean hasDevice() {
    findDevice();
    return (device != null);
  }

  // Close communication.
  public final void closeDevice(Object o) {
    // The handle stays in openHandles, marked closed. The connection is torn down only when no
    // handle is opened; handles waiting for permission do not count.
    Log.d(tag, "closeUsbCdcDevice2(" + o.getClass().getName() + ")");

    openHandles.put(o, new Boolean[] { false, false });

    boolean using = false;
    for (Map.Entry<Object, Boolean[]> entry : openHandles.entrySet()) {
      if (entry.getValue()[0]) {
        using = true;
      }
    }

    if (using) {
      Log.d(tag, "It ended normally. However UsbCdcControl is still in use.");
      return;
    }

    if (executor != null && !executor.isShutdown()) {
      executor.shutdown();
    }
    executor = null;
    pendingResponse = null;

    inEndpoint = null;
    outEndpoint = null;
    device = null;

    if (connection != null) {
      connection.close();
      connection = null;
    }
  }

  private ExecutorService executor = null;
  private Future<String> pendingResponse = null;

  /**
   * Adds the handle as neither opened nor waiting. Each instance registers at most one receiver.
   */
  public final void registerReceiver(Object handle) {
    openHandles.put(handle, new Boolean[] { false, false });

    if (receiver != null && receiverRef.get() != null) {
      Log.w(tag, "Already register usb receiver.");
      return;
    }

    IntentFilter filter = new IntentFilter(permissionAction);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    receiver = new UsbCdcControlReceiver(this);
    // The permission result comes from this app's own PendingIntent.
    if (Build.VERSION.SDK_INT >= 33) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      context.registerReceiver(receiver, filter);
    }
    receiverRef = new WeakReference(receiver);
  }

  /**
   * The receiver is unregistered only when no handle at all remains, including closed and waiting
   * ones.
   */
  public final void release(Object o) {
    closeDevice(o);
    openHandles.remove(o);

    if (!openHandles.isEmpty()) {
      Log.d(tag,
          "It ended normally. However UsbCdcControl is still in use.");
      return;
    }

    if (receiver != null) {
      context.unregisterReceiver(receiver);
      receiver = null;
    }
    for (int i = listeners.size() - 1; i >= 0; i--) {
      UsbDeviceListener registered = listeners.get(i);
      for (int k = 0; k < listeners.size(); k++) {
        if (listeners.get(k).equals(registered)) {
          listeners.remove(k);
          break;
        }
      }
    }
  }

  @Override
  protected final void finalize() throws Throwable {
    try {
      super.finalize();
    } finally {
      // release removes the entry, so a copy of the keys is walked.
      for (Object handle : openHandles.keySet().toArray()) {
        release(handle);
      }
    }
  }
}
