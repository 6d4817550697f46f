/*
 * Runs a firmware update over USB DFU on a background thread: it erases the sectors the image
 * touches, downloads the image data, reads it back and compares it byte by byte. The transfer
 * lists come from DFUTransferData, built from the parsed file targets and the interface's sector
 * map, and each phase drives the device singleton through its state machine by polling status
 * between commands. Every UI notification is posted to the main looper, so the Callback runs on
 * the UI thread, and onFinish is posted once at the end of run with the result code and the verify
 * details.
 */
package com.epson.moverio.updatetool.dfu;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.epson.moverio.updatetool.BuildConfig;
import com.epson.moverio.updatetool.R;
import com.epson.moverio.updatetool.utility.ResApplication;

import java.util.ArrayList;
import java.util.List;

public class DFUSequenceThread extends Thread {

    private final static String TAG = "DFUSequenceThread";

    /**
     * Selects which progress window runDownload reports into; erase and download each fill 0–100
     * on their own.
     */
    private final static int PHASE_ERASE    = 0;
    private final static int PHASE_DOWNLOAD = 1;

    private final static int PROGSTART_ERASE = 0;
    private final static int PROGRANGE_ERASE = 100;
    private final static int PROGSTART_DOWNLOAD = 0;
    private final static int PROGRANGE_DOWNLOAD = 100;
    /**
     * Upload fills 0–90 and verify fills 90–100, so the read-back and compare phases share one
     * bar.
     */
    private final static int PROGSTART_UPLOAD = 0;
    private final static int PROGRANGE_UPLOAD = 90;
    private final static int PROGSTART_VERIFY = 90;
    private final static int PROGRANGE_VERIFY = 10;

    private final static boolean DEBUG = BuildConfig.DEBUG;

    private DFUFile             dfuFile;
    private UsbInterfaceTrack   usbInterfaceTrack;
    private Handler             uiHandler;

    private Callback            callback;
    /**
     * Last computed progress value, written by SetProgressBar on this thread.
     */
    private int                 pNow;
    /**
     * Result code passed to onFinish: 0 success, 1 an erase or download send failed, 2 read-back
     * failed, 3 verify found a mismatch.
     */
    private int                 runResult;
    /**
     * vAddress follows the address commands as verify walks the list, so it holds the address of
     * the sector being compared when verify stops; dwlData and uplData keep their defaults unless
     * a byte differs.
     */
    private String              vAddress;
    private String              dwlData;
    private String              uplData;

    /**
     * Creates the handler on the main looper here, so callbacks land on the UI thread whichever
     * thread builds this object.
     */
    public DFUSequenceThread(DFUFile dfuFile, UsbInterfaceTrack usbInterfaceTrack, Callback callback) {
        this.uiHandler = new Handler(Looper.getMainLooper());
        this.runResult = 0;
        this.vAddress = "0x00000000";
        this.dwlData = "0x00";
        this.uplData = "0x00";

        this.dfuFile = dfuFile;
        this.usbInterfaceTrack = usbInterfaceTrack;
        this.callback = callback;
    }

    @Override
    public void run() {
        super.run();
        // Erase
        List<DFUTransferData> eraseData = DFUTransferData.createEraseDataList(dfuFile.targets, usbInterfaceTrack);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onPhase(ResApplication.getContext().getString(R.string.phase_erase));
            }
        });
        // runDownload returns true on failure, so each nested phase only starts when the previous
        // one succeeded; on failure runResult is already set and control falls through to the
        // finish post.
        if (!runDownload(eraseData, PHASE_ERASE)) {
            // Download
            List<DFUTransferData> dwnData = DFUTransferData.createUpgradeDataList(dfuFile.targets, usbInterfaceTrack);
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onPhase(ResApplication.getContext().getString(R.string.phase_download));
                }
            });
            if(!runDownload(dwnData, PHASE_DOWNLOAD)) {
                // Verify
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPhase(ResApplication.getContext().getString(R.string.phase_verify));
                    }
                });
                // The read-back list lines up index by index with dwnData, which runVerify relies
                // on; it is only compared when the upload left runResult at 0.
                List<DFUTransferData> upData = runUpload(dwnData);
                if (runResult == 0) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPhase(ResApplication.getContext().getString(R.string.phase_verify));
                        }
                    });
                    runVerify(dwnData, upData);
                }
            }
        }
        // Posted on every path, so the UI gets onFinish even after an early failure.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onPhase(ResApplication.getContext().getString(R.string.phase_finish));
                callback.onFinish(runResult, vAddress, dwlData, uplData);
            }
        });
    }

    /**
     * Sends a single command byte, the same lead byte the erase commands use, with no address;
     * errors are only logged.
     */
    private void runMassErase() {
        DFUDevice device = DFUDevice.getInstance();
        byte data[] = {0x41};
        try {
            device.download(data, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends every entry of dwList in order, waiting for dfuDNLOAD-IDLE after each and reporting
     * progress, then ends the transfer with downloadTerminateData. Returns true when a send
     * throws, after setting runResult to 1; status polling errors do not count as failure.
     */
    private boolean runDownload(List<DFUTransferData> dwList, int phase) {
        boolean ret = false;
        DFUDevice device = DFUDevice.getInstance();

        // dfuIdleになるまで繰り返す
        waitUntilStateByGetStatus(device, DFUStatus.STATE_DFU_IDLE, true);

        // With pMax = size - 1 and i + 1 as the step, five entries give 25, 50, 75, 100 and then
        // 125 clamped to 100, so the bar is full one entry early.
        int pMax = dwList.size() - 1;
        if (DEBUG) {
            Log.d(TAG, "download num = " + dwList.size());
        }
        for (int i = 0; i < dwList.size(); i++) {
            DFUTransferData dwData = dwList.get(i);

            // dfuERROR以外になるまで繰り返す(GetStateコマンド)
            waitUntilGetStateSuccess(device);

            try {
                device.download(dwData.bytes, dwData.numberOfBlock);
            } catch (Exception e) {
                e.printStackTrace();
                runResult = 1;
                // break rather than return, so the terminate sequence still runs after a failed
                // send.
                ret = true;
                break;
            }

            // dfuDNLOAD_IDLEになるまで繰り返す(GetStatusコマンド)
            waitUntilStateByGetStatus(device, DFUStatus.STATE_DFU_DOWNLOAD_IDLE, false);

            if (phase == PHASE_ERASE) {
                // 進捗更新
                SetProgressBar(i + 1, pMax, PROGSTART_ERASE, PROGRANGE_ERASE);
            } else if (phase == PHASE_DOWNLOAD){
                // 進捗更新
                SetProgressBar(i + 1, pMax, PROGSTART_DOWNLOAD, PROGRANGE_DOWNLOAD);
            }
            // Reads pNow when the UI thread runs it, not when it is posted; SetProgressBar has
            // already posted the same step once.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onProgress(pNow);
                }
            });
        }
        // 終端データ
        downloadTerminateData(device);

        return ret;
    }

    /**
     * Polls GetState until the device leaves dfuERROR, clearing status after each error reading;
     * an exception from either call ends the wait without reporting it, and there is no retry
     * limit or delay.
     */
    private void waitUntilGetStateSuccess(DFUDevice device) {
        while (true) {
            int state =  0;
            try {
                state = device.getState();
                if (state != DFUStatus.STATE_DFU_ERROR) {
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
            try {
                device.clearStatus();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * Polls GetStatus until the reported state equals state; with isClear a ClearStatus is sent
     * after each mismatch so an error state can reset. Any exception ends the wait silently, and
     * callers carry on as if the state was reached.
     */
    private void waitUntilStateByGetStatus(DFUDevice device, int state, boolean isClear) {
        while (true) {
            try {
                DFUStatus xStatus = device.getStatus();
                if (xStatus.state == state) {
                    break;
                }
                if (isClear) {
                    device.clearStatus();
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * Aborts until the device reports dfuIDLE, then sends a fixed five-byte command with block 0
     * and waits for dfuDNLOAD-BUSY. Failures are only logged and do not change runResult.
     */
    private void downloadTerminateData(DFUDevice device) {
        while (true) {
            try {
                DFUStatus xStatus = device.getStatus();
                if (xStatus.state == DFUStatus.STATE_DFU_IDLE) {
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
            try {
                device.abort();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        byte data[] = {(byte)0x81, 0x00, 0x00, 0x02, 0x08};

        waitUntilGetStateSuccess(device);

        try {
            device.download(data, 0);

            //# wait until DFU_DNLOAD_BUSY
            waitUntilStateByGetStatus(device, DFUStatus.STATE_DFU_DOWNLOAD_BUSY, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Re-reads the written data by walking the download list: address commands are re-sent so the
     * device points at that sector again, and each data entry is read back into a new 2048-byte
     * buffer. Upload block numbers restart at 2 after each address command, matching the numbering
     * the writes were given. On an exception it sets runResult to 2 and returns the partial list.
     */
    private List<DFUTransferData> runUpload(List<DFUTransferData> dwList) {
        List<DFUTransferData> upList = new ArrayList<DFUTransferData>();
        DFUDevice device = DFUDevice.getInstance();

        // dfuIdleになるまで繰り返す
        waitUntilStateByGetStatus(device, DFUStatus.STATE_DFU_IDLE, true);

        int pMax = dwList.size() - 1;
        int nblock = 0;
        for (int i = 0; i < dwList.size(); i++) {
            DFUTransferData setAdd = dwList.get(i);

            // Same test runVerify uses to tell address commands (lead byte 0x21, block 0) from
            // data blocks.
            if ((setAdd.bytes[0] == 0x21) && (setAdd.numberOfBlock == 0)) {
                try {
                    device.download(setAdd.bytes, setAdd.numberOfBlock);

                    // STATE_DFU_DOWNLOAD_IDLEになるまで繰り返す(GetStatusコマンド)
                    waitUntilStateByGetStatus(device, DFUStatus.STATE_DFU_DOWNLOAD_IDLE, false);
                    // DFU IDLEになるまで繰り返す
                    waitUntilStateByGetStatus(device, DFUStatus.STATE_DFU_IDLE, true);
                    // The command object itself is added, so verify compares it with itself and
                    // index i stays aligned with dwList.
                    upList.add(setAdd);
                    nblock = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                    runResult = 2;
                    return upList;
                }
            } else {
                DFUTransferData add = new DFUTransferData();
                add.bytes = new byte[2048];
                try {
                    // Example: after an address command, the next three data entries are read with
                    // blocks 2, 3 and 4, the blocks they were written with.
                    device.upload(add.bytes, nblock + 2);
                    upList.add(add);

                    // STATE_DFU_UPLOAD_IDLEになるまで繰り返す(GetStatusコマンド)
                    waitUntilStateByGetStatus(device, DFUStatus.STATE_DFU_UPLOAD_IDLE, false);
                    // DFU_IDLEになるまで繰り返す
                    waitUntilStateByGetStatus(device, DFUStatus.STATE_DFU_IDLE, true);
                    nblock++;
                } catch (Exception e) {
                    if (DEBUG) {
                        Log.d(TAG, "Upload NG");
                    }
                    e.printStackTrace();
                    runResult = 2;
                    return upList;
                }
            }
            // 進捗更新
            SetProgressBar(i, pMax, PROGSTART_UPLOAD, PROGRANGE_UPLOAD);
        }
        return upList;
    }

    /**
     * Compares each downloaded entry byte by byte with the read-back entry at the same index, over
     * the download length only, since read-back buffers are 2048 bytes. It stops at the first
     * mismatch, setting runResult to 3 and the hex values for onFinish.
     */
    private void runVerify(List<DFUTransferData> downData, List<DFUTransferData> upData) {
        int pMax = downData.size() - 1;
        for (int i = 0; i < downData.size(); i++) {
            DFUTransferData dData = downData.get(i);
            DFUTransferData uData = upData.get(i);
            for (int num = 0; num < dData.bytes.length; num++) {
                // For an address command, bytes 1–4 are the little-endian address: {0x21, 0x00,
                // 0x40, 0x00, 0x08} gives 0x08004000.
                if ((dData.bytes[num] == 0x21) && (dData.numberOfBlock == 0)) {
                    long vAdd = 0x0000000000000000;
                    vAdd |= (dData.bytes[4] & 0x0ff);
                    vAdd = vAdd << 8;
                    vAdd |= (dData.bytes[3] & 0x0ff);
                    vAdd = vAdd << 8;
                    vAdd |= (dData.bytes[2] & 0x0ff);
                    vAdd = vAdd << 8;
                    vAdd |= (dData.bytes[1] & 0x0ff);
                    vAddress = "0x" + String.format("%08X", vAdd & 0xffffffff);
                }
                if (dData.bytes[num] != uData.bytes[num]) {
                    runResult = 3;
                    dwlData = "0x" + String.format("%02X", dData.bytes[num] & 0x0ff);
                    uplData = "0x" + String.format("%02X", uData.bytes[num] & 0x0ff);
                    if (DEBUG) {
                        Log.d(TAG, "Verify failed!!! : num = " + num + ", i = " + i);
                        Log.d(TAG, "dDataSize : " + dData.bytes.length + " , uDataSize : " + uData.bytes.length);
                        Log.d(TAG, "dData : " + dData.bytes[num] + " , uData : " + uData.bytes[num]);
                    }
                    // 進捗更新
                    SetProgressBar(pMax, pMax, PROGSTART_VERIFY, PROGRANGE_VERIFY);
                    return;
                }
            }
            // 進捗更新
            SetProgressBar(i, pMax, PROGSTART_VERIFY, PROGRANGE_VERIFY);
        }
        if (DEBUG) {
            Log.d(TAG, "Verify is success!");
        }
    }

    /**
     * Maps step i of pMax onto pStart..pStart+pRange with integer division and clamps at the top;
     * i of 0 gives pStart and pMax of 0 or less gives the top. Example: upload with 11 entries, i
     * = 5 gives 5*90/10 = 45.
     */
    private void SetProgressBar(int i, int pMax, int pStart, int pRange) {
        pNow = pStart;
        if (i == 0) {
        } else if (pMax <= 0) {
            pNow = (pRange + pStart);
        } else {
            pNow = (i * pRange)/pMax + pStart;
            if(pNow > (pRange + pStart)){
                pNow = (pRange + pStart);
            }
        }
        // Copied to a final local so the posted task shows this call's value even if pNow changes
        // before the UI thread runs it.
        final int progress = pNow;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(progress);
            }
        });
    }

    /**
     * Implemented by the caller; each method is invoked on the main thread through uiHandler.
     */
    public interface Callback {
        void onPhase(String phase);
        void onProgress(int percent);
        void onFinish(int result, String vAddress, String dwData, String upData);
    }
}
