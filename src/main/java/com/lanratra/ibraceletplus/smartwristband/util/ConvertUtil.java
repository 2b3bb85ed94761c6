/*
 * Static helpers that convert between numbers, hex text, binary text, bytes and little-endian
 * ints, and that produce MD5 hex digests, swap characters and format fixed decimals. toHex builds
 * hex text recursively through toHexUtil, and parseAscii applies it to each byte of a string.
 * int2byte and byte2int are inverses over four bytes. No state is shared between the methods.
 */
package com.lanratra.ibraceletplus.smartwristband.util;

import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class ConvertUtil {

	/**
	 * Maps a value from 0 to 15 to its uppercase hex digit; values 0 to 9 are appended as their
	 * decimal text.
	 */
	private static String toHexUtil(int n) {
		String rt = "";
		switch (n) {
		case 10: {
			rt += "A";
			break;
		}
		case 11: {
			rt += "B";
			break;
		}
		case 12: {
			rt += "C";
			break;
		}
		case 13: {
			rt += "D";
			break;
		}
		case 14: {
			rt += "E";
			break;
		}
		case 15: {
			rt += "F";
			break;
		}
		default:
			rt += n;
		}
		return rt;
	}

	/**
	 * Recurses on n/16 until the quotient is zero, then appends each remainder digit, giving
	 * uppercase hex without leading zeros for non-negative n. E.g. 26 gives toHex(1), which is
	 * "1", plus "A", so "1A".
	 */
	public static String toHex(int n) {
		StringBuilder sb = new StringBuilder();
		if (n / 16 == 0) {

			return toHexUtil(n);
		} else {
			String t = toHex(n / 16);
			int nn = n % 16;
			sb.append(t).append(toHexUtil(nn));
		}
		return sb.toString();
	}

	/**
	 * Bytes come from the platform default charset and each is converted without padding, so a
	 * byte below 16 adds a single digit; e.g. 'A' (65) adds "41".
	 */
	public static String parseAscii(String str) {
		StringBuilder sb = new StringBuilder();
		byte[] bs = str.getBytes();
		int bit;
		for (int i = 0; i < bs.length; i++) {
			bit = bs[i];
			sb.append(toHex(bit));
		}
		return sb.toString();
	}

	/**
	 * 将byte转为2进制字符串
	 * 
	 * @param b
	 * @return
	 */
	public static String byte2Bit(byte b) {
		// Emits the bits most significant first, e.g. (byte) 5 gives "00000101" and (byte) -1
		// gives "11111111".
		return "" + (byte) ((b >> 7) & 0x1) + (byte) ((b >> 6) & 0x1)
				+ (byte) ((b >> 5) & 0x1) + (byte) ((b >> 4) & 0x1)
				+ (byte) ((b >> 3) & 0x1) + (byte) ((b >> 2) & 0x1)
				+ (byte) ((b >> 1) & 0x1) + (byte) ((b >> 0) & 0x1);
	}

	/**
	 * 2进制字符串转换为byte
	 * 
	 * @param bString
	 * @return
	 */
	public static byte Bit2Byte(String bString) {
		// Null, or any length other than 4 or 8, returns 0; characters other than 0 and 1 make
		// parseInt throw.
		if (bString == null)
			return 0;
		byte result = 0;
		int len = bString.length();
		if (len != 4 && len != 8)
			return 0;
		if (len == 8) {// 8 bit处理
			if (bString.charAt(0) == '0') {// 正数
				result = (byte) Integer.parseInt(bString, 2);
			} else {// 负数
				// A leading 1 marks a negative two's-complement byte, e.g. "11111111" parses to
				// 255, and 255 - 256 gives -1.
				result = (byte) (Integer.parseInt(bString, 2) - 256);
			}
		} else {// 4 bit处理
			result = (byte) Integer.parseInt(bString, 2);
		}
		return result;
	}

	/**
	 * 传入的参数的第一个值必须为低位
	 */
	public static int byte2int(byte[] res) {
		// 一个byte数据左移24位变成0xaa000000，再右移8位变成0x00aa0000  
        int targets = (res[0] & 0xff) | ((res[1] << 8) & 0xff00) // | 表示安位或  
                | ((res[2] << 24) >>> 8) | (res[3] << 24);  
		// Reads res[0] as the lowest byte, so res needs at least four elements; e.g. {0x01, 0x02,
		// 0, 0} gives 0x0201, which is 513, and int2byte reverses it.
		return targets;
	}

	/**
	 * Each pair of characters is looked up in an uppercase digit table and becomes one byte, and
	 * the bytes are decoded with the platform default charset; e.g. "41" gives 4*16+1 = 65. A
	 * trailing odd character is ignored.
	 */
	public static String hexStr2Str(String hexStr) {
		String str = "0123456789ABCDEF";
		char[] hexs = hexStr.toCharArray();
		byte[] bytes = new byte[hexStr.length() / 2];
		int n;
		for (int i = 0; i < bytes.length; i++) {
			n = str.indexOf(hexs[2 * i]) * 16;
			n += str.indexOf(hexs[2 * i + 1]);
			bytes[i] = (byte) (n & 0xff);
		}
		return new String(bytes);      
	}

	public static int hexToDecimal(String hex) {
		// The prefix added here is stripped again by the regex below, so plain digits such as "1A"
		// parse to 26. Any parse failure, including values above 7FFFFFFF, is logged and returns
		// 0.
		hex = "0x" + hex.trim();

		int result;
		try {
			// 去掉前缀后按16进制解析
			result = Integer.parseInt(hex.replaceAll("^0[x|X]", ""), 16);
		} catch (Exception e) {
			e.printStackTrace();
			result = 0;
		}
		return result;
	}

	/**
	 * mac
	 * */
	public static String macIdToMacString(long macId) {
		// Gives lowercase hex without leading zeros or separators, e.g. 255 gives "ff".
		return Long.toHexString(macId);
	}

	/**
	 * 字符串转化成MD5字符串
	 * 
	 * @param str
	 *            字符串
	 * @return
	 */
	public static String stringToMD5(String str) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] byteArray = messageDigest.digest(str.getBytes("UTF-8"));
			// Each digest byte becomes two lowercase hex digits, padded with "0" below 16, so a
			// result is always 32 characters; null is returned if MD5 or UTF-8 is unavailable.
			StringBuilder md5StrBuff = new StringBuilder(byteArray.length * 2);
			for (int i = 0; i < byteArray.length; i++) {
				int temp = byteArray[i] & 0xFF;
				if (temp < 16)
					md5StrBuff.append("0");
				md5StrBuff.append(Integer.toHexString(temp));
			}
			return md5StrBuff.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String calcPasswordMd5(String passwdMd5) {
		// Hashes the input concatenated with the MD5 hex of a fixed string, so any value compared
		// with this result must be built with the same constant.
		return stringToMD5(passwdMd5 + stringToMD5("abcdef"));
	}

	/**
	 * 交换指定位置字符串
	 * 
	 * @param src
	 * @param index1
	 * @param index2
	 * @return
	 */
	public static String exchange(String src, int index1, int index2) {
		// The indices are put in order first, so exchange("abcd", 3, 0) still gives "dbca"; equal
		// or out-of-range indices return src unchanged.
		if (index2 < index1) {
			int temp = index1;
			index1 = index2;
			index2 = temp;
		}
		if (index1 == index2 || index2 >= src.length() || index1 < 0) {
			return src;
		} else {
			String middlePart = "";
			String endPart = "";
			String beginPart = src.substring(0, index1);
			String value1 = src.substring(index1, index1 + 1);
			String value2 = src.substring(index2, index2 + 1);
			middlePart = src.substring(index1 + 1, index2);
			endPart = src.substring(index2 + 1);
			StringBuffer sbuffer = new StringBuffer(src.length());
			sbuffer.append(beginPart).append(value2).append(middlePart)
					.append(value1).append(endPart);
			return sbuffer.toString();
		}
	}

	public static String decimalFormat(float value, int digit) {
		// Builds a pattern such as "0.00" for a digit of 2; a negative digit count becomes 0,
		// giving the pattern "0" and whole-number output.
		String base = "0";
		if (digit < 0) {
			digit = 0;
		}
		if (digit > 0) {
			base += '.';
		}
		for (int i = 0; i < digit; i++) {
			base += '0';
		}
		DecimalFormat df = new DecimalFormat(base);

		// HALF_UP rounding and a forced '.' separator make the output independent of locale, e.g.
		// 3.14159f with a digit of 2 gives "3.14".
		df.setRoundingMode(RoundingMode.HALF_UP);

		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(dfs);
		return df.format(value);
	}
	
	public static byte[] int2byte(int res) {
		byte[] targets = new byte[4];
 
		// Little-endian order, matching byte2int; the top byte uses an unsigned shift, and the
		// cast keeps only its low eight bits.
		targets[0] = (byte) (res & 0xff);// 最低位  
		targets[1] = (byte) ((res >> 8) & 0xff);// 次低位  
		targets[2] = (byte) ((res >> 16) & 0xff);// 次高位  
		targets[3] = (byte) (res >>> 24);// 最高位,无符号右移。  
		return targets;
	}
}
