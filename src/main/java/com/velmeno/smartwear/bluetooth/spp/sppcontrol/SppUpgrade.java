/*
 * Runs a firmware transfer to the wearable over the SPP link as an exchange of states. Each
 * outgoing request is a fixed header whose last byte carries a state, and each device answer that
 * matches the expected header drives the next step. Answers with state 1 or 2 send the next
 * 119-byte chunk of the upgrade file, state 3 resends the last frame, end of file sends state 4,
 * and answers 4 and 7 post TRANSFER_COMPLETE and UPGRADE_COMPLETE to the receive handler. The file
 * stream, offset, percentage and frame buffer are shared between these calls, so answers must be
 * handled one at a time.
 */
package com.velmeno.smartwear.bluetooth.spp.sppcontrol;

import android.os.Handler;

import com.velmeno.smartwear.bluetooth.BtManagerService;
import com.velmeno.smartwear.bluetooth.spp.library.SppLink;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

public class SppUpgrade {
    private static final String TAG = "SppUpgrade";
    private static final boolean DEBUG = false;
    
    /**
     * what codes posted to the receive handler, each equal to the constant's ordinal;
     * UPGRADE_PERCENTAGE carries the percentage in arg1.
     */
    public enum UpgradeMessage {
        TRANSFER_COMPLETE,  //0
        UPGRADE_COMPLETE,   //1
        UPGRADE_PERCENTAGE; //2
        
        /**
         * Maps a Message.what back to its constant, giving null for anything outside 0 to 2.
         */
        public static UpgradeMessage valueOf(int what) {
            return ((what < 0) || (what >= values().length)) ? null : values()[what];
        }
    }
    
    private static SppUpgrade mInstance;
    
    public static SppUpgrade getInstance() {
        if (mInstance == null) {
            mInstance = new SppUpgrade();
        }
        return mInstance;
    }
    
    /**
     * Expected header of each device answer: handleRemoteUpgradeData drops an answer's last byte
     * and compares the rest with these six bytes, so only seven-byte answers are acted on.
     */
    private static final byte[] mSppUpgradeAnswer = {0x03, 0x00, 0x05, 0x00, 0x02, 0x05};
    
    /**
     * Outgoing header, reused for every request; setRemoteUpgradeState overwrites its last byte,
     * so the array keeps the last state sent. Its seven bytes also open each data frame.
     */
    private byte[] mSppUpgradeRequest = {0x03, (byte) 0xFF, 0x05, 0x00, 0x02, 0x05, 0x01};
    /**
     * Frame bytes ahead of the payload: seven header bytes plus two CRC bytes, so the payload
     * starts at index 9.
     */
    private static final int PROTOCOL_BUFFER_SIZE = 9;
    
    
    private SppLink mSppLink;
    private Handler mReceiveHandler;
    private File mUpgradeFile;
    private DataInputStream mSppUpgradeInput;
    /**
     * One outgoing frame, reused for every chunk and for resends; 9 header and CRC bytes plus 119
     * payload bytes fill the 128 exactly.
     */
    private byte[] mSppBuffer;
    private static final int SPP_UPGRADE_BUFFER_SIZE = 128;
    private static final int SPP_UPGRADE_ONE_PACKAGE_SIZE = 119;
    /**
     * File bytes sent so far, counted in whole 119-byte chunks; reset to 0 whenever the file is
     * reopened or the upgrade fails.
     */
    private int mStartOffset;
    /**
     * Last percentage posted, so UPGRADE_PERCENTAGE is sent only when the value changes.
     */
    private int mPercentage;
    
    private boolean isUpdating;
    
    private SppUpgrade() {
        mSppUpgradeInput = null;
        mStartOffset = 0;
        mPercentage = 0;
        mSppBuffer = new byte[SPP_UPGRADE_BUFFER_SIZE];
    }
    
    public void setSppLink(SppLink sppLink) {
        mSppLink = sppLink;
    }
    
    public boolean isUpdating() {
        return isUpdating;
    }
    /**
     * Resets all transfer state; because the stream is closed and nulled, the next state 1 or 2
     * answer reopens the file and restarts at byte 0.
     */
    public void onUpdateFailed() {
        isUpdating = false;
        closeUpgradeInput();
        mStartOffset = 0;
        mPercentage = 0;
    }
    
    /**
     * The stream is nulled even when close throws, so a finished transfer is always seen as null
     * afterwards.
     */
    private void closeUpgradeInput() {
        if (mSppUpgradeInput != null) {
            try {
                mSppUpgradeInput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSppUpgradeInput = null;
        }
    }
    
    public void setReceiveHandler(Handler handler) {
        mReceiveHandler = handler;
    }
    
    /**
     * Sends the state 1 request and posts 0 percent at once; the first chunk goes out only when a
     * device answer arrives.
     */
    public void startRemoteUpgrade() {
        setRemoteUpgradeState(1);
        mReceiveHandler.obtainMessage(UpgradeMessage.UPGRADE_PERCENTAGE.ordinal(), 0, 0).sendToTarget();
    }
    
    private void endRemoteUpgradeTransferCompleted() {
        setRemoteUpgradeState(4);
    }
    
    public void endRemoteUpgradeReboot() {
        setRemoteUpgradeState(5);
    }
    
    public void endRemoteUpgradeCompleted() {
        setRemoteUpgradeState(7);
    }
    
    public void endRemoteUpgradeFail() {
        setRemoteUpgradeState(6);
    }
    
    /**
     * Writes the state into the last byte of the shared header and sends the whole array, e.g.
     * state 4 sends the header ending in 0x04.
     */
    private void setRemoteUpgradeState(int state) {
        int len = mSppUpgradeRequest.length;
        mSppUpgradeRequest[len-1] = (byte) state;
        mSppLink.sendSppData(mSppUpgradeRequest);
    }
    
    
    /**
     * data must hold at least one byte: its last byte is the state and the rest must equal
     * mSppUpgradeAnswer. The state is read as a signed byte, so values of 0x80 and above become
     * negative and reach default.
     */
    public void handleRemoteUpgradeData(byte[] data) {
        int len = data.length;
        byte[] header = new byte[len-1];
        System.arraycopy(data, 0, header, 0, len-1);
        if(Arrays.equals(mSppUpgradeAnswer, header)) {
            int state = data[len-1];
            switch (state) {
                case 0x01:  //UPGRADE STATE
                    isUpdating = true;
                    break;
                case 0x02:  //TRANSFERING STATE
                    break;
                case 0x03:  //TRANSFER FAILURE - need retransfer
                    break;
                case 0x04:  //TRANSFER COMPLETED
                    isUpdating = false;
                    break;
                case 0x05:  //REBOOT STATE
                    break;
                case 0x07:  //UPGRADE COMPLETE
                    isUpdating = false;
                    break;
                case 0x06:  //UPGRADE FAIL
                    isUpdating = false;
                    break;
                default:
                    break;
            }
            // Runs for every matching answer, after isUpdating is updated, whatever the state.
            sendRemoteUpgradeData(state);
        }
    }
    
    private void sendRemoteUpgradeData(int state) {
        switch (state) {
            case 1:
            case 2:
                // The first state 1 or 2 answer after a reset opens the file and zeroes the offset
                // and percentage; if the file is missing, nothing is sent and the stream stays
                // null, so the next such answer tries again.
                if (mSppUpgradeInput == null) {
                    try {
                        mStartOffset = 0;
                        mPercentage = 0;
                        mUpgradeFile = BtManagerService.getMcuUpgradeFile();
                        mSppUpgradeInput = new DataInputStream(new FileInputStream(mUpgradeFile));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                try {
                    // Fills the payload area from index 9 with up to 119 bytes; -1 means the file
                    // is exhausted.
                    int readLength = mSppUpgradeInput.read(mSppBuffer, PROTOCOL_BUFFER_SIZE, SPP_UPGRADE_ONE_PACKAGE_SIZE);
                    if (readLength != -1) {
                        int crc16 = crc16(mSppBuffer, PROTOCOL_BUFFER_SIZE, SPP_UPGRADE_ONE_PACKAGE_SIZE);
    
                        //protocol fill
                        int protoLen = mSppUpgradeRequest.length;
                        // Uses the offset before this chunk is added, e.g. with a total of 11900
                        // bytes the 51st chunk starts at offset 5950 and reports 50.
                        int percentage = mStartOffset * 100 / BtManagerService.getRemoteUpgradeTotalDataSize();
                        // Copies the header into bytes 0 to 6, then sets byte 2 to a fixed value
                        // and the state byte to 2 in the frame only, leaving mSppUpgradeRequest
                        // itself unchanged.
                        System.arraycopy(mSppUpgradeRequest, 0, mSppBuffer, 0, protoLen);
                        mSppBuffer[2] = 0x7E;
                        mSppBuffer[protoLen - 1] = 0x02;//transfer state
                        // CRC low byte goes at index 7 and high byte at index 8.
                        mSppBuffer[protoLen] = (byte)(crc16 & 0xFF);
                        mSppBuffer[protoLen + 1] = (byte)(crc16 >> 8);
                        mSppLink.sendSppData(mSppBuffer);
                        mStartOffset += SPP_UPGRADE_ONE_PACKAGE_SIZE;
                        
                        // mPercentage starts at 0 and startRemoteUpgrade has already posted 0, so
                        // the first value posted here is 1 or more.
                        if (mPercentage != percentage) {
                            mPercentage = percentage;
                            mReceiveHandler.obtainMessage(UpgradeMessage.UPGRADE_PERCENTAGE.ordinal(), mPercentage, 0).sendToTarget();
                        }
                    } else {
                        //send transfer completed
                        endRemoteUpgradeTransferCompleted();
                    }
    
    
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                //transfer fail, resend the last packet
                int protoLen = mSppUpgradeRequest.length;
                mSppBuffer[protoLen - 1] = 0x03;//transfer state
                mSppLink.sendSppData(mSppBuffer);
                break;
            case 4:
                //transfer completed
                closeUpgradeInput();
                mReceiveHandler.obtainMessage(UpgradeMessage.TRANSFER_COMPLETE.ordinal()).sendToTarget();
                break;
            case 7:
                //upgrade completed
                mReceiveHandler.obtainMessage(UpgradeMessage.UPGRADE_COMPLETE.ordinal()).sendToTarget();
                break;
             default:
                 break;
        }
    }
    
    /**
     * Lookup table for crc16, indexed by a byte value from 0 to 255.
     */
    private static final int[] CRC_TABLE = {
            0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7,
            0x8108, 0x9129, 0xa14a, 0xb16b, 0xc18c, 0xd1ad, 0xe1ce, 0xf1ef,
            0x1231, 0x0210, 0x3273, 0x2252, 0x52b5, 0x4294, 0x72f7, 0x62d6,
            0x9339, 0x8318, 0xb37b, 0xa35a, 0xd3bd, 0xc39c, 0xf3ff, 0xe3de,
            0x2462, 0x3443, 0x0420, 0x1401, 0x64e6, 0x74c7, 0x44a4, 0x5485,
            0xa56a, 0xb54b, 0x8528, 0x9509, 0xe5ee, 0xf5cf, 0xc5ac, 0xd58d,
            0x3653, 0x2672, 0x1611, 0x0630, 0x76d7, 0x66f6, 0x5695, 0x46b4,
            0xb75b, 0xa77a, 0x9719, 0x8738, 0xf7df, 0xe7fe, 0xd79d, 0xc7bc,
            0x48c4, 0x58e5, 0x6886, 0x78a7, 0x0840, 0x1861, 0x2802, 0x3823,
            0xc9cc, 0xd9ed, 0xe98e, 0xf9af, 0x8948, 0x9969, 0xa90a, 0xb92b,
            0x5af5, 0x4ad4, 0x7ab7, 0x6a96, 0x1a71, 0x0a50, 0x3a33, 0x2a12,
            0xdbfd, 0xcbdc, 0xfbbf, 0xeb9e, 0x9b79, 0x8b58, 0xbb3b, 0xab1a,
            0x6ca6, 0x7c87, 0x4ce4, 0x5cc5, 0x2c22, 0x3c03, 0x0c60, 0x1c41,
            0xedae, 0xfd8f, 0xcdec, 0xddcd, 0xad2a, 0xbd0b, 0x8d68, 0x9d49,
            0x7e97, 0x6eb6, 0x5ed5, 0x4ef4, 0x3e13, 0x2e32, 0x1e51, 0x0e70,
            0xff9f, 0xefbe, 0xdfdd, 0xcffc, 0xbf1b, 0xaf3a, 0x9f59, 0x8f78,
            0x9188, 0x81a9, 0xb1ca, 0xa1eb, 0xd10c, 0xc12d, 0xf14e, 0xe16f,
            0x1080, 0x00a1, 0x30c2, 0x20e3, 0x5004, 0x4025, 0x7046, 0x6067,
            0x83b9, 0x9398, 0xa3fb, 0xb3da, 0xc33d, 0xd31c, 0xe37f, 0xf35e,
            0x02b1, 0x1290, 0x22f3, 0x32d2, 0x4235, 0x5214, 0x6277, 0x7256,
            0xb5ea, 0xa5cb, 0x95a8, 0x8589, 0xf56e, 0xe54f, 0xd52c, 0xc50d,
            0x34e2, 0x24c3, 0x14a0, 0x0481, 0x7466, 0x6447, 0x5424, 0x4405,
            0xa7db, 0xb7fa, 0x8799, 0x97b8, 0xe75f, 0xf77e, 0xc71d, 0xd73c,
            0x26d3, 0x36f2, 0x0691, 0x16b0, 0x6657, 0x7676, 0x4615, 0x5634,
            0xd94c, 0xc96d, 0xf90e, 0xe92f, 0x99c8, 0x89e9, 0xb98a, 0xa9ab,
            0x5844, 0x4865, 0x7806, 0x6827, 0x18c0, 0x08e1, 0x3882, 0x28a3,
            0xcb7d, 0xdb5c, 0xeb3f, 0xfb1e, 0x8bf9, 0x9bd8, 0xabbb, 0xbb9a,
            0x4a75, 0x5a54, 0x6a37, 0x7a16, 0x0af1, 0x1ad0, 0x2ab3, 0x3a92,
            0xfd2e, 0xed0f, 0xdd6c, 0xcd4d, 0xbdaa, 0xad8b, 0x9de8, 0x8dc9,
            0x7c26, 0x6c07, 0x5c64, 0x4c45, 0x3ca2, 0x2c83, 0x1ce0, 0x0cc1,
            0xef1f, 0xff3e, 0xcf5d, 0xdf7c, 0xaf9b, 0xbfba, 0x8fd9, 0x9ff8,
            0x6e17, 0x7e36, 0x4e55, 0x5e74, 0x2e93, 0x3eb2, 0x0ed1, 0x1ef0
    };
    
    /**
     * Table-driven CRC starting from 0: for each byte, the current high byte is XORed with the
     * data byte to pick a table entry, which is XORed into the CRC shifted left by 8. An empty
     * range returns 0.
     */
    private int crc16(byte[] bytes, int off, int readLength) {
        int crc = 0x0000;
        for (int i=0; readLength != 0; i++,readLength--) {
            byte b1= (byte) (crc >> 8);
            // Bits pushed above bit 15 never flow back into the low 16 bits, and the caller keeps
            // only bits 0 to 15, so they do not change the frame.
            crc <<= 8;
            int i1 = b1 ^ bytes[off+i];
            // A negative sign-extended XOR is moved back into 0 to 255, e.g. a high byte of 0x00
            // with data 0xFF gives -1, then 255.
            if (i1 < 0) {
                i1 += 0x100;
            }
            int i2 = CRC_TABLE[i1];
            crc = crc ^ (i2);
        }
        return crc;
    }
    
    
    
    
    
}
