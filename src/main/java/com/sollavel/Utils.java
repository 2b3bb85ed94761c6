/*
 * Builds request and response byte frames for a code-update exchange and for version and procedure
 * commands, and adds hex conversion, logging and screen-size helpers. All frame builders are
 * stateless and return a new array on each call, so callers may change the result freely. Data
 * frames combine an index with a 16-byte block. The 3Bytes variants take that index as a hex
 * string, which hexStringToByteArray turns into bytes and which decToHex can produce from an int.
 * byteArray2String turns any frame into readable hex for logging.
 */
package com.sollavel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Returns the width in pixels reported by the activity's default display. The context must be
     * an Activity, or the cast throws ClassCastException.
     */
    public static int getDeviceWidth(final Context context) {
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point.x;
    }

    /**
     * Same lookup as getDeviceWidth, but returns the height; it has the same Activity requirement.
     */
    public static int getDeviceHeight(final Context context) {
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point.y;
    }

    /**
     * Command
     * Request (write to device)
     */
    public static byte[] Update_Code_Start_Request_Command_3Bytes() {
        // Returns five bytes: the three header bytes followed by two zero bytes. The 7Bytes start
        // variant fills those two positions and adds more after them.
        byte[] data = {(byte)0xFC, (byte)0x12, (byte)0xCC, (byte)0x00, (byte)0x00};
        return data;
    }
    public static byte[] Update_Code_Start_Response_Command_3Bytes() {
        byte[] data = {(byte)0xAC, (byte)0xED, (byte)0xAC, (byte)0x00, (byte)0x00};
        return data;
    }


    /**
     * Builds a data frame from the marker 0xFA, the index bytes parsed from a hex string, and the
     * first 16 bytes of data. A one-byte index gives an 18-byte frame. A longer index gives a
     * 19-byte frame built from its first two bytes only. The index string needs at least two hex
     * digits, or src[0] or src[1] throws.
     */
    public static byte[] Send_Update_Code_Data_Request_3Bytes(final String index, final byte[] data) {
        byte[] src = hexStringToByteArray(index);
        MainActivity.Log.i(TAG, "Length: " + String.valueOf(src.length));

        int n;
        byte[] destination;

        // index bytes are written high byte first
        if (src.length == 1) {
            destination = new byte[16+2];
            destination[1] = src[0];
            // n marks where the data block starts, right after the index bytes.
            n = 2;
        } else {
            destination = new byte[16+3];
            // For index "01A3", src is {0x01, 0xA3}, so destination[1] gets 0xA3 and
            // destination[2] gets 0x01. Any third index byte is ignored.
            destination[1] = src[1];
            destination[2] = src[0];
            n = 3;
        }

        destination[0] = (byte)0xFA;

        int i;
        // Copies exactly 16 bytes. Shorter data throws ArrayIndexOutOfBoundsException, and bytes
        // beyond 16 are dropped.
        for (i = 0; i < 16; i++) {
            destination[n] = data[i]; n++;
        }
        return destination;
    }

    /**
     * Matches Send_Update_Code_Data_Request_3Bytes byte for byte except that the first byte is
     * 0xAA. The same index rules and frame lengths apply.
     */
    public static byte[] Send_Update_Code_Data_Response_3Bytes(final String index, final byte[] data) {
        byte[] src = hexStringToByteArray(index);
        MainActivity.Log.i(TAG, "Length: " + String.valueOf(src.length));

        int n;
        byte[] destination;

        // index bytes are written high byte first
        if (src.length == 1) {
            destination = new byte[16+2];
            destination[1] = src[0];
            n = 2;
        } else {
            destination = new byte[16+3];
            destination[1] = src[1];
            destination[2] = src[0];
            n = 3;
        }

        destination[0] = (byte)0xAA;

        int i;
        for (i = 0; i < 16; i++) {
            destination[n] = data[i]; n++;
        }
        return destination;
    }

    /**
     * The 3Bytes end frames are three bytes long. The success and fail responses below differ only
     * in their second byte.
     */
    public static byte[] Update_Code_End_Request_Command_3Bytes() {
        byte[] data = {(byte)0xFC, (byte)0x23, (byte)0xCC};
        return data;
    }

    public static byte[] Update_Code_End_Response_Command_Success_3Bytes() {
        byte[] data = {(byte)0xAC, (byte)0xDC, (byte)0xAC};
        return data;
    }

    public static byte[] Update_Code_End_Response_Command_Fail_3Bytes() {
        byte[] data = {(byte)0xAC, (byte)0xAE, (byte)0xAC};
        return data;
    }

    /**
     * Seven-byte start frame: the same three header bytes as the 3Bytes form, then startAddress,
     * fileSize[0], fileSize[1] in that order, and checkSum. fileSize must hold at least two bytes.
     */
    public static byte[] Update_Code_Start_Request_Command_7Bytes(final byte startAddress, final byte[] fileSize, final byte checkSum) {
        byte[] data = {(byte)0xFC, (byte)0x12, (byte)0xCC, startAddress, fileSize[0], fileSize[1], checkSum};
        return data;
    }

    public static byte[] Update_Code_Start_Response_Command_7Bytes(final byte startAddress, final byte[] fileSize, final byte checkSum) {
        byte[] data = {(byte)0xAC, (byte)0xED, (byte)0xAC, startAddress, fileSize[0], fileSize[1], checkSum};
        return data;
    }

    /**
     * Builds a 19-byte frame from index[2], index[3] and 16 data bytes. With index {0, 0, 0x01,
     * 0x20}, bytes 1 and 2 are 0x01 then 0x20. index needs four bytes and data sixteen, and extra
     * data bytes are ignored.
     */
    public static byte[] Send_Update_Code_Data_Request_7Bytes(final byte[] index, final byte[] data) {
        byte[] destination = new byte[19];
        destination[0] = (byte)0xFA;
        destination[1] = index[2];
        destination[2] = index[3];
        destination[3] = data[0];
        destination[4] = data[1];
        destination[5] = data[2];
        destination[6] = data[3];
        destination[7] = data[4];
        destination[8] = data[5];
        destination[9] = data[6];
        destination[10] = data[7];
        destination[11] = data[8];
        destination[12] = data[9];
        destination[13] = data[10];
        destination[14] = data[11];
        destination[15] = data[12];
        destination[16] = data[13];
        destination[17] = data[14];
        destination[18] = data[15];
        return destination;
    }

    /**
     * Same layout as Send_Update_Code_Data_Request_7Bytes, with 0xAA as the first byte.
     */
    public static byte[] Send_Update_Code_Data_Response_7Bytes(final byte[] index, final byte[] data) {
        byte[] destination = new byte[19];
        destination[0] = (byte)0xAA;
        destination[1] = index[2];
        destination[2] = index[3];
        destination[3] = data[0];
        destination[4] = data[1];
        destination[5] = data[2];
        destination[6] = data[3];
        destination[7] = data[4];
        destination[8] = data[5];
        destination[9] = data[6];
        destination[10] = data[7];
        destination[11] = data[8];
        destination[12] = data[9];
        destination[13] = data[10];
        destination[14] = data[11];
        destination[15] = data[12];
        destination[16] = data[13];
        destination[17] = data[14];
        destination[18] = data[15];
        return destination;
    }

    /**
     * Seven-byte end frame: the three header bytes, then overFlow, secondLastAddress[0],
     * secondLastAddress[1], and lastByte. secondLastAddress needs at least two bytes.
     */
    public static byte[] Update_Code_End_Request_Command_7Bytes(final byte overFlow, final byte[] secondLastAddress, final byte lastByte) {
        byte[] data = {(byte)0xFC, (byte)0x23, (byte)0xCC, overFlow, secondLastAddress[0], secondLastAddress[1], lastByte};
        return data;
    }
    // success
    public static byte[] Update_Code_End_Reponse_Command_Success_7Bytes(final byte overFlow, final byte[] secondLastAddress, final byte lastByte) {
        byte[] data = {(byte)0xAC, (byte)0xDC, (byte)0xAC, overFlow, secondLastAddress[0], secondLastAddress[1], lastByte};
        return data;
    }
    // fail
    public static byte[] Update_Code_End_Reponse_Command_Fail_7Bytes(final byte overFlow, final byte[] secondLastAddress, final byte lastByte) {
        byte[] data = {(byte)0xAC, (byte)0xAE, (byte)0xAC, overFlow, secondLastAddress[0], secondLastAddress[1], lastByte};
        return data;
    }

    // # Customer definition
    public static byte[] Request_Customer_Version() {
        byte[] data = {(byte)0x01, (byte)0x00};
        return data;
    }

    public static byte[] Request_Update_Start() {
        byte[] data = {(byte)0x09, (byte)0x00};
        return data;
    }

    public static byte[] Request_Abort_Alert() {
        byte[] data = {(byte)0x0A, (byte)0x00};
        return data;
    }

    public static byte[] Response_Update_Start() {
        byte[] data = {(byte)0x08, (byte)0x02, (byte)0x09, (byte)0x01};
        return data;
    }

    /**
     * Differs from Response_Update_Start only in the second byte, which is 0x06 instead of 0x02.
     */
    public static byte[] Response_Reset_ConnInterval_FLOW1() {
        byte[] data = {(byte)0x08, (byte)0x06, (byte)0x09, (byte)0x01};
        return data;
    }

    public static byte[] Response_Customer_Version() {
        byte[] data = {(byte)0x08, (byte)0x06, (byte)0x01, (byte)0x01};
        return data;
    }

    // # Product definition
    public static byte[] Request_Product_Version() {
        byte[] data = {(byte)0x02, (byte)0x00};
        return data;
    }

    public static byte[] Response_Product_Version() {
        byte[] data = {(byte)0x08, (byte)0x06, (byte)0x02, (byte)0x01};
        return data;
    }

    // # OTA definition
    public static byte[] Request_Firmware_Version() {
        byte[] data = {(byte)0x03, (byte)0x00};
        return data;
    }

    public static byte[] Response_Firmware_Version() {
        byte[] data = {(byte)0x08, (byte)0x06, (byte)0x03, (byte)0x01};
        return data;
    }

    public static byte[] Request_OTA_Loop() {
        byte[] data = {(byte)0x0B, (byte)0x00};
        return data;
    }

    public static byte[] Response_OTA_Loop() {
        byte[] data = {(byte)0x08, (byte)0x02, (byte)0x0B, (byte)0x01};
        return data;
    }

    public static byte[] Request_High_Speed_Structure() {
        byte[] data = {(byte)0x0C, (byte)0x00};
        return data;
    }

    public static byte[] Response_High_Speed_Structure() {
        byte[] data = {(byte)0x08, (byte)0x02, (byte)0x0C, (byte)0x01};
        return data;
    }

    public static byte[] Request_Notification_Disable() {
        byte[] data = {(byte)0x0D, (byte)0x00};
        return data;
    }

    public static byte[] Response_Notification_Disable() {
        byte[] data = {(byte)0x08, (byte)0x02, (byte)0x0D, (byte)0x01};
        return data;
    }

    // # Self-define
    public static byte[] Update_Procedure_Start() {
        byte[] data = {(byte)0x04, (byte)0x00};
        return data;
    }

    public static byte[] Update_Procedure_Start_Success() {
        byte[] data = {(byte)0x08, (byte)0x02, (byte)0x04, (byte)0x01};
        return data;
    }

    public static byte[] Update_Procedure_Finish() {
        byte[] data = {(byte)0x05, (byte)0x00};
        return data;
    }

    public static byte[] Update_Procedure_Finish_Success() {
        byte[] data = {(byte)0x08, (byte)0x02, (byte)0x05, (byte)0x01};
        return data;
    }

    public static byte[] Update_Procedure_End() {
        byte[] data = {(byte)0x07, (byte)0x00};
        return data;
    }

    public static byte[] Update_Procedure_End_Success() {
        byte[] data = {(byte)0x08, (byte)0x02, (byte)0x07, (byte)0x01};
        return data;
    }

    /**
     * Unlike start, finish and end, abort has no matching success frame in this class.
     */
    public static byte[] Update_Procedure_Abort() {
        byte[] data = {(byte)0x06, (byte)0x00};
        return data;
    }

    // # App. data request
    public static byte[] Data_Request(final byte[] index, final byte[] dataLength, final byte[] data) {
        byte[] request = new byte[20];
        request[0] = index[2];
        request[1] = index[1];
        request[2] = index[0];
        request[3] = dataLength[0];
        request[4] = data[0];
        request[5] = data[1];
        request[6] = data[2];
        request[7] = data[3];
        request[8] = data[4];
        request[9] = data[5];
        request[10] = data[6];
        request[11] = data[7];
        request[12] = data[8];
        request[13] = data[9];
        request[14] = data[10];
        request[15] = data[11];
        request[16] = data[12];
        request[17] = data[13];
        request[18] = data[14];
        request[19] = data[15];
        return request;
    }

    // # App. data response
    // success
    public static byte[] Data_Response_Success(final byte[] index) {
        // Four bytes in total: the index reversed as in Data_Request, then status 0x01.
        byte[] response = new byte[4];
        response[0] = index[2];
        response[1] = index[1];
        response[2] = index[0];
        response[3] = (byte)0x01;
        return response;
    }

    // 起始位址不符
    public static byte[] Data_Response_StartAddressMismatch(final byte[] index) {
        // Copies the index bytes in their given order, not reversed, and then appends status 0x02.
        byte[] response = new byte[4];
        response[0] = index[0];
        response[1] = index[1];
        response[2] = index[2];
        response[3] = (byte)0x02;
        return response;
    }

    // 缺少起始位址 / 資料長度或格式錯誤
    public static byte[] Data_Response_UnknownDataFormat_Missing_Address(final byte[] index) {
        // Uses the same index order as the mismatch response, with status 0x03.
        byte[] response = new byte[4];
        response[0] = index[0];
        response[1] = index[1];
        response[2] = index[2];
        response[3] = (byte)0x03;
        return response;
    }

    /**
     * Logs only the stack frames whose class name contains "sollavel", to keep the trace
     * short.
     */
    public static void printAmiccomStackTrace(final String className) {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        for (StackTraceElement temp : stackTraceElements) {
            // Frames from Thread and the runtime fail this filter. This method's own frame passes
            // it, because Utils sits in the matching package.
            if (temp.getClassName().contains("sollavel")) {
                MainActivity.Log.i(className, temp.toString());
            }
        }
    }

    /**
     * Returns null for null or empty input. Otherwise each byte becomes two uppercase hex digits
     * plus a space, so {0x0A, (byte)0xFF} gives "0A FF " with a trailing space.
     */
    public static String byteArray2String(final byte[] data) {
        String string = null;
        if (data != null && data.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for (final byte byteChar : data) {
                // For a byte argument, %02X prints the unsigned value, so negative bytes appear as
                // 80 to FF with no minus sign.
                stringBuilder.append(String.format("%02X ", byteChar));
            }
            string = stringBuilder.toString();
        }
        return string;
    }

    /**
     * Parses pairs of hex digits, with the first pair becoming data[0], so "01A3" gives {0x01,
     * (byte)0xA3}. Case does not matter and "" gives an empty array. An odd length makes
     * charAt(i+1) throw. Non-hex characters make Character.digit return -1, so input must contain
     * only hex digits.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Returns the unsigned value 0 to 255. %02x formats a negative byte as its value plus 256, so
     * (byte)0x9C becomes "9c", which parses to 156.
     */
    public static int byte2int(byte data) {
        return Integer.parseInt(String.format("%02x", data), 16);
    }

    /**
     * Writes all eight hex digits of baseDec's 32-bit pattern, then keeps the last length digits.
     * For decToHex(300, 4), 300 is 0x12C, the buffer holds "0000012C", and the result is "012C".
     * With length 2 the result is "2C". length must be 0 to 8, or substring throws.
     */
    public static String decToHex(int baseDec, int length) {
        char[] hex2char = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
        StringBuilder hexString = new StringBuilder(8);
        // setLength(8) fills the builder with eight placeholder characters, so setCharAt can write
        // every position.
        hexString.setLength(8);
        for (int i = hexString.length() - 1; i >= 0; -- i) {
            int d = baseDec & 0xf;
            hexString.setCharAt(i, hex2char[d]);
            // The loop reads all eight nibbles, so the sign-extending shift never alters a digit;
            // -1 gives "FFFFFFFF".
            baseDec >>= 4;
        }
        MainActivity.Log.i(TAG, "String: " + hexString.toString().substring(8-length));
        return hexString.toString().substring(8-length);
    }
}
