/*
 * Queues requests for a wearable device and sends them one at a time through SmartDeviceRequest.
 * Each public request method stores its argument in a field, then appends a {type, order} unit to
 * a 128-slot array: type 2 for queries, 3 for sets and 1 for the auto-report reply. With bStart
 * true it then calls continueSend, which takes the next unit, preferring the separate insert
 * queue. handerRequestQueue maps that unit to an Ex method, which builds a fixed-size payload and
 * passes it through startRequest, setRequestProperty and sendRequest. Packet, completion and
 * failure events come back through SmartDeviceRequest.Callbacks and are posted to a Handler that
 * forwards them to the caller's Callbacks; completion and failure first wipe every queue and
 * stored argument.
 */
package com.velmeno.smartwear.bluetooth.spp.protocol;

import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;

import com.velmeno.smartwear.bluetooth.spp.library.SppPacket;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.Alarm;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.Pedometer;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.PersonInfo;
import com.velmeno.smartwear.bluetooth.spp.protocol.policy.RtcTime;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Request task to processing manager.
 * <p/>
 * Requests are queued as (type, order) units and sent one by one.
 */
public class SmartDeviceRequestManager implements SmartDeviceRequest.Callbacks {

    private static final boolean DEBUG = false;
    /**
     * Log tag for the range warnings written when a work-alarm index or a sport collection is
     * refused.
     */
    private static final String TAG = "SmartDeviceRequestManager";

    /**
     * Request callbacks
     */
    private Callbacks mCallbacks;

    private SmartDeviceManager mSmartDeviceManager;
    /**
     * Builds and sends each packet. It is constructed with this manager as its callbacks, so its
     * packet, completion and failure events return through the three overrides below.
     */
    private SmartDeviceRequest mSmartDeviceRequest;
    /**
     * A no-argument Handler binds to the Looper of the thread that runs the constructor, so that
     * thread must have a Looper, and every Callbacks method is invoked on it rather than on the
     * thread that reported the event.
     */
    private Handler mHandler = new RequestManagerHandler();

    /**
     * Next free row in mRequestUnit: each enqueue writes there and then increments it. Only
     * clearAllData sets it back to 0.
     */
    private int mRequestUnitCounter = 0;
    /**
     * Next free row in mRequestInsertUnit, advanced the same way by the only insert-queue method,
     * requestAutoReportQueryPhoneResponse.
     */
    private int mRequestInsertUnitCounter = 0;
    /**
     * Row that continueSend reads next from mRequestUnit. It trails mRequestUnitCounter, and once
     * every queued unit has gone out it points at a zeroed row.
     */
    private int mRequestUnitOffset = 0;
    /**
     * Row that continueSend reads next from mRequestInsertUnit; it is checked before the normal
     * queue on every call.
     */
    private int mRequestInsertUnitOffset = 0;

    /**
     * Normal queue, one {type, order} row per request. A type of 0 marks an unused row, which is
     * how continueSend finds the end, so rows must be zeroed before their slots are reused.
     */
    private int[][] mRequestUnit;
    /**
     * Priority queue that continueSend drains ahead of mRequestUnit; only the auto-report reply is
     * placed here.
     */
    private int[][] mRequestInsertUnit;

    // request data
    private boolean mRequestPermissionsEnabled = false;
    /**
     * Arguments saved by the enqueue methods and read back only when the matching unit is
     * dispatched. Each field holds one value, so queuing the same set request twice before the
     * queue clears sends the later value for both units.
     */
    private String mRequestPermissionsCode = null;
    private Alarm mRequestSedentaryAlarm = null;
    private Alarm mRequestSmartAlarm = null;
    private Alarm mRequestWorkAlarm = null;
    /**
     * Number of work-alarm set packets queued: two for a state-2 alarm, one otherwise.
     */
    private int mRequestWorkAlarmCounter = 0;
    /**
     * Number of those packets already dispatched. It is advanced before each one is built, so
     * requestSetWorkAlarmEx can tell the first packet of a state-2 pair from the second.
     */
    private int mRequestWorkAlarmOffset = 0;
    private boolean mRequestDisconnectAlarmEnabled = false;
    private int mRequestSportPlan = 0;
    private int mRequestSleepPlan = 0;
    private RtcTime mRequestRtcTime = null;
    private String mRequestLanguage = null;
    private String mRequestPersonalName = null;
    private int mRequestPersonalWeight = 0;
    private int mRequestPersonalHeight = 0;
    private boolean mRequestFlip = false;
    private int mRequestBrightnessLevel = 0;
    /**
     * Count of Pedometer entries stored in mRequestPedometer; it is never more than 30.
     */
    private int mRequestPedometerCounter = 0;
    /**
     * Index of the next stored Pedometer that a sport-collection unit will send.
     */
    private int mRequestPedometerOffset = 0;
    /**
     * Thirty slots, allocated in the constructor; requestSyncDeviceInfo fills all of them with 15
     * days of two types each.
     */
    private Pedometer[] mRequestPedometer;
    private int mRequestPushCallState = 0;
    private String mRequestPushCallNumber = null;
    /**
     * Count pushed as the first payload byte of the new-message push (order 1026).
     */
    private int mRequestPushNewMessageCounter = 0;
    private String mRequestPushNewMessageNumber = null;

    // flags
    private boolean mHasContinue = false;

    // handler thread message code
    private static final int MSG_SEND_PACKET = 0x1000;
    private static final int MSG_SEND_COMPLETED = 0x1001;
    private static final int MSG_SEND_FAIL = 0x1002;


    /**
     * Allows Request to communicate back with its parent when Something happens.
     */
    public interface Callbacks {
        /**
         * Receives each built packet, on the Handler's thread.
         */
        void sppSendPacket(SppPacket packet);
        /**
         * Called once the request layer reports completion; the manager's queues and stored
         * arguments have already been cleared by then.
         */
        void sppSendPacketCompleted();
        /**
         * Called once the request layer reports failure; as with completion, all queued work has
         * already been discarded.
         */
        void sppSendPacketFail();
    }


    /**
     * Forwards request events to the callbacks
     */
    private final class RequestManagerHandler extends Handler {

        /**
         * Runs on the Looper thread. msg.obj is set only for MSG_SEND_PACKET, where it carries the
         * SppPacket posted by sppSendPacket.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND_PACKET: {
                    mCallbacks.sppSendPacket((SppPacket) msg.obj);
                } break;
                case MSG_SEND_COMPLETED: {
                    mCallbacks.sppSendPacketCompleted();
                } break;
                case MSG_SEND_FAIL: {
                    mCallbacks.sppSendPacketFail();
                } break;
                // Unknown codes are ignored.
                default:
                    break;
            }
        }
    }

    /**
     * Constructor
     */
    public SmartDeviceRequestManager(Callbacks callbacks) {
        mCallbacks = callbacks;
        // Passes this manager as the request layer's Callbacks, so events from SmartDeviceRequest
        // come back through the overrides below.
        mSmartDeviceRequest = new SmartDeviceRequest(this);

        // Each queue holds 128 units. Queuing a 129th unit before a clear makes the array write
        // throw ArrayIndexOutOfBoundsException.
        mRequestUnit = new int[128][2];
        mRequestInsertUnit = new int[128][2];
        // Room for 30 pending sport collections; requestCollectionSport refuses any more with a
        // warning.
        mRequestPedometer = new Pedometer[30];
    }


    // ------------------------ Implements Request's callbacks ------------------------ //

    @Override
    public void sppSendPacket(SppPacket packet) {
        // Hands the packet to the Handler, so the caller's callback runs on the Handler's thread
        // and not on the one that reported it.
        mHandler.obtainMessage(MSG_SEND_PACKET, packet).sendToTarget();
    }

    @Override
    public void sppSendPacketCompleted() {
        // The queues are cleared before the message is posted, so a request made from inside the
        // caller's completion callback starts from row 0 of an empty queue.
        clearAllData();
        // A completion message that is still pending is dropped first, so two quick reports reach
        // the caller as a single callback.
        mHandler.removeMessages(MSG_SEND_COMPLETED);
        mHandler.obtainMessage(MSG_SEND_COMPLETED).sendToTarget();
    }

    @Override
    public void sppSendPacketFail() {
        // A failure discards every remaining queued unit and stored argument; nothing is retried.
        clearAllData();
        // As with completion, an earlier failure message that has not yet been handled is replaced
        // rather than delivered twice.
        mHandler.removeMessages(MSG_SEND_FAIL);
        mHandler.obtainMessage(MSG_SEND_FAIL).sendToTarget();
    }


    /**
     * Set spp Manager
     */
    public void setDeviceManager(SmartDeviceManager device) {
        mSmartDeviceManager = device;
    }

    /**
     * Normal send
     */
    public void continueSend() {
        // Reads the head of both queues without a bounds check. A zeroed row reads as type 0,
        // which means that queue has nothing left.
        int insert_type = mRequestInsertUnit[mRequestInsertUnitOffset][0];
        int insert_order = mRequestInsertUnit[mRequestInsertUnitOffset][1];
        int type = mRequestUnit[mRequestUnitOffset][0];
        int order = mRequestUnit[mRequestUnitOffset][1];
        boolean isInsertRequest = false;
        boolean isRequest = false;

        // update status
        if (insert_type != 0) {
            isInsertRequest = true;
        } else if (type != 0){
            isRequest = true;
        }

        // Insert units win whenever one is waiting. Example: with three normal units queued, one
        // already sent, and a reply then inserted, the next call sends the reply, and only the
        // call after that resumes with the second normal unit.
        if (isInsertRequest) {
            mHasContinue = true;
            // mHasContinue stays true from here until a call finds both queues empty. While it is
            // true, requestAutoReportQueryPhoneResponse only queues its unit and does not start a
            // send. Each call sends at most one unit; the queue moves on only when continueSend is
            // called again.
            mSmartDeviceRequest.sendRequestContinue();
            handerRequestQueue(insert_type, insert_order);
            mRequestInsertUnitOffset++;
        } else if (isRequest){
            mHasContinue = true;
            mSmartDeviceRequest.sendRequestContinue();
            handerRequestQueue(type, order);
            mRequestUnitOffset++;
        } else {
            // Both queues are empty. The flag is dropped so that the next insert request starts
            // sending by itself, and the request layer is told the batch is done. The rows are not
            // cleared here; that happens in the completion and failure callbacks.
            mHasContinue = false;
            mSmartDeviceRequest.sendRequestCompleted();
        }
    }

    /**
     * execute request process
     */
    private void handerRequestQueue(int type, int order) {

        // Dispatches on the order first and the type second. A pair with no matching branch, such
        // as order 13 with type 3, sends nothing, although continueSend has already called
        // sendRequestContinue and advanced past the unit.
        switch (order) {

            // handle device's general
            case 2: {
                // Orders 2 to 13 are query-only: just type 2 is handled.
                if (type == 2) {
                    requestQueryManufacturerEx();
                }
            } break;
            case 3: {
                if (type == 2) {
                    requestQueryCategoryEx();
                }
            } break;
            case 4: {
                if (type == 2) {
                    requestQueryModelEx();
                }
            } break;
            case 5: {
                if (type == 2) {
                    requestQuerySerialNumberEx();
                }
            } break;
            case 6: {
                if (type == 2) {
                    requestQueryBtAddressEx();
                }
            } break;
            case 7: {
                if (type == 2) {
                    requestQueryBatteryLevelEx();
                }
            } break;
            case 8: {
                if (type == 2) {
                    requestQueryFirmwareVersionEx();
                }
            } break;
            case 9: {
                if (type == 2) {
                    requestQueryTotalCapabilityEx();
                }
            } break;
            case 10: {
                if (type == 2) {
                    requestQueryProcotolVersionEx();
                }
            } break;
            case 11: {
                if (type == 2) {
                    requestQueryCustomBandEx();
                }
            } break;
            case 12: {
                if (type == 2) {
                    requestQueryCustomModelEx();
                }
            } break;
            case 13: {
                if (type == 2) {
                    requestQuerySalesStatisticsEx();
                }
            } break;

            // handle device's special
            case 257: {
                // From order 257 on, most orders take both a query (type 2) and a set (type 3).
                // Set branches send the value stored when the unit was queued.
                if (type == 2) {
                    requestQueryPermissionsEx();
                } else if (type == 3) {
                    requestSetPermissionsEx(mRequestPermissionsEnabled);
                }
            } break;
            case 258: {
                if (type == 2) {
                    requestQueryPermissionsCodeEx();
                } else if (type == 3) {
                    requestSetPermissionsCodeEx(mRequestPermissionsCode);
                }
            } break;
            case 259: {
                if (type == 2) {
                    requestQuerySedentaryAlarmEx();
                } else if (type == 3) {
                    requestSetSedentaryAlarmEx(mRequestSedentaryAlarm);
                }
            } break;
            case 260: {
                if (type == 2) {
                    requestQuerySmartAlarmEx();
                } else if (type == 3) {
                    requestSetSmartAlarmEx(mRequestSmartAlarm);
                }
            } break;
            case 261:
            case 262:
            case 263:
            case 264:
            case 265:
            {
                // Orders 261 to 265 are five work-alarm slots, and subtracting 261 gives the slot
                // index; order 263, for example, queries slot 2.
                int index = order - 261;
                if (type == 2) {
                    requestQueryWorkAlarmEx(index);
                } else if (type == 3) {
                    // Set units are always queued with order 261. Each dispatch advances the
                    // offset before building, so requestSetWorkAlarmEx sees 1 for the first packet
                    // of a state-2 pair and 2 for the second. Once the offset equals the counter,
                    // the unit sends nothing.
                    if (mRequestWorkAlarmCounter != mRequestWorkAlarmOffset) {
                        ++mRequestWorkAlarmOffset;
                        requestSetWorkAlarmEx(mRequestWorkAlarm);
                    }
                }
            } break;
            case 272: {
                if (type == 2) {
                    requestQueryDisconnectAlarmEx();
                } else if (type == 3) {
                    requestSetDisconnectAlarmEx(mRequestDisconnectAlarmEnabled);
                }
            } break;
            case 288: {
                if (type == 2) {
                    requestQuerySportPlanEx();
                } else if (type == 3) {
                    requestSetSportPlanEx(mRequestSportPlan);
                }
            } break;
            case 289: {
                if (type == 2) {
                    requestQuerySleepPlanEx();
                } else if (type == 3) {
                    requestSetSleepPlanEx(mRequestSleepPlan);
                }
            } break;
            case 304: {
                if (type == 2) {
                    requestQueryDateTimeEx();
                } else if (type == 3) {
                    // Sends the stored time if one was given, else the phone's clock, read at
                    // dispatch time.
                    if (mRequestRtcTime != null) {
                        requestSetDateTimeEx(mRequestRtcTime);
                    } else {
                        requestSetDateTimeEx();
                    }
                }
            } break;
            case 305: {
                if (type == 2) {
                    requestQueryLanguageEx();
                } else if (type == 3) {
                    // Sends the stored language if one was given, else the phone's default locale,
                    // read at dispatch time.
                    if (mRequestLanguage != null) {
                        requestSetLanguageEx(mRequestLanguage);
                    } else {
                        requestSetLanguageEx();
                    }
                }
            } break;
            case 320: {
                if (type == 2) {
                    requestQueryPersonalNameEx();
                } else if (type == 3) {
                    requestSetPersonalNameEx(mRequestPersonalName);
                }
            } break;
            case 321: {
                if (type == 2) {
                    requestQueryPersonalWeightEx();
                } else if (type == 3) {
                    requestSetPersonalWeightEx(mRequestPersonalWeight);
                }
            } break;
            case 322: {
                if (type == 2) {
                    requestQueryPersonalHeightEx();
                } else if (type == 3) {
                    requestSetPersonalHeightEx(mRequestPersonalHeight);
                }
            } break;
            case 336: {
                if (type == 2) {
                    requestQueryWristTurnOnScreenEx();
                } else if (type == 3) {
                    requestSetFlipWristTurnOnScreenEx(mRequestFlip);
                }
            } break;
            case 337: {
                if (type == 2) {
                    requestQueryBrightnessLevelEx();
                } else if (type == 3) {
                    requestBrightnessLevelEx(mRequestBrightnessLevel);
                }
            } break;
            case 513: {
                if (type == 2) {
                    // Each sport unit takes the next stored Pedometer in the order they were
                    // stored; the unit itself carries no day or type. If no stored entry is left,
                    // the unit sends nothing.
                    if (mRequestPedometerCounter != mRequestPedometerOffset) {
                        requestCollectionSportEx(mRequestPedometer[mRequestPedometerOffset]);
                        ++mRequestPedometerOffset;
                    }
                }
            } break;
            case 514: {
                if (type == 2) {
                    requestCollectionSleepEx();
                }
            } break;

            // handle device's auto report
            case 816: {
                // Order 816 is only ever queued as type 1, the auto-report reply taken from the
                // insert queue.
                if (type == 1) {
                    requestAutoReportQueryPhoneResponseEx();
                }
            } break;


            // handle device's push
            case 1025: {
                // The push orders 1025 and 1026 are set-only, and each sends the state or count
                // together with the number stored for it.
                if (type == 3) {
                    requestPushCallStateEx(mRequestPushCallState, mRequestPushCallNumber);
                }
            } break;
            case 1026: {
                if (type == 3) {
                    requestPushNewMessageEx(mRequestPushNewMessageCounter, mRequestPushNewMessageNumber);
                }
            } break;

            // handle device's other
            case 1281: {
                // Factory reset and upgrade carry a single zero byte and no stored argument.
                if (type == 3) {
                    requestDeviceFactoryResetEx();
                }
            } break;
            case 1282: {
                if (type == 3) {
                    requestDeviceUpgradeEx();
                }
            } break;

            default:
                break;
        }
    }
    
    /**
     * Clear device manager all data
     */
    private void clearAllData() {

        // clear request unit queue
        mRequestUnitCounter = 0;
        mRequestInsertUnitCounter = 0;
        mRequestUnitOffset = 0;
        mRequestInsertUnitOffset = 0;

        // Every row must be zeroed, not just the counters reset: continueSend stops only at a row
        // whose type is 0, so leftover rows would be sent again.
        for (int i = 0; i < 128; ++i) {
            mRequestUnit[i][0] = 0;
            mRequestUnit[i][1] = 0;
            mRequestInsertUnit[i][0] = 0;
            mRequestInsertUnit[i][1] = 0;
        }

        // clear request pedometer
        mRequestPedometerCounter = 0;
        // Both pedometer indexes go back to 0 and the slots are nulled below, so the next
        // collection is stored in slot 0.
        mRequestPedometerOffset = 0;

        // clear request data
        mRequestPermissionsEnabled = false;
        mRequestPermissionsCode = null;
        mRequestSedentaryAlarm = null;
        mRequestSmartAlarm = null;
        mRequestWorkAlarm = null;
        mRequestWorkAlarmCounter = 0;
        mRequestWorkAlarmOffset = 0;
        mRequestDisconnectAlarmEnabled = false;
        mRequestSportPlan = 0;
        mRequestSleepPlan = 0;
        mRequestRtcTime = null;
        mRequestLanguage = null;
        mRequestPersonalName = null;
        mRequestPersonalWeight = 0;
        mRequestPersonalHeight = 0;
        mRequestFlip = false;

        // Drops the stored Pedometer references.
        for (int i = 0; i < 30; ++i) {
            mRequestPedometer[i] = null;
        }

        // clear push data
        mRequestPushCallState = 0;
        mRequestPushCallNumber = null;
        mRequestPushNewMessageCounter = 0;
        mRequestPushNewMessageNumber = null;

        // clear flags
        mHasContinue = false;
    }



    // -------------------- AUTO_QUERY_MANUFACTURER -------------------- //


    private void requestQueryManufacturer(boolean bStart) {
        // This is the queuing half of the pattern used throughout: write {type, order} at
        // mRequestUnitCounter, advance it, and start sending only when bStart is true. The batch
        // methods pass false to queue many units and then call continueSend once.
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 2;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's manufacturer.
     */
    public synchronized void requestQueryManufacturer() {
        // Public entry points queue one unit and at once call continueSend. That sends the unit at
        // the head of the queue, which is not this one if earlier units are still pending.
        requestQueryManufacturer(true);
    }

    private void requestQueryManufacturerEx() {
        // This is the sending half of the pattern: startRequest, setRequestProperty(type, order,
        // payload) and sendRequest run in that order on mSmartDeviceRequest. Queries send a
        // zero-filled payload; here it is 32 bytes.
        int size = 32;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 2, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_QUERY_CATEGORY -------------------- //


    private void requestQueryCategory(boolean bStart) {
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 3;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's category.
     */
    public synchronized void requestQueryCategory() {
        requestQueryCategory(true);
    }

    private void requestQueryCategoryEx() {
        // The category query sends a one-byte zero payload.
        int size = 1;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 3, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_QUERY_MODEL -------------------- //

    private void requestQueryModel(boolean bStart) {
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 4;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's model.
     */
    public synchronized void requestQueryModel() {
        requestQueryModel(true);
    }

    private void requestQueryModelEx() {
        // The model query sends 32 zero bytes, the same length as manufacturer and serial number.
        int size = 32;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 4, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_QUERY_SERIAL_NUMBER -------------------- //

    private void requestQuerySerialNumber(boolean bStart) {
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 5;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's serial number.
     */
    public synchronized void requestQuerySerialNumber() {
        requestQuerySerialNumber(true);
    }

    private void requestQuerySerialNumberEx() {
        // The serial-number query also sends 32 zero bytes.
        int size = 32;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 5, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_QUERY_BT_ADDRESS -------------------- //

    private void requestQueryBtAddress(boolean bStart) {
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 6;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's mac address.
     */
    public synchronized void requestQueryBtAddress() {
        requestQueryBtAddress(true);
    }

    private void requestQueryBtAddressEx() {
        // The address query sends 20 zero bytes, the same length as the protocol-version query.
        int size = 20;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 6, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_QUERY_BATTERY_LEVEL -------------------- //

    private void requestQueryBatteryLevel(boolean bStart) {
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 7;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's battery level.
     */
    public synchronized void requestQueryBatteryLevel() {
        requestQueryBatteryLevel(true);
    }

    private void requestQueryBatteryLevelEx() {
        // The battery query sends one zero byte.
        int size = 1;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 7, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_QUERY_FIRMWARE_VERSION -------------------- //

    private void requestQueryFirmwareVersion(boolean bStart) {
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 8;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's firmware version.
     */
    public synchronized void requestQueryFirmwareVersion() {
        requestQueryFirmwareVersion(true);
    }

    private void requestQueryFirmwareVersionEx() {
        // The firmware query sends 32 zero bytes.
        int size = 32;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 8, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_QUERY_TOTAL_CAPABILITY -------------------- //


    private void requestQueryTotalCapability(boolean bStart) {
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 9;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's total capability.
     */
    public synchronized void requestQueryTotalCapability() {
        requestQueryTotalCapability(true);
    }

    private void requestQueryTotalCapabilityEx() {
        // The capability query sends one zero byte.
        int size = 1;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 9, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_QUERY_PROTOCOL_VERSION -------------------- //

    private void requestQueryProcotolVersion(boolean bStart) {
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 10;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's protocol version.
     */
    public synchronized void requestQueryProcotolVersion() {
        requestQueryProcotolVersion(true);
    }

    private void requestQueryProcotolVersionEx() {
        // 20 zero bytes.
        int size = 20;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 10, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_QUERY_CUSTOM_BAND -------------------- //

    private void requestQueryCustomBand(boolean bStart) {
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 11;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's custom band.
     */
    public synchronized void requestQueryCustomBand() {
        requestQueryCustomBand(true);
    }

    private void requestQueryCustomBandEx() {
        // 32 zero bytes, the same as the custom-model query below.
        int size = 32;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 11, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_QUERY_CUSTOM_MODEL -------------------- //

    private void requestQueryCustomModel(boolean bStart) {
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 12;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's custom model.
     */
    public synchronized void requestQueryCustomModel() {
        requestQueryCustomModel(true);
    }

    private void requestQueryCustomModelEx() {
        int size = 32;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 12, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_QUERY_SALES_STATISTICS -------------------- //

    private void requestQuerySalesStatistics(boolean bStart) {
        // requestSyncDeviceInfo queues this unit last, after all the sport collections.
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 13;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's sales statistics.
     */
    public synchronized void requestQuerySalesStatistics() {
        requestQuerySalesStatistics(true);
    }

    private void requestQuerySalesStatisticsEx() {
        // One zero byte.
        int size = 1;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 13, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_QUERY_PERMISSIONS -------------------- //

    private void requestQueryPermissions(boolean bStart) {
        // This order can be both queried and set; this unit is the query.
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 257;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's permissions.
     */
    public synchronized void requestQueryPermissions() {
        requestQueryPermissions(true);
    }

    private void requestQueryPermissionsEx() {
        // One zero byte; the set side sends the enabled flag in the same single byte.
        int size = 1;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 257, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_QUERY_PERMISSIONS_CODE -------------------- //

    private void requestQueryPermissionsCode(boolean bStart) {
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 258;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's permissions code.
     */
    public synchronized void requestQueryPermissionsCode() {
        requestQueryPermissionsCode(true);
    }

    private void requestQueryPermissionsCodeEx() {
        // Eight bytes, the same length the set side fills with the code.
        int size = 8;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 258, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_QUERY_SEDENTARY_ALARM -------------------- //

    private void requestQuerySedentaryAlarm(boolean bStart) {
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 259;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's sedentary alarm.
     */
    public synchronized void requestQuerySedentaryAlarm() {
        requestQuerySedentaryAlarm(true);
    }

    private void requestQuerySedentaryAlarmEx() {
        // Seven bytes, one for each of the seven fields the set side writes.
        int size = 7;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 259, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_QUERY_SMART_ALARM -------------------- //

    private void requestQuerySmartAlarm(boolean bStart) {
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 260;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's smart alarm.
     */
    public synchronized void requestQuerySmartAlarm() {
        requestQuerySmartAlarm(true);
    }

    private void requestQuerySmartAlarmEx() {
        // Five bytes, one for each of the five fields the set side writes.
        int size = 5;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 260, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_QUERY_WORK_ALARM -------------------- //

    private void requestQueryWorkAlarm(boolean bStart, int alarm_index) {
        // Indices outside 0 to 4 are logged and nothing is queued.
        if (alarm_index < 0 || alarm_index > 4) {
            Log.w(TAG, "[requestQueryWorkAlarm] out of range: " + alarm_index);
            return;
        }
        // Each slot has its own order, 261 plus the index, so slot 4 becomes 265 and
        // handerRequestQueue reverses this.
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 261 + alarm_index;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's alarm.
     */
    public synchronized void requestQueryWorkAlarm(int alarm_index) {
        requestQueryWorkAlarm(true, alarm_index);
    }

    private void requestQueryWorkAlarmEx(int alarm_index) {
        // Thirty-six zero bytes, the same length as a work-alarm set payload.
        int size = 36;
        byte[] data = new byte[size];
        if (alarm_index < 0 || alarm_index > 5) {
            Log.w(TAG, "[requestQueryWorkAlarmEx] out of range: " + alarm_index);
            return;
        }
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 261 + alarm_index, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_QUERY_DISCONNECT_ALARM -------------------- //

    private void requestQueryDisconnectAlarm(boolean bStart) {
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 272;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's disconnect alarm.
     */
    public synchronized void requestQueryDisconnectAlarm() {
        requestQueryDisconnectAlarm(true);
    }

    private void requestQueryDisconnectAlarmEx() {
        // One zero byte.
        int size = 1;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 272, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_QUERY_SPORT_PLAN -------------------- //

    private void requestQuerySportPlan(boolean bStart) {
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 288;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's sport plan.
     */
    public synchronized void requestQuerySportPlan() {
        requestQuerySportPlan(true);
    }

    private void requestQuerySportPlanEx() {
        // Two bytes, the width of the big-endian plan value the set side writes.
        int size = 2;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 288, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_QUERY_SLEEP_PLAN -------------------- //

    private void requestQuerySleepPlan(boolean bStart) {
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 289;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's sleep plan.
     */
    public synchronized void requestQuerySleepPlan() {
        requestQuerySleepPlan(true);
    }

    private void requestQuerySleepPlanEx() {
        // Two bytes, the same as the sport-plan query.
        int size = 2;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 289, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_QUERY_DATETIME -------------------- //

    private void requestQueryDateTime(boolean bStart) {
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 304;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's RTC time.
     */
    public synchronized void requestQueryDateTime() {
        requestQueryDateTime(true);
    }

    private void requestQueryDateTimeEx() {
        // Eight bytes, one for each field of the date-time set payload.
        int size = 8;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 304, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_QUERY_LANGUAGE -------------------- //

    private void requestQueryLanguage(boolean bStart) {
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 305;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's system language.
     */
    public synchronized void requestQueryLanguage() {
        requestQueryLanguage(true);
    }

    private void requestQueryLanguageEx() {
        // Twenty bytes, the same as the language set payload.
        int size = 20;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 305, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_QUERY_PERSONAL_NAME -------------------- //

    private void requestQueryPersonalName(boolean bStart) {
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 320;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's personal name.
     */
    public synchronized void requestQueryPersonalName() {
        requestQueryPersonalName(true);
    }

    private void requestQueryPersonalNameEx() {
        // Thirty-two bytes, the same as the name set payload.
        int size = 32;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 320, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_QUERY_PERSONAL_WEIGHT -------------------- //

    private void requestQueryPersonalWeight(boolean bStart) {
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 321;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's personal weight.
     */
    public synchronized void requestQueryPersonalWeight() {
        requestQueryPersonalWeight(true);
    }

    private void requestQueryPersonalWeightEx() {
        // One byte, the same as the weight set payload.
        int size = 1;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 321, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_QUERY_PERSONAL_HEIGHT -------------------- //

    private void requestQueryPersonalHeight(boolean bStart) {
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 322;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's personal height.
     */
    public synchronized void requestQueryPersonalHeight() {
        requestQueryPersonalHeight(true);
    }

    private void requestQueryPersonalHeightEx() {
        // One byte.
        int size = 1;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 322, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_QUERY_WRIST_TURN_ON_SCREEN -------------------- //

    private void requestQueryWristTurnOnScreen(boolean bStart) {
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 336;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's flip wrist turn on screen.
     */
    public synchronized void requestQueryWristTurnOnScreen() {
        requestQueryWristTurnOnScreen(true);
    }

    private void requestQueryWristTurnOnScreenEx() {
        // One byte.
        int size = 1;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 336, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_QUERY_BRIGHTNESS_LEVEL -------------------- //

    private void requestQueryBrightnessLevel(boolean bStart) {
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 337;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's brightness level.
     */
    public synchronized void requestQueryBrightnessLevel() {
        requestQueryBrightnessLevel(true);
    }

    private void requestQueryBrightnessLevelEx() {
        // One byte.
        int size = 1;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 337, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_SET_PERMISSIONS -------------------- //

    private void requestSetPermissions(boolean bStart, boolean enabled) {
        // Set methods store their argument before queuing, and the payload is built from the field
        // only when the unit is dispatched, possibly after a later call has replaced it.
        mRequestPermissionsEnabled = enabled;
        mRequestUnit[mRequestUnitCounter][0] = 3;
        mRequestUnit[mRequestUnitCounter][1] = 257;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request set device's permissions enable.
     */
    public synchronized void requestSetPermissions(boolean enabled) {
        requestSetPermissions(true, enabled);
    }

    private void requestSetPermissionsEx(boolean enabled) {
        int size = 1;
        byte[] data = new byte[size];
        // true is sent as 1, false as 0.
        data[0] = (byte) (enabled ? 1 : 0);
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(3, 257, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_SET_PERMISSIONS_CODE -------------------- //

    private void requestSetPermissionsCode(boolean bStart, String code) {
        mRequestPermissionsCode = code;
        mRequestUnit[mRequestUnitCounter][0] = 3;
        mRequestUnit[mRequestUnitCounter][1] = 258;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request set device's permissions code.
     */
    public synchronized void requestSetPermissionsCode(String code) {
        requestSetPermissionsCode(true, code);
    }

    private void requestSetPermissionsCodeEx(String code) {
        int size = 8;
        byte[] data = new byte[size];
        // A null code leaves all 8 bytes zero. The code is encoded as UTF-16BE without a
        // byte-order mark (UnicodeBigUnmarked), two bytes per character, and cut at 8 bytes, so
        // four characters fit and a five-character code loses its last one.
        if (code != null) {
            try {
                byte[] src = code.getBytes("UnicodeBigUnmarked");
                int dst = src.length > 8
                        ? 8
                        : src.length;
                System.arraycopy(src, 0, data, 0, dst);
            } catch (UnsupportedEncodingException e) {
                // If the charset is unsupported, the payload stays zero and the request is still
                // sent.
                e.printStackTrace();
            }
        }
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(3, 258, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_SET_SEDENTARY_ALARM -------------------- //

    private void requestSetSedentaryAlarm(boolean bStart, Alarm alarm) {
        // The Alarm reference is kept, not copied, so changing that object before dispatch changes
        // what is sent.
        mRequestSedentaryAlarm = alarm;
        mRequestUnit[mRequestUnitCounter][0] = 3;
        mRequestUnit[mRequestUnitCounter][1] = 259;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request set device's sedentary alarm.
     */
    public synchronized void requestSetSedentaryAlarm(Alarm alarm) {
        requestSetSedentaryAlarm(true, alarm);
    }

    private void requestSetSedentaryAlarmEx(Alarm alarm) {
        int size = 7;
        byte[] data = new byte[size];
        // Seven one-byte fields, each passed through SmartDeviceParam.number2Bcd: the enabled flag
        // as 1 or 0, interval, start hour and minute, end hour and minute, and repeat days. The
        // stored alarm must be non-null when the unit is dispatched.
        data[0] = SmartDeviceParam.number2Bcd(alarm.getEnable() ? 1 : 0);
        data[1] = SmartDeviceParam.number2Bcd(alarm.getInterval());
        data[2] = SmartDeviceParam.number2Bcd(alarm.getStartHour());
        data[3] = SmartDeviceParam.number2Bcd(alarm.getStartMin());
        data[4] = SmartDeviceParam.number2Bcd(alarm.getEndHour());
        data[5] = SmartDeviceParam.number2Bcd(alarm.getEndMin());
        data[6] = SmartDeviceParam.number2Bcd(alarm.getRepeatDay());
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(3, 259, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_SET_SMART_ALARM -------------------- //

    private void requestSetSmartAlarm(boolean bStart, Alarm alarm) {
        mRequestSmartAlarm = alarm;
        mRequestUnit[mRequestUnitCounter][0] = 3;
        mRequestUnit[mRequestUnitCounter][1] = 260;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request set device's smart alarm.
     */
    public synchronized void requestSetSmartAlarm(Alarm alarm) {
        requestSetSmartAlarm(true, alarm);
    }

    private void requestSetSmartAlarmEx(Alarm alarm) {
        int size = 5;
        byte[] data = new byte[size];
        // Five fields in this order: enabled, hour, minute, interval, repeat days. Unlike the
        // sedentary alarm, the interval comes after the time.
        data[0] = SmartDeviceParam.number2Bcd(alarm.getEnable() ? 1 : 0);
        data[1] = SmartDeviceParam.number2Bcd(alarm.getHour());
        data[2] = SmartDeviceParam.number2Bcd(alarm.getMin());
        data[3] = SmartDeviceParam.number2Bcd(alarm.getInterval());
        data[4] = SmartDeviceParam.number2Bcd(alarm.getRepeatDay());
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(3, 260, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_SET_WORK_ALARM -------------------- //

    private void requestSetWorkAlarm(boolean bStart, Alarm alarm) {
        // The unit is always order 261, whichever alarm it is for; nothing in the unit identifies
        // a slot.
        mRequestWorkAlarm = alarm;
        mRequestUnit[mRequestUnitCounter][0] = 3;
        mRequestUnit[mRequestUnitCounter][1] = 261;
        mRequestUnitCounter++;
        // This counts packets, not calls, so one state-2 alarm raises it by two.
        mRequestWorkAlarmCounter++;

        // state 2 is sent as two packets: stop the last time, then open the new one
        int state = alarm.getState();
        if (state == 2) {
            mRequestUnit[mRequestUnitCounter][0] = 3;
            mRequestUnit[mRequestUnitCounter][1] = 261;
            mRequestUnitCounter++;
            mRequestWorkAlarmCounter++;
        }

        // Example: a state-2 alarm queued with bStart true adds two {3, 261} units and raises the
        // counter to 2, then starts sending; the two dispatches see offsets 1 and 2.
        if (bStart) continueSend();
    }

    /**
     * Request set device's work alarm.
     */
    public synchronized void requestSetWorkAlarm(Alarm alarm) {
        requestSetWorkAlarm(true, alarm);
    }

    private void requestSetWorkAlarmEx(Alarm alarm) {
        int size = 36;
        byte[] data = new byte[size];

        // Bytes 0 to 3 hold state, hour, minute and repeat days, and the title fills bytes 4 to
        // 35.
        int offset = 4, length = 32;

        int state = alarm.getState();
        // For state 2, the first packet (offset 1) sends state 0 with the alarm's last hour and
        // minute, and the second (offset 2) sends state 1 with the new hour and minute, matching
        // the two units requestSetWorkAlarm queued. Any other state is sent as its own value with
        // the current hour and minute.
        if (state == 2 && mRequestWorkAlarmOffset == 1) {
            data[0] = 0;
            data[1] = SmartDeviceParam.number2Bcd(alarm.getLastHour());
            data[2] = SmartDeviceParam.number2Bcd(alarm.getLastMin());
            // Repeat days are cast straight to a byte, while the hour and minute go through
            // number2Bcd.
            data[3] = (byte) alarm.getRepeatDay();
        } else if (state == 2 && mRequestWorkAlarmOffset == 2) {
            data[0] = 1;
            data[1] = SmartDeviceParam.number2Bcd(alarm.getHour());
            data[2] = SmartDeviceParam.number2Bcd(alarm.getMin());
            data[3] = (byte) alarm.getRepeatDay();
        } else {
            data[0] = (byte) state;
            data[1] = SmartDeviceParam.number2Bcd(alarm.getHour());
            data[2] = SmartDeviceParam.number2Bcd(alarm.getMin());
            data[3] = (byte) alarm.getRepeatDay();
        }

        // The title is UTF-16BE without a byte-order mark and is cut at 32 bytes, which is 16
        // UTF-16 units, so a 20-character title keeps its first 16. A null title leaves bytes 4
        // onward zero.
        if (alarm.getTitle() != null) {
            try {
                byte[] src = alarm.getTitle().getBytes("UnicodeBigUnmarked");
                int dst = src.length > length ? length : src.length;
                System.arraycopy(src, 0, data, offset, dst);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(3, 261, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_SET_DISCONNECT_ALARM -------------------- //

    private void requestSetDisconnectAlarm(boolean bStart, boolean disconnected) {
        // The flag is stored for dispatch, which sends it as one byte, 1 or 0.
        mRequestDisconnectAlarmEnabled = disconnected;
        mRequestUnit[mRequestUnitCounter][0] = 3;
        mRequestUnit[mRequestUnitCounter][1] = 272;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request set device's disconnect alarm enable.
     */
    public synchronized void requestSetDisconnectAlarm(boolean disconnected) {
        requestSetDisconnectAlarm(true, disconnected);
    }

    private void requestSetDisconnectAlarmEx(boolean disconnected) {
        int size = 1;
        byte[] data = new byte[size];
        data[0] = (byte) (disconnected ? 1 : 0);
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(3, 272, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_SET_SPORT_PLAN -------------------- //

    private void requestSetSportPlan(boolean bStart, int plan) {
        // The plan is stored and later sent as a 16-bit value.
        mRequestSportPlan = plan;
        mRequestUnit[mRequestUnitCounter][0] = 3;
        mRequestUnit[mRequestUnitCounter][1] = 288;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request set device's sport plan.
     */
    public synchronized void requestSetSportPlan(int plan) {
        requestSetSportPlan(true, plan);
    }

    private void requestSetSportPlanEx(int plan) {
        int size = 2;
        byte[] data = new byte[size];
        // Big-endian 16 bits: a plan of 10000 (0x2710) is sent as 0x27 then 0x10. Bits above 16
        // are dropped, so 70000 goes out as 4464.
        data[0] = (byte) (plan >> 8 & 0xFF);
        data[1] = (byte) (plan & 0xFF);
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(3, 288, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_SET_SLEEP_PLAN -------------------- //

    private void requestSetSleepPlan(boolean bStart, int plan) {
        // The plan is stored for dispatch, which uses the same two-byte layout as the sport plan.
        mRequestSleepPlan = plan;
        mRequestUnit[mRequestUnitCounter][0] = 3;
        mRequestUnit[mRequestUnitCounter][1] = 289;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request set device's sleep plan.
     */
    public synchronized void requestSetSleepPlan(int plan) {
        requestSetSleepPlan(true, plan);
    }

    private void requestSetSleepPlanEx(int plan) {
        int size = 2;
        byte[] data = new byte[size];
        // The same big-endian layout as the sport plan.
        data[0] = (byte) (plan >> 8 & 0xFF);
        data[1] = (byte) (plan & 0xFF);
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(3, 289, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_SET_DATETIME -------------------- //

    private void requestSetDateTime(boolean bStart, RtcTime rtcTime) {
        // A null rtcTime here makes dispatch fall back to the phone clock, the same as the
        // no-argument overload.
        mRequestRtcTime = rtcTime;
        mRequestUnit[mRequestUnitCounter][0] = 3;
        mRequestUnit[mRequestUnitCounter][1] = 304;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request set device's RTC time.
     */
    public synchronized void requestSetDateTime(RtcTime rtcTime) {
        requestSetDateTime(true, rtcTime);
    }

    private void requestSetDateTimeEx(RtcTime rtcTime) {
        int size = 8;
        byte[] data = new byte[size];
        // The year is split into its leading and trailing two digits, so 1234 gives cc 12 and yy
        // 34, and each goes in its own byte.
        int cc = rtcTime.getYear() / 100;
        int yy = rtcTime.getYear() % 100;
        data[0] = SmartDeviceParam.number2Bcd(cc);
        data[1] = SmartDeviceParam.number2Bcd(yy);
        data[2] = SmartDeviceParam.number2Bcd(rtcTime.getMonth());
        data[3] = SmartDeviceParam.number2Bcd(rtcTime.getDay());
        data[4] = SmartDeviceParam.number2Bcd(rtcTime.getHour());
        data[5] = SmartDeviceParam.number2Bcd(rtcTime.getMin());
        data[6] = SmartDeviceParam.number2Bcd(rtcTime.getSec());
        // Month and weekday are passed as RtcTime gives them; the phone-clock variant below
        // converts its own values.
        data[7] = SmartDeviceParam.number2Bcd(rtcTime.getWeekDay());
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(3, 304, data);
        mSmartDeviceRequest.sendRequest();
    }

    /**
     * Queues the same {3, 304} unit without storing a time. Unless an earlier call in this batch
     * stored one, dispatch reads the clock when the unit is sent, not when it was queued.
     */
    private void requestSetDateTime(boolean bStart) {
        mRequestUnit[mRequestUnitCounter][0] = 3;
        mRequestUnit[mRequestUnitCounter][1] = 304;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request set device's RTC time system.
     */
    public synchronized void requestSetDateTime() {
        requestSetDateTime(true);
    }

    private void requestSetDateTimeEx() {
        Time time = new Time();
        int size = 8;
        byte[] data = new byte[size];

        // Time.month counts from 0, hence the +1. Time.weekDay uses 0 for Sunday, which is sent as
        // 7, so the week runs from 1 (Monday) to 7 (Sunday).
        time.setToNow();
        int cc = time.year / 100;
        int yy = time.year % 100;
        data[0] = SmartDeviceParam.number2Bcd(cc);
        data[1] = SmartDeviceParam.number2Bcd(yy);
        data[2] = SmartDeviceParam.number2Bcd(time.month + 1);
        data[3] = SmartDeviceParam.number2Bcd(time.monthDay);
        data[4] = SmartDeviceParam.number2Bcd(time.hour);
        data[5] = SmartDeviceParam.number2Bcd(time.minute);
        data[6] = SmartDeviceParam.number2Bcd(time.second);
        data[7] = SmartDeviceParam.number2Bcd(time.weekDay == 0 ? 7 : time.weekDay);
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(3, 304, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_SET_LANGUAGE -------------------- //

    private void requestSetLanguage(boolean bStart, String language) {
        // The string is stored for dispatch. A null value is also stored, and it makes dispatch
        // use the default Locale instead.
        mRequestLanguage = language;
        mRequestUnit[mRequestUnitCounter][0] = 3;
        mRequestUnit[mRequestUnitCounter][1] = 305;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request set device's system language.
     */
    public synchronized void requestSetLanguage(String language) {
        requestSetLanguage(true, language);
    }

    private void requestSetLanguageEx(String language) {
        int size = 20;
        byte[] data = new byte[size];
        // The language is encoded in the platform default charset, not UTF-16 like the name
        // fields, and cut at 20 bytes.
        if (language != null) {
            byte[] src = language.getBytes();
            int dst = src.length > 20
                    ? 20
                    : src.length;
            System.arraycopy(src, 0, data, 0, dst);
        }
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(3, 305, data);
        mSmartDeviceRequest.sendRequest();
    }

    /**
     * Like the no-argument date-time overload, nothing is stored, so dispatch builds the tag from
     * the default Locale at send time.
     */
    private void requestSetLanguage(boolean bStart) {
        mRequestUnit[mRequestUnitCounter][0] = 3;
        mRequestUnit[mRequestUnitCounter][1] = 305;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request set device's system language.
     */
    public synchronized void requestSetLanguage() {
        requestSetLanguage(true);
    }

    private void requestSetLanguageEx() {
        int size = 20;
        byte[] data = new byte[size];

        // Builds the language, an underscore and the upper-cased country: en and US give en_US,
        // and a locale with no country gives en_. The bytes go at the start of the 20-byte
        // payload, and the rest stays zero.
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        String country = locale.getCountry().toUpperCase();
        String localeName = lang + "_" + country;
        byte[] src = localeName.getBytes();
        System.arraycopy(src, 0, data, 0, src.length);

        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(3, 305, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_SET_PERSONAL_NAME -------------------- //

    private void requestSetPersonalName(boolean bStart, String name) {
        // The name is stored for dispatch; null sends 32 zero bytes.
        mRequestPersonalName = name;
        mRequestUnit[mRequestUnitCounter][0] = 3;
        mRequestUnit[mRequestUnitCounter][1] = 320;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request set device's personal name.
     */
    public synchronized void requestSetPersonalName(String name) {
        requestSetPersonalName(true, name);
    }

    private void requestSetPersonalNameEx(String name) {
        int size = 32;
        byte[] data = new byte[size];
        // UTF-16BE without a byte-order mark in 32 bytes, so up to 16 UTF-16 units fit. Longer
        // names are cut and shorter ones are padded with zeros.
        if (name != null) {
            try {
                byte[] src = name.getBytes("UnicodeBigUnmarked");
                int dst = src.length > 32
                        ? 32
                        : src.length;
                System.arraycopy(src, 0, data, 0, dst);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(3, 320, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_SET_PERSONAL_WEIGHT -------------------- //

    private void requestSetPersonalWeight(boolean bStart, int weight) {
        // The weight is stored for dispatch, which sends it as a single byte.
        mRequestPersonalWeight = weight;
        mRequestUnit[mRequestUnitCounter][0] = 3;
        mRequestUnit[mRequestUnitCounter][1] = 321;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request set device's personal weight.
     */
    public synchronized void requestSetPersonalWeight(int weight) {
        requestSetPersonalWeight(true, weight);
    }

    private void requestSetPersonalWeightEx(int weight) {
        int size = 1;
        byte[] data = new byte[size];
        // Only the low 8 bits are sent: 70 stays 70, while 300 becomes 44.
        data[0] = (byte) weight;
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(3, 321, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_SET_PERSONAL_HEIGHT -------------------- //

    private void requestSetPersonalHeight(boolean bStart, int height) {
        // The height is stored for dispatch, which sends it as a single byte.
        mRequestPersonalHeight = height;
        mRequestUnit[mRequestUnitCounter][0] = 3;
        mRequestUnit[mRequestUnitCounter][1] = 322;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request set device's personal height.
     */
    public synchronized void requestSetPersonalHeight(int height) {
        requestSetPersonalHeight(true, height);
    }

    private void requestSetPersonalHeightEx(int height) {
        int size = 1;
        byte[] data = new byte[size];
        // The same one-byte cast as weight, so 180 is sent as 0xB4 and values above 255 wrap.
        data[0] = (byte) height;
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(3, 322, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_SET_WRIST_TURN_ON_SCREEN -------------------- //

    private void requestSetFlipWristTurnOnScreen(boolean bStart, boolean isFlipped) {
        // The flag is stored for dispatch, which sends it as 1 or 0.
        mRequestFlip = isFlipped;
        mRequestUnit[mRequestUnitCounter][0] = 3;
        mRequestUnit[mRequestUnitCounter][1] = 336;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request set device's flip wrist turn on screen.
     */
    public synchronized void requestSetFlipWristTurnOnScreen(boolean isFlipped) {
        requestSetFlipWristTurnOnScreen(true, isFlipped);
    }

    private void requestSetFlipWristTurnOnScreenEx(boolean isFlipped) {
        int size = 1;
        byte[] data = new byte[size];
        data[0] = (byte) (isFlipped ? 1 : 0);
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(3, 336, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_SET_BRIGHTNESS_LEVEL -------------------- //

    private void requestBrightnessLevel(boolean bStart, int level) {
        // The level is stored for dispatch and queued as a set unit with order 337.
        mRequestBrightnessLevel = level;
        mRequestUnit[mRequestUnitCounter][0] = 3;
        mRequestUnit[mRequestUnitCounter][1] = 337;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request set device's brightness level.
     */
    public synchronized void requestBrightnessLevel(int level) {
        requestBrightnessLevel(true, level);
    }

    private void requestBrightnessLevelEx(int level) {
        int size = 1;
        byte[] data = new byte[size];
        // Only the low 8 bits of the level are sent.
        data[0] = (byte) level;
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(3, 337, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_COLLECTION_SPORT -------------------- //

    private void requestCollectionSport(boolean bStart, Pedometer sport) {
        // At most 30 collections can be pending. A 31st is logged and dropped, and neither a
        // Pedometer nor a unit is queued for it.
        if (mRequestPedometerCounter >= 30) {
            Log.w(TAG, "[requestCollectionSport] out of range: " + mRequestPedometerCounter);
            return;
        }
        // Only types 2 and 1 are stored. A Pedometer of any other type is not kept, but the unit
        // below is still queued; it then takes the next stored entry or sends nothing.
        if (sport.getType() == 2) {
            mRequestPedometer[mRequestPedometerCounter] = sport;
            mRequestPedometerCounter++;
        } else if (sport.getType() == 1) {
            mRequestPedometer[mRequestPedometerCounter] = sport;
            mRequestPedometerCounter++;
        }
        // Sport collection is queued as a query (type 2) with order 513. The day and type it asks
        // for come from the stored Pedometer, not from the unit.
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 513;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's sport log.
     */
    public synchronized void requestCollectionSport(Pedometer sport) {
        requestCollectionSport(true, sport);
    }

    private void requestCollectionSportEx(Pedometer sport) {
        // A 102-byte payload in which only the first two bytes are set, to the day index and the
        // type, each cast to a byte; the rest stay zero.
        int size = 102;
        byte[] data = new byte[size];
        data[0] = (byte) sport.getIndex();
        data[1] = (byte) sport.getType();
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 513, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_COLLECTION_SLEEP -------------------- //

    private void requestCollectionSleep(boolean bStart) {
        // Sleep collection stores no per-day argument and sends one zero byte.
        mRequestUnit[mRequestUnitCounter][0] = 2;
        mRequestUnit[mRequestUnitCounter][1] = 514;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request query device's sleep log.
     */
    public synchronized void requestCollectionSleep() {
        requestCollectionSleep(true);
    }

    private void requestCollectionSleepEx() {
        // One zero byte.
        int size = 1;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(2, 514, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_REPORT_QUERY_PHONE_RESPONSE -------------------- //

    private void requestAutoReportQueryPhoneResponse(boolean bInsert) {
        // Goes to the insert queue with type 1, so the next continueSend sends it ahead of any
        // normal unit.
        mRequestInsertUnit[mRequestInsertUnitCounter][0] = 1;
        mRequestInsertUnit[mRequestInsertUnitCounter][1] = 816;
        mRequestInsertUnitCounter++;
        // Starts sending only when no sequence is running. While mHasContinue is true, the unit
        // waits for the next continueSend, which takes it before the normal queue.
        if (bInsert && !mHasContinue) continueSend();
    }

    /**
     * Request auto report query phone response.
     */
    public synchronized void requestAutoReportQueryPhoneResponse() {
        requestAutoReportQueryPhoneResponse(true);
    }

    private void requestAutoReportQueryPhoneResponseEx() {
        int size = 1;
        byte[] data = new byte[size];
        // The single payload byte is 1.
        data[0] = 1;
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(1, 816, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_PUSH_CALL_STATE -------------------- //

    private void requestPushCallState(boolean bStart, int state, String number) {
        // State and number are stored together and read back only when the unit is dispatched.
        mRequestPushCallState = state;
        mRequestPushCallNumber = number;
        mRequestUnit[mRequestUnitCounter][0] = 3;
        mRequestUnit[mRequestUnitCounter][1] = 1025;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request auto push call state information.
     */
    public synchronized void requestPushCallState(int state, String number) {
        requestPushCallState(true, state, number);
    }

    private void requestPushCallStateEx(int state, String number) {
        int size = 33;
        byte[] data = new byte[size];
        // The state goes in byte 0 and the number's default-charset bytes in bytes 1 to 32, cut at
        // 32. Both are written only when the number is non-null, so a null number sends 33 zero
        // bytes even for a non-zero state.
        if (number != null) {
            byte[] src = number.getBytes();
            int dst = src.length > 32
                    ? 32
                    : src.length;
            data[0] = (byte) state;
            System.arraycopy(src, 0, data, 1, dst);
        }
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(3, 1025, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- AUTO_PUSH_NEW_MESSAGE -------------------- //

    private void requestPushNewMessage(boolean bStart, int counter, String number) {
        // Count and number are stored for dispatch.
        mRequestPushNewMessageCounter = counter;
        mRequestPushNewMessageNumber = number;
        mRequestUnit[mRequestUnitCounter][0] = 3;
        mRequestUnit[mRequestUnitCounter][1] = 1026;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request auto push new messages information.
     */
    public synchronized void requestPushNewMessage(int counter, String number) {
        requestPushNewMessage(true, counter, number);
    }

    private void requestPushNewMessageEx(int counter, String number) {
        int size = 33;
        byte[] data = new byte[size];
        // The same layout as the call-state push, with the message count in byte 0 keeping only
        // its low 8 bits; a null number again sends 33 zero bytes.
        if (number != null) {
            byte[] src = number.getBytes();
            int dst = src.length > 32
                    ? 32
                    : src.length;
            data[0] = (byte) counter;
            System.arraycopy(src, 0, data, 1, dst);
        }
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(3, 1026, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- DEVICE_FACTORY_RESET -------------------- //

    private void requestDeviceFactoryReset(boolean bStart) {
        // Queued as a set with no stored argument.
        mRequestUnit[mRequestUnitCounter][0] = 3;
        mRequestUnit[mRequestUnitCounter][1] = 1281;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request the device factory reset.
     */
    public synchronized void requestDeviceFactoryReset() {
        requestDeviceFactoryReset(true);
    }

    private void requestDeviceFactoryResetEx() {
        int size = 1;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(3, 1281, data);
        mSmartDeviceRequest.sendRequest();
    }

    // -------------------- DEVICE_UPGRADE -------------------- //

    private void requestDeviceUpgrade(boolean bStart) {
        // Queued as a set with no stored argument, like the factory reset.
        mRequestUnit[mRequestUnitCounter][0] = 3;
        mRequestUnit[mRequestUnitCounter][1] = 1282;
        mRequestUnitCounter++;
        if (bStart) continueSend();
    }

    /**
     * Request the device start upgrade firmware.
     */
    public synchronized void requestDeviceUpgrade() {
        requestDeviceUpgrade(true);
    }

    private void requestDeviceUpgradeEx() {
        int size = 1;
        byte[] data = new byte[size];
        mSmartDeviceRequest.startRequest();
        mSmartDeviceRequest.setRequestProperty(3, 1282, data);
        mSmartDeviceRequest.sendRequest();
    }


    // -------------------- Batch requests -------------------- //

    /**
     * Sync device all useful information
     */
    public synchronized void requestSyncDeviceInfo() {
        // set device
        requestSetDateTime(false);
        // The two set units use the no-argument overloads, so time and language are read from the
        // phone when each is dispatched. On top of anything already queued, the batch adds 54
        // units: 2 sets, 10 device queries, 5 alarm slots, 6 setting queries, 30 sport collections
        // and 1 sales query. The final continueSend sends the first of them.
        requestSetLanguage(false);
        // query device
        requestQueryManufacturer(false);
        requestQueryCategory(false);
        requestQueryModel(false);
        requestQuerySerialNumber(false);
        requestQueryBtAddress(false);
        requestQueryBatteryLevel(false);
        requestQueryFirmwareVersion(false);
        requestQueryProcotolVersion(false);
        requestQueryCustomBand(false);
        requestQueryCustomModel(false);
        // query device's alarm
        for (int i = 0; i < 5; ++i)
            requestQueryWorkAlarm(false, i);
        // query device's other
        requestQuerySportPlan(false);
        requestQueryPersonalName(false);
        requestQueryPersonalWeight(false);
        requestQueryPersonalHeight(false);
        requestQueryWristTurnOnScreen(false);
        requestQueryBrightnessLevel(false);
        // query device's sport: walk (type 2) and run (type 1) per day
        int days = 15;
        // Fifteen days of two types each queue 30 Pedometers, exactly the array's capacity; with
        // more days the extra collections would be dropped with a warning. Units take stored
        // entries in order, so requests go out as day 0 type 2, day 0 type 1, day 1 type 2 and so
        // on.
        for (int i = 0; i < days; ++i) {
            // Each entry needs a fresh Pedometer, because the array keeps references and reusing
            // one object would make every slot point at the last values set.
            Pedometer sport = new Pedometer();
            sport.setIndex(i);
            sport.setType(2);
            requestCollectionSport(false, sport);
            sport = new Pedometer();
            sport.setIndex(i);
            sport.setType(1);
            requestCollectionSport(false, sport);
        }
        // query device's sales statistics
        requestQuerySalesStatistics(false);
        // SPP execute queue request
        continueSend();
    }

    /**
     * Set personal info
     */
    public synchronized void requestSetPersonalInfo(PersonInfo info) {
        // Reads all four fields first, then queues four set units without sending and starts them
        // with a single continueSend. The units go out as name, weight, height, then sport plan.
        String name = info.getName();
        int weight = info.getWeight();
        int height = info.getHeight();
        int sportPlan = info.getSportPlan();
        requestSetPersonalName(false, name);
        requestSetPersonalWeight(false, weight);
        requestSetPersonalHeight(false, height);
        requestSetSportPlan(false, sportPlan);
        continueSend();
    }
}
