/*
 * Static helpers that an Android wristband companion app calls for device checks, file I/O, text
 * and hex conversion, MD5 hashing, calendar arithmetic, device-name matching and unit conversion.
 * The methods are independent and can be called in any order. The only shared state is three
 * static fields: a log tag and two tables of string-resource ids indexed by month and weekday.
 * Most methods catch their own exceptions and return a default such as "", false, 0 or null.
 * Several methods still throw on null arguments, and getAge throws by design. changeUnitValue
 * reads a stored distance-unit setting through the database helper held statically by
 * BleFragmentActivity.
 */
package com.lanratra.ibraceletplus.smartwristband.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewConfiguration;

import com.lanratra.ibraceletplus.smartwristband.BleFragmentActivity;
import com.lanratra.ibraceletplus.smartwristband.CommonAttributes;
import com.lanratra.ibraceletplus.smartwristband.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.smartwristband.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.apache.http.util.EncodingUtils;

/**
 * Declares no constructor and keeps no instance state; its members are all static.
 */
public class SysUtils {
	
	/**
	 * Used only by the log lines in getGbkString; the other logging methods use their own literal
	 * tags.
	 */
	private static final String TAG = "SysUtils";
	/**
	 * Delegates to gPSIsOPen, so both names give the same answer.
	 */
	public static boolean gpsIsOpen(Context context) {
		return gPSIsOPen(context);
	}

	public static  final boolean gPSIsOPen(final Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		// 判断GPS定位或网络定位是否开启
		boolean gps = locationManager
				.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);

		boolean gl = locationManager
				.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
		// Either provider counts, so a device with only network-based location enabled still
		// reports true.
		return gps || gl;

	}

	public static boolean checkAndroid6() {
		// API level 23 is Android 6.0, the first release that grants dangerous permissions at run
		// time, so callers can branch on whether to request them.
		return Build.VERSION.SDK_INT>=23;
	}
	
	/**
	 * Any exception counts as "missing", including the NullPointerException that the File
	 * constructor throws for a null path.
	 */
	public static boolean fileIsExists(String strFile) {
		try {
			File f = new File(strFile);
			if (!f.exists()) {
				return false;
			}

		} catch (Exception e) {
			return false;
		}

		return true;
	}
	
	/**
	 * Returns true only when the path existed and File.delete succeeded; a missing file, a failed
	 * delete (for example a non-empty directory) or an exception all give false.
	 */
	public static boolean deleteFile(String strFile) {
		boolean bret = false;
		try {
			File f = new File(strFile);
			if (f.exists()) {
				bret = f.delete();
			}
		} catch (Exception e) {
			return false;
		}
		return bret;
	}

	/**
	 * Returns "" when external storage is not mounted; otherwise returns the path even if mkdirs
	 * fails.
	 */
	public static String createSDCardDir(String app_name) {
		
		
		String dir = "";

		String state = Environment. getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// 创建一个文件夹对象，赋值为外部存储器的目录
			File sdcardDir = Environment.getExternalStorageDirectory();
			// 得到一个路径，内容是sdcard的文件夹路径和名字
			String path = sdcardDir.getPath() + app_name;
			File path1 = new File(path);
			if (!path1.exists()) {
				// 若不存在，创建目录，可以在应用启动的时候创建
				path1.mkdirs();
			}

			dir = path;
		}

		return dir;

	}
	
	/**
	 * Each pair of hex digits becomes one byte, e.g. "4142" gives 0x41, 0x42 and so "AB". The
	 * lookup table holds only uppercase letters, so input must use uppercase digits. With an odd
	 * length the last character is ignored, because the byte count is length / 2 rounded down.
	 */
	public static String hexStr2Str(String hexStr) {
		String str = "0123456789ABCDEF";
		char[] hexs = hexStr.toCharArray();
		byte[] br = new byte[hexStr.length() / 2];
		int n;
		for (int i = 0; i < br.length; i++) {
			n = str.indexOf(hexs[2 * i]) * 16;
			n += str.indexOf(hexs[2 * i + 1]);
			br[i] = (byte) (n & 0xff);
		}
		// Decodes the bytes with the platform default charset, not a fixed one.
		return new String(br);
	}
	

	/**
	 * Null gives "". Otherwise each byte becomes two uppercase hex digits followed by a space, so
	 * {0x0A, 0xFF} gives "0A FF " with a trailing space.
	 */
	public static String printHexString(byte[] b) {
		if (b == null)
			return "";

		String str = "";
		for (int i = 0; i < b.length; i++) {
			// Masking with 0xFF maps a negative byte into 0..255, so -1 becomes 255, i.e. "ff",
			// instead of a sign-extended "ffffffff".
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				// Pads single-digit values so every byte takes exactly two characters, e.g. 5
				// becomes "05".
				hex = '0' + hex;
			}
			str += hex.toUpperCase() + " ";
		}

		return str;

	}
	
	/**
	 * Parses the trimmed input as base 16: "1F" gives 31. The prepended "0x" is removed again by
	 * the regex before parsing. Text that does not parse, or a value outside int range, is logged
	 * and gives 0.
	 */
	public static int hexToDecimal(String hexStr){
		  hexStr = "0x"+hexStr.trim();
		   int  result = 0; 
		   try{
		    result =  Integer.parseInt(hexStr.replaceAll("^0[x|X]", ""), 16);
		   }
		   catch(Exception ex){

		    ex.printStackTrace();
		   }
		  return result;   
	}
	
	public static String macIdToMacString(long mac) {
		// Long.toHexString gives lowercase digits with no leading zeros or separators, so 0x0A1B
		// gives "a1b". A negative value gives its 16-digit two's-complement form.
		return Long.toHexString(mac);
	}

	/* 写入文件 */
	public static void writeFileSdcardFile(String fileName, String write_str) {
		// Replaces any existing content rather than appending. The text is encoded with the
		// platform default charset, and errors are only printed.
		try {
			FileOutputStream fout = new FileOutputStream(fileName);
			byte[] bytes = write_str.getBytes();
			fout.write(bytes);
			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* 读取文件 */
	public static String readFileSdcardFile(String fileName) {
		// Returns "" if the file cannot be opened or read; otherwise the whole content is decoded
		// as UTF-8.
		String res = "";
		try {
			FileInputStream fin = new FileInputStream(fileName);
			// For a local file, available() is the number of remaining bytes, so the buffer is
			// sized to the whole file and filled by one read.
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public static byte[] readFileSdcardFileBuffer(String fileName) {
		// Stays null if opening or reading fails, so callers must check for null before using the
		// result.
		byte[] buffer = null;
		try {
			FileInputStream fin = new FileInputStream(fileName);
			int length = fin.available();
			buffer = new byte[length];
			fin.read(buffer);
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buffer;
	}

	/**
	 * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes, or null if MD5 or UTF-8 is
	 * unavailable.
	 */
	public static String stringToMD5(String plainText) {
		byte[] secretBytes = null;
		try {
			secretBytes = MessageDigest.getInstance("MD5").digest(
					plainText.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		StringBuilder md5code = new StringBuilder(2 * secretBytes.length);
		for (byte b : secretBytes) {
			int bi = b & 0xff;
			// Integer.toHexString drops leading zeros, so values below 16 get an explicit "0":
			// byte 0x05 becomes "05", not "5".
			if (bi < 16)
				md5code.append("0");
			md5code.append(Integer.toHexString(bi));
		}
		return md5code.toString();
	}

	public static String createUID() {
		// UUID.randomUUID gives a random (version 4) UUID; toString formats it as 36 characters
		// with hyphens.
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}

	public static String calcPasswordMd5(String pas) {
		// Hashes the password concatenated with the MD5 of a fixed string. The result depends only
		// on the password, so the same password always hashes the same way on every device.
		return stringToMD5(pas + stringToMD5("abcdef"));
	}

	public static String getPhoneId(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		String devid = telephonyManager.getDeviceId();

		// Falls back to the literal "unknown imei" when the telephony service returns no id.
		return devid != null ? devid : "unknown imei";
	}

	public static  String getPhoneOS(Context context) {

		try {
			// Builds "Android:<release>" and URL-encodes it, so release "9" becomes "Android%3A9"
			// because the colon is escaped.
			return URLEncoder.encode(String.format("%1$s:%2$s",
					"Android", android.os.Build.VERSION.RELEASE),
					"utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getPhoneName() {
		try {
			// Joins manufacturer and model with a space and URL-encodes the result, so "Acme X1"
			// becomes "Acme+X1".
			return URLEncoder.encode(String.format("%1$s %2$s",android.os.Build.MANUFACTURER,android.os.Build.MODEL ), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public static  Object getApiVersion() {
		 // A constant string, returned as Object.
		 return "1.0";
	}
	
	public static String getAppVersion(Activity activity) {
		try {
			
			// Reads the versionName of this app's own package. It is URL-encoded before return,
			// and "" is returned if the package lookup or the encoding fails.
			String name =activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
			return URLEncoder.encode(name, "utf-8");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Counts completed years: start from the year difference and subtract one if this year's
	 * birthday has not yet come. With a year difference of 24 and today one day before the
	 * birthday, the result is 23.
	 */
	public static int getAge(Date birthDay)  {
	    Calendar cal = Calendar.getInstance();
	    if (cal.before(birthDay)) {
	        throw new IllegalArgumentException(
	                "出生时间大于当前时间!");
	    }
	    int yearNow = cal.get(Calendar.YEAR);
	    // Months are shifted to 1..12 only for readability; the comparisons below give the same
	    // result either way.
	    int monthNow = cal.get(Calendar.MONTH)+1;
	    int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH);
	    cal.setTime(birthDay);
	    int yearBirth = cal.get(Calendar.YEAR);
	    int monthBirth = cal.get(Calendar.MONTH)+1;
	    int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);
	    int age = yearNow - yearBirth;
	    // A later birth month always subtracts one. In the same month, only a later birth day
	    // subtracts one, so on the birthday itself the full difference stands.
	    if (monthNow <= monthBirth) {
	        if (monthNow == monthBirth) {
	            if (dayOfMonthNow < dayOfMonthBirth) {
	            	age--;//当前日期在生日之前，年龄减一 
	            }
	        } else {
	        	age--;//当前月份在生日之前，年龄减一
	        }
	    }
	    return age;
	}
	
	/**
	 * 获取指定日期距本周星期一的天数偏移
	 * @param date 指定日期
	 * @return 需要加上的天数
	 */
	public static int getMondayPlus(Date date) {
		Calendar cd = Calendar.getInstance();
		cd.setTime(date);
		// Remaps Calendar's Sunday=1..Saturday=7 to Sunday=0, Monday=1..Saturday=6.
		int dayOfWeek = cd.get(Calendar.DAY_OF_WEEK) - 1; // 因为按中国礼拜一作为第一天所以这里减1
		// The result is the number of days to add to reach a Monday: Monday gives 0, Wednesday 1-3
		// = -2, Saturday -5. Sunday gives 1-0 = +1, the following Monday.
		if (dayOfWeek == 1) {
			return 0;
		} else {
			return 1 - dayOfWeek;
		}
	}
	
	/**
	 * Returns whole days from midnight of the given "yyyy-MM-dd" date to now, truncated toward
	 * zero. A date three days back, read at 10:00, gives 3 days 10 hours, so 3. A future date
	 * gives a negative count.
	 */
	public static  int calcDayOffSet(String strBeginDate) {

		int ndays = 0;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		Date beginDate = new Date();

		Date today = new Date();

		// If parsing fails, beginDate keeps the current time, so the method returns 0 instead of
		// throwing.
		try {
			beginDate = df.parse(strBeginDate);
		} catch (ParseException e) {

			e.printStackTrace();
		}
		
		// Milliseconds divided down to days with integer division, which drops any partial day.
		ndays = (int) ((today.getTime() - beginDate.getTime()) / 1000 / 60 /60/24);
		
		return ndays;
	}
	
	/**
	 * Stricter than isNetworkConnected: it needs an active network that reports isConnected and is
	 * also in state CONNECTED.
	 */
	public static   boolean isNetworkAvailable(Context mContext) {
		ConnectivityManager connectivity = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				if (info.getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}
	
	  /**
	   * Appends one line "yyyy-MM-dd HH:mm:ss:<txt>\r\n" to <external root><strPath><filePath>.
	   * The parts are joined without separators, so strPath "/logs/" with "a.txt" gives
	   * "<root>/logs/a.txt". Failures are only logged.
	   */
	  public static void writeTxtToFile(String txt,String strPath, String filePath) {
		    //生成路径   
		    strPath = Environment.getExternalStorageDirectory().getPath() + strPath;
		
		    //filePath是文件名字   

		    makeFilePath( strPath, filePath);   

		    // Must match the path makeFilePath just used: strPath already carries the storage root
		    // and is joined to the file name the same way.
		    String strFilePath = strPath+filePath;   
		    // 每次写入时，都换行写   
		    String strContent = txt + "\r\n";   
		    // The timestamp uses the default time zone and locale.
		    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    Date curDate = new Date(System.currentTimeMillis());// 获取当前时间     
		    String str = formatter.format(curDate);    
		    strContent = str+":"+strContent;
		    
		    try {   
		    
		     File file = new File(strFilePath);   
		     if (!file.exists()) {   
		      Log.d("TestFile", "Create the file:" + strFilePath);   
		      // mkdirs creates every missing parent, which covers nested strPath values that
		      // makeRootDirectory's single-level mkdir leaves out.
		      file.getParentFile().mkdirs();   
		      file.createNewFile();   
		     }   
		     // Mode "rwd" writes each change of the file content straight to storage. Seeking to
		     // the current length turns the write into an append.
		     RandomAccessFile raf = new RandomAccessFile(file, "rwd");   
		     raf.seek(file.length());   
		     raf.write(strContent.getBytes());   
		     raf.close();   
		    }   
		      
		    catch (Exception e) {   
		     Log.e("TestFile", "Error on write File:" + e);   
		     
		     
		    }   
	  }
	  
	/**
	 * Creates the directory (one level) and an empty file if needed. The returned File is never
	 * null but may not exist if creation failed, since errors are only printed.
	 */
	public static File makeFilePath(String filePath, String fileName) {   
		       
	    
	        File file = null;   
	        makeRootDirectory(filePath);   
	        try {   
	         file = new File(filePath + fileName);   
	         if (!file.exists()) {   
	          file.createNewFile();   
	         }   
	        } catch (Exception e) {   
	         e.printStackTrace();   
	        }   
	       
	        return file;   
	    }   
	      
	 public static void makeRootDirectory(String filePath) {   
	        File file = null;   
	        try {   
	         file = new File(filePath);   
	         if (!file.exists()) {   
	          // mkdir creates only the last path segment, so the parent directory must already
	          // exist.
	          file.mkdir();   
	         }   
	        } catch (Exception e) {   
	        
	         Log.i("error:", e+"");   
	       
	        }   
	 }
	  
	/**
	 * Returns "" for null or empty input. Otherwise the text goes through three encode/decode
	 * round trips. With a UTF-8 default charset, as on Android, the first two return the text
	 * unchanged. The GBK round trip replaces any character GBK cannot encode with '?'. Each stage
	 * is logged and printed.
	 */
	public static String getGbkString (String str)
	{
		String strGBK ="";		
		if(str == null ||str.length()==0)
			return strGBK;
		try{
			String temp = new String(str.getBytes("UTF-8"));
			
			Log.w(TAG, String.format("receive new call utf8 : %1$s",temp));
			System.out.println(temp);
			String temp_2= new String(temp.getBytes(),"UTF-8");
			
			Log.w(TAG, String.format("receive new call unicode : %1$s",temp_2));
			
			System.out.println(temp_2);		
			String temp_3= new String(temp_2.getBytes("GBK"), "GBK");
			Log.w(TAG, String.format("receive new call gbk : %1$s",temp_3));
			
			
			System.out.println(temp_3);	
			strGBK = temp_3;
			}catch(UnsupportedEncodingException e)
			{
			e.printStackTrace();
			}
		return strGBK;
		
	}
	  
	/**
	 * 是否是设备名称
	 * @param strDevName 带版本号的设备名
	 * @param devName 不带版本号的设备名
	 * @return
	 */
	public static  boolean isDeviceName(String strDevName,String devName) {
		boolean bRet= false;
		if(strDevName==null)
			return bRet;
		
		// Drops everything from the first "(", so "Band(V1.2)" against "band" gives true because
		// the comparison ignores case. A space before the bracket is kept, so "Band (V1)" does not
		// match "Band".
		int verBeginIndex =strDevName.indexOf("(");

		// 去掉括号开始的版本号部分
		if(verBeginIndex!=-1){
			strDevName = strDevName.substring(0,verBeginIndex);		
		}		
		if(strDevName.equalsIgnoreCase(devName)){
			bRet = true;
		}
		
		return bRet;
	}
	
	/**
	 * Strips from the first "(" like isDeviceName but keeps the original case; null input gives
	 * null.
	 */
	public static  String getDeviceKeyName(String strDevName) {
		
		if(strDevName==null)
			return null;
		
		int verBeginIndex =strDevName.indexOf("(");

		// 去掉括号开始的版本号部分
		if(verBeginIndex!=-1){
			strDevName = strDevName.substring(0,verBeginIndex);		
		}		
		
		return strDevName;
	}
	
	public static  boolean isSupportDeviceKeyName(String strDevName) {
		
		if(strDevName==null)
			return false;
		
		boolean bret = false;
		
		// Exact, case-sensitive match against nine fixed names, so input should be a stripped key
		// name such as getDeviceKeyName returns. A stray space or different case gives false.
		if(strDevName.equals("power watch")||strDevName.equals("power watch+")||strDevName.equals("power watch2")||strDevName.equals("PL-3330")||strDevName.equals("BTD0176")||strDevName.equals("TOUCHGO2.5")||strDevName.equals("Smart Watch")||strDevName.equals("CA2105")
				||strDevName.equals("AQ134")){
				bret = true;
		}		
		
		return bret;
	}
		
	/**
	 * 根据SIM卡的国家代码查找对应的编码
	 * @param context
	 * @return
	 */
	public static String get_nation_code(Context context) {
		// Returns "" when no entry matches. Each CountryCodes entry must have the form
		// "<code>,<ISO>": an entry without a comma throws ArrayIndexOutOfBoundsException at g[1].
		String nationCode = "";
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Upper-cases the SIM country ISO so it can match the uppercase ISO in the entries, e.g.
		// "cn" matches an entry "86,CN" and gives "86".
		String countryiso = tm.getSimCountryIso().toUpperCase();
		String[] rl = context.getResources().getStringArray(
				R.array.CountryCodes);
		for (int i = 0; i < rl.length; i++) {
			String[] g = rl[i].split(",");
			if (g[1].trim().equals(countryiso.trim())) {
				// Returns the code field untrimmed, so spaces around it in the resource stay in
				// the result.
				nationCode = g[0];
				break;
			}
		}
		return nationCode;
	}
	
	/**
	 * Index 0 is January through index 11 December, the same numbering as Calendar.MONTH.
	 */
	private static int[] month_desc_set =  {R.string.chart_period_month_jan,R.string.chart_period_month_feb,R.string.chart_period_month_mar,R.string.chart_period_month_apr,R.string.chart_period_month_may,R.string.chart_period_month_jun,R.string.chart_period_month_jul,R.string.chart_period_month_aug,R.string.chart_period_month_sep,R.string.chart_period_month_oct,R.string.chart_period_month_nov,R.string.chart_period_month_dec};

	public static  int getMonthDes(  int paramInt){
		
		// paramInt must be 0..11, e.g. a Calendar.MONTH value used directly; anything else throws
		// ArrayIndexOutOfBoundsException.
		return month_desc_set[paramInt];
	}
	
	public static  boolean isToday(String strDate){
		boolean bRet = false;
		Date date=new Date();				
		// Today is formatted as zero-padded "yyyy-MM-dd" in the default time zone. The input must
		// use exactly that form, so a date without zero padding never matches.
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
		String strtoday = dateformat.format(date);
		if(strtoday.equalsIgnoreCase(strDate)){
			bRet = true;
		}
		return bRet;
		
	}
		
	public static boolean checkLeapYear(int year) {  
		// Gregorian rule: divisible by 4 except centuries, unless divisible by 400. So 1900 gives
		// false and 2000 gives true.
		if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true when strSrc is not older than strDest. Each string is rewritten as the decimal
	 * concatenation of its character codes: "1.2" gives '1'=49, '.'=46, '2'=50, i.e. 494650. The
	 * two numbers are then compared. "1.10" gives 49464948, which is larger, so compareVer("1.10",
	 * "1.2") is true. Equal strings give true.
	 */
	public static boolean compareVer(String strSrc,String strDest)
	{
		boolean bret = true;
		char a[]= strSrc.toCharArray();
		String numA = "";
		for(int i = 0;i<a.length;i++)
		{
			int b =a[i]; 
			numA += String.valueOf(b);
		}
		
		char a2[]= strDest.toCharArray();
		String numB = "";
		for(int i = 0;i<a2.length;i++)
		{
			int b =a2[i]; 
			numB += String.valueOf(b);
		}
		
		BigInteger ib =BigInteger.ONE,ia=BigInteger.ZERO;
		
		
		// A string whose codes do not form a number, e.g. an empty string, falls back to 1 for
		// strDest and 0 for strSrc. So an empty source compared with any non-empty destination
		// gives false.
		try {
			ib = new BigInteger(numB);
		} catch (NumberFormatException e) {
			ib =BigInteger.ONE;
			e.printStackTrace();
		} 
		
		try {
			ia = new BigInteger(numA);
		} catch (NumberFormatException e) {
			ia =BigInteger.ZERO;
			e.printStackTrace();
		} 
		
		if( ia.compareTo(ib)<0){
			bret = false;
		}
				
		return bret ;
	}
	
	
	 /** 
     * 高斯模糊 
     *  
     * @param bitmap 
     *            原图 
     * @param context 
     * @return 模糊图 
     */  
    public static Bitmap blurBitmap(Bitmap bitmap, Context context) {  
        // Makes a same-size ARGB_8888 bitmap to hold the blurred copy. The input bitmap is
        // recycled at the end, so callers must not use it again after this call.
        Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(),  
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);  
  
        // 用需要创建高斯模糊bitmap创建一个空的bitmap  
        RenderScript rs;  
        // 初始化Renderscript，该类提供了RenderScript context，创建其他RS类之前必须先创建这个类，其控制RenderScript的初始化，资源管理，释放  
        rs = RenderScript.create(context);  
        // Element.U8_4 means four unsigned bytes per pixel, matching the ARGB_8888 layout of the
        // allocations.
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));  
        // 创建高斯模糊脚本,用于存储创建的高斯模糊类的脚本  
        Allocation allIn = Allocation.createFromBitmap(rs, bitmap);  
        // 创建用于输入的脚本类型  
        Allocation allOut = Allocation.createFromBitmap(rs, outBitmap);  
  
        // 25 is the largest radius ScriptIntrinsicBlur accepts, so this is the strongest blur it
        // can give in one pass.
        float radius = 25f;  
        // Set the radius of the blur: 0 < radius <= 25  
        // 创建用于输出脚本类型  
        blurScript.setRadius(radius);  
        // 设置模糊半径，范围0f<radius<=25f  
  
        blurScript.setInput(allIn);  
        // 设置blurScript对象的输入内存  
        blurScript.forEach(allOut);  
        // 将输出数据保存到输出内存中  
  
        allOut.copyTo(outBitmap);  
        // 将输出内存中的数据复制到输出图  
  
        bitmap.recycle();  
        // A fresh RenderScript context is created and destroyed on every call, so no RenderScript
        // resources outlive the call; the result has already been copied into outBitmap.
        rs.destroy();  
  
        return outBitmap;  
    }  
	
    /**
     * 获取指定日期所在周的周日日期。
     */
    public static    String convertWeekLastDayByDate(Date date,
                                      SimpleDateFormat simpleDateFormat) {
        // Returns the Sunday that ends the Monday-to-Sunday week containing date. A Sunday is
        // first moved back to Saturday so it counts as the end of its own week, which makes a
        // Sunday input return itself.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // 如果是周日，则先减1，使其归入以周一开始的那一周
        if (1 == calendar.get(Calendar.DAY_OF_WEEK)) {
            calendar.add(Calendar.DATE, -1);
        }
        System.out.println("要计算日期为:" + simpleDateFormat.format(calendar.getTime())); // 输出要计算日期
        // Setting Monday first does not change DAY_OF_WEEK values: Monday stays 2 and Wednesday 4.
        calendar.setFirstDayOfWeek(Calendar.MONDAY); // 设置星期一为一周开始的第一天
        int day = calendar.get(Calendar.DAY_OF_WEEK); // 获得当前日期是一个星期的第几天
        calendar.getFirstDayOfWeek();
        // For Wednesday, 2 - 4 = -2 lands on Monday; for the shifted Saturday, 2 - 7 = -5.
        calendar.add(Calendar.DATE, calendar.getFirstDayOfWeek() - day); // 根据日历的规则，给当前日期减去星期几与一个星期第一天的差值
        // Monday plus 6 days is that week's Sunday.
        calendar.add(Calendar.DATE, 6); // 根据日历的规则，给当前日期的日期加上6天，即为该周末的日期
        String imptimeEnd = simpleDateFormat.format(calendar.getTime());
        System.out.println("所在周星期日的日期：" + imptimeEnd);
        return imptimeEnd;
    }

    /**
     * 获取指定日期所在周的周日日期，指定日期为周日时取下一周的周日。
     */
    public static    String getCurWeekSunday(Date date,
                                      SimpleDateFormat simpleDateFormat) {
        // Same as convertWeekLastDayByDate except that a Sunday is moved forward to Monday, so a
        // Sunday input returns the Sunday seven days later.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // 如果是周日，则先加1，使其归入下一周
        if (1 == calendar.get(Calendar.DAY_OF_WEEK)) {
            calendar.add(Calendar.DATE, 1);
        }
        System.out.println("要计算日期为:" + simpleDateFormat.format(calendar.getTime())); // 输出要计算日期
        calendar.setFirstDayOfWeek(Calendar.MONDAY); // 设置星期一为一周开始的第一天
        int day = calendar.get(Calendar.DAY_OF_WEEK); // 获得当前日期是一个星期的第几天
        calendar.getFirstDayOfWeek();
        calendar.add(Calendar.DATE, calendar.getFirstDayOfWeek() - day); // 根据日历的规则，给当前日期减去星期几与一个星期第一天的差值
        calendar.add(Calendar.DATE, 6); // 根据日历的规则，给当前日期的日期加上6天，即为该周末的日期
        String imptimeEnd = simpleDateFormat.format(calendar.getTime());
        System.out.println("所在周星期日的日期：" + imptimeEnd);
        return imptimeEnd;
    }


    /**
     * 获取指定日期所在周的周一日期。
     */
    public static  String convertWeekFirstDayByDate(Date date,
                                      SimpleDateFormat simpleDateFormat) {
        // Returns the Monday of the Monday-to-Sunday week. A Sunday is moved back to Saturday
        // first, so it gives the Monday six days earlier.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // 如果是周日，则先减1，使其归入以周一开始的那一周
        if (1 == calendar.get(Calendar.DAY_OF_WEEK)) {
            calendar.add(Calendar.DATE, -1);
        }
        System.out.println("要计算日期为:" + simpleDateFormat.format(calendar.getTime())); // 输出要计算日期
        calendar.setFirstDayOfWeek(Calendar.MONDAY); // 设置星期一为一周开始的第一天
        int day = calendar.get(Calendar.DAY_OF_WEEK); // 获得当前日期是一个星期的第几天
        // Moves back by DAY_OF_WEEK - 2 days; Friday, value 6, goes back 4 days to Monday.
        calendar.add(Calendar.DATE, calendar.getFirstDayOfWeek() - day); // 根据日历的规则，给当前日期减去星期几与一个星期第一天的差值
        String imptimeBegin = simpleDateFormat.format(calendar.getTime());
        System.out.println("所在周星期一的日期：" + imptimeBegin);
        return imptimeBegin;
    }

    public static  int convertWeekOfYearByDate(String strDate) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The ParsePosition overload returns null instead of throwing on bad input, and setTime
        // then throws NullPointerException.
        Date d = simpleDateFormat.parse(strDate, new ParsePosition(0));
        Calendar cal = Calendar.getInstance();

        cal.setTime(d);
        // WEEK_OF_YEAR follows the default locale's first day of week and minimal-days rule, so
        // the same date can give different week numbers in different locales.
        return cal.get(Calendar.WEEK_OF_YEAR);
    }
	
    /**
     * Index 0 is Sunday through index 6 Saturday, so Calendar.DAY_OF_WEEK minus 1 indexes it
     * directly.
     */
    private static  int[] week_desc_set =  {R.string.sunday,R.string.monday,R.string.tuesday,R.string.wendy,R.string.thursday,R.string.friday,R.string.saturday};

	public static  int getWeekDes(  int paramInt){
		
		// paramInt must be 0..6; anything else throws ArrayIndexOutOfBoundsException.
		return week_desc_set[paramInt];
	}
	
	/**
	 * Returns the display name of the first contact whose number matches, or "" for an empty
	 * number, no match or a null cursor. A null phoneNum throws NullPointerException at length().
	 */
	public static  String getContactNameFromPhoneBook(Context 	context ,String phoneNum) {
	        	String contactName = "";
	        	if(phoneNum.length()==0)
	        		return contactName;
	            ContentResolver cr = context.getContentResolver();  
	            String[] projection = new String[] {  
	                ContactsContract.PhoneLookup.DISPLAY_NAME,  
	                ContactsContract.PhoneLookup.NUMBER};  
	            // Uri.encode escapes characters such as '+' and '#' so the number stays a single
	            // path segment of the lookup URI.
	            Cursor pCur = cr.query(  
	                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,   
	                    Uri.encode(phoneNum)),  
	                    projection, // Which columns to return.           
	                    null,       // WHERE clause.          
	                    null,       // WHERE clause value substitution.             
	                    null); // Sort order.  
	            if (pCur != null) {  
	            	if(pCur.getCount()>0){
	            		 if(pCur.moveToFirst()){
	                	     contactName =pCur.getString(pCur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
	            		 }
	            	}
	            	// Closed whenever a cursor came back, whether or not a row was read.
	            	pCur.close();
	               
	            }  
	            return contactName;
    }

	/**
	 * Compares the first 8 characters of strVersion, ignoring case, with the first 8 characters of
	 * 30 fixed strings. For example "JJT_S1+_V001" reduces to "JJT_S1+_", so "jjt_s1+_v105"
	 * matches. A strVersion shorter than 8 characters throws StringIndexOutOfBoundsException.
	 */
	public static   boolean   IsOneMinute(String strVersion){
		boolean bret = false;
		String tempVersion = strVersion.substring(0, 8);
		String tempVersion_1 = "JJT_E09_V001".substring(0, 8);
		String tempVersion_2 = "JJT_S1+_V001".substring(0, 8);
		String tempVersion_3 = "JJT_S3+_V001".substring(0, 8);
		String tempVersion_4 = "JJT_S1+AV001".substring(0, 8);
		String tempVersion_5 = "JJT_S1+BV001".substring(0, 8);
		String tempVersion_6 = "JJT_S1+CV001".substring(0, 8);
		String tempVersion_7 = "JJT_S1+EV001".substring(0, 8);
		String tempVersion_8 = "JJT_S3+AV001".substring(0, 8);
		
		String tempVersion_9 = "JJT_S3+BV001".substring(0, 8);
		String tempVersion_10 = "JJT_S3+CV001".substring(0, 8);
		String tempVersion_11 = "JJT_S3+DV001".substring(0, 8);
		String tempVersion_12 = "JJT_S3+EV001".substring(0, 8);
		String tempVersion_13 = "JJT_S3+GV001".substring(0, 8);
		String tempVersion_14 = "JJT_S3+HV001".substring(0, 8);
		String tempVersion_15 = "JJT_S3+IV001".substring(0, 8);
		String tempVersion_16 = "JJT_S3+JV001".substring(0, 8);
		String tempVersion_17 = "JJT_S3+KV001".substring(0, 8);
		String tempVersion_18 = "JJT_S3+LV001".substring(0, 8);
		String tempVersion_19 = "JJT_S4__V001".substring(0, 8);
		String tempVersion_20 = "JJT_S4A_V001".substring(0, 8);
		String tempVersion_21 = "JJT_S7__V001".substring(0, 8);
		String tempVersion_22 = "JJT_S7A_V001".substring(0, 8);
		String tempVersion_23 = "JJT_S8__V001".substring(0, 8);
		String tempVersion_24 = "JJT_S8A_V001".substring(0, 8);
		String tempVersion_25 = "JJT_S2B+V001".substring(0, 8);
		String tempVersion_26 = "JJT_S5+_V001".substring(0, 8);
		String tempVersion_27 = "JJT_S6__V001".substring(0, 8);
		String tempVersion_28 = "JJT_S6B_V001".substring(0, 8);
		String tempVersion_29 = "JJT_S6A_V001".substring(0, 8);
		String tempVersion_30 = "JJT_S5+AV001".substring(0, 8);

		
		
		
		// Every branch sets true, so the order of the checks does not change the result; the 30
		// prefixes are all distinct.
		if(tempVersion.equalsIgnoreCase(tempVersion_1)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_2)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_3)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_4)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_5)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_6)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_7)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_8)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_9)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_10)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_11)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_12)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_13)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_14)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_15)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_16)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_17)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_18)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_19)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_20)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_21)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_22)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_23)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_24)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_25)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_26)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_27)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_28)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_29)){
			bret = true;
		}else if(tempVersion.equalsIgnoreCase(tempVersion_30)){
			bret = true;
		}
		
		return bret;
	}
	
	public static boolean isShowHeartTest(String dev){
		
		// Each check upper-cases dev and tests a prefix, so "s3+jV001" matches "S3+J". The
		// three-character "E08" accepts anything that starts with it. dev has no "JJT_" part here,
		// unlike IsOneMinute, and null throws.
		if(dev.toUpperCase().startsWith("E08")){
			return true;
		}else if(dev.toUpperCase().startsWith("S1__")){
			return true;
		}else if(dev.toUpperCase().startsWith("S3__")){
			return true;
		}else if(dev.toUpperCase().startsWith("S3B_")){
			return true;
		}else if(dev.toUpperCase().startsWith("S3C_")){
			return true;
		}else if(dev.toUpperCase().startsWith("S3D_")){
			return true;
		}else if(dev.toUpperCase().startsWith("S5__")){
			return true;
		}else if(dev.toUpperCase().startsWith("S1A_")){
			return true;
		}else if(dev.toUpperCase().startsWith("S1+_")){
			return true;
		}else if(dev.toUpperCase().startsWith("S1+A")){
			return true;
		}else if(dev.toUpperCase().startsWith("S1+B")){
			return true;
		}else if(dev.toUpperCase().startsWith("S1+C")){
			return true;
		}else if(dev.toUpperCase().startsWith("S1+E")){
			return true;
		}else if(dev.toUpperCase().startsWith("S1+D")){
			return true;
		}else if(dev.toUpperCase().startsWith("S3+_")){
			return true;
		}else if(dev.toUpperCase().startsWith("S3+A")){
			return true;
		}else if(dev.toUpperCase().startsWith("S3+B")){
			return true;
		}else if(dev.toUpperCase().startsWith("S3+C")){
			return true;
		}else if(dev.toUpperCase().startsWith("S3+D")){
			return true;
		}else if(dev.toUpperCase().startsWith("S3+E")){
			return true;
		}else if(dev.toUpperCase().startsWith("S3+G")){
			return true;
		}else if(dev.toUpperCase().startsWith("S3+H")){
			return true;
		}else if(dev.toUpperCase().startsWith("S3+I")){
			return true;
		}else if(dev.toUpperCase().startsWith("S3+J")){
			return true;
		}else if(dev.toUpperCase().startsWith("S3+K")){
			return true;
		}else if(dev.toUpperCase().startsWith("S3+L")){
			return true;
		}else if(dev.toUpperCase().startsWith("S3E_")){
			return true;
		}else if(dev.toUpperCase().startsWith("S2A_")){
			return true;
		}else if(dev.toUpperCase().startsWith("S2B_")){
			return true;
		}else if(dev.toUpperCase().startsWith("S4__")){
			return true;
		}else if(dev.toUpperCase().startsWith("S4A_")){
			return true;
		}else if(dev.toUpperCase().startsWith("S7__")){
			return true;
		}else if(dev.toUpperCase().startsWith("S7A_")){
			return true;
		}else if(dev.toUpperCase().startsWith("S8__")){
			return true;
		}else if(dev.toUpperCase().startsWith("S8A_")){
			return true;
		}else if(dev.toUpperCase().startsWith("S2B+")){
			return true;
		}else if(dev.toUpperCase().startsWith("S5+_")){
			return true;
		}else if(dev.toUpperCase().startsWith("S6__")){
			return true;
		}else if(dev.toUpperCase().startsWith("S6A_")){
			return true;
		}else if(dev.toUpperCase().startsWith("S6B_")){
			return true;
		}else if(dev.toUpperCase().startsWith("S5+A")){
			return true;
		}

		return false;
	}
	
	public static boolean isShowBloodpressTest(String dev){
		// A separate list of eleven prefixes, matched the same way as isShowHeartTest. It includes
		// "E09", which the heart-rate list does not contain.
		if(dev.toUpperCase().startsWith("E09")){
			return true;
		}else if(dev.toUpperCase().startsWith("S1+_")){
			return true;
		}else if(dev.toUpperCase().startsWith("S1+D")){
			return true;
		}else if(dev.toUpperCase().startsWith("S3+_")){
			return true;
		}else if(dev.toUpperCase().startsWith("S3+J")){
			return true;
		}else if(dev.toUpperCase().startsWith("S3+K")){
			return true;
		}else if(dev.toUpperCase().startsWith("S4A_")){
			return true;
		}else if(dev.toUpperCase().startsWith("S7A_")){
			return true;
		}else if(dev.toUpperCase().startsWith("S8A_")){
			return true;
		}else if(dev.toUpperCase().startsWith("S6A_")){
			return true;
		}else if(dev.toUpperCase().startsWith("S3+L")){
			return true;
		}

		return false;
	}
	
	//用来判断是否需要虚拟按键，有的手机有虚拟按键，导致下面有空白
	public static boolean hasNavBar(Context context) {  
	    // Looks up the framework bool resource config_showNavigationBar by name; an id of 0 means
	    // the platform does not define it.
	    Resources res = context.getResources();  
	    int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");  
	    if (resourceId != 0) {  
	        boolean hasNav = res.getBoolean(resourceId);  
	        // check override flag  
	        String sNavBarOverride = getNavBarOverride();  
	        // The system-property override wins over the resource: "1" forces false and "0" forces
	        // true; null or any other value keeps the resource value.
	        if ("1".equals(sNavBarOverride)) {  
	            hasNav = false;  
	        } else if ("0".equals(sNavBarOverride)) {  
	            hasNav = true;  
	        }  
	        return hasNav;  
	    } else { // fallback  
	        // Without the resource, a device with no permanent menu key is assumed to draw an
	        // on-screen navigation bar.
	        return !ViewConfiguration.get(context).hasPermanentMenuKey();  
	    }  
	}  
	private static String getNavBarOverride() {  
	    String sNavBarOverride = null;  
	    // Below API 19, or when the reflective call throws anything at all, the result is null,
	    // which hasNavBar treats as no override.
	    if (Build.VERSION.SDK_INT >= 19) {  
	        try {  
	            // Reads the system property through reflection on
	            // android.os.SystemProperties.get(String).
	            Class c = Class.forName("android.os.SystemProperties");  
	            Method m = c.getDeclaredMethod("get", String.class);  
	            m.setAccessible(true);  
	            sNavBarOverride = (String) m.invoke(null, "qemu.hw.mainkeys");  
	        } catch (Throwable e) {  
	        }  
	    }  
	    return sNavBarOverride;  
	}  
	
	//保存图片
	public static void saveMyBitmap(Bitmap b,String paramString){
		

	    FileOutputStream fos = null;
		File file = new File(paramString);
	    
		try {
			// Overwrites any existing file. If it cannot be opened, the method just prints the
			// error and returns.
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
	    // JPEG at quality 100; JPEG has no alpha channel, so transparency is not kept in the saved
	    // file.
	    b.compress(Bitmap.CompressFormat.JPEG, 100, fos);

	    try {
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    try {
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Weaker than isNetworkAvailable: only asks whether the active network isAvailable, without
	 * requiring it to be connected. A null context gives false.
	 */
	public static boolean isNetworkConnected(Context context) {
		if (context != null) { // CONNECTIVITY_SERVICE
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// 获取NetworkInfo对象
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			// 根据NetworkInfo判断网络是否可用
			if (networkInfo != null) {
				return networkInfo.isAvailable();
			}
		}
		return false;
	}
	
	/**
	 * True when both instants fall on the same calendar day in the default time zone. 23:59 and
	 * 00:01 of the next day are two minutes apart but give false.
	 */
	public static  boolean compareIsSameDay(long time1,long time2){
		
 
		 Date d1=new Date(time1); 
		 Date d2=new Date(time2); 
		 
		    Calendar cal1 = Calendar.getInstance();  
		        cal1.setTime(d1);  
		   Calendar cal2 = Calendar.getInstance();  
		        cal2.setTime(d2);  
		        // DATE is the day of the month, so all three fields are needed; day alone would
		        // match the same day in different months.
		        if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)  
		             && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)  
		             && cal1.get(Calendar.DATE) == cal2.get(Calendar.DATE) ){  
		        	 
		        	 return true;
		         } else{  
		        	 return false; 
		        }  
	}
	
	public static float KG2LB(float kg,boolean format){
		
		// Multiplies by CommonAttributes.KG2LB, the inverse of LB2KG.
		float lb = kg*CommonAttributes.KG2LB;
		
		if(format){
			try {
				// Rounds to two decimals with DecimalFormat's default half-even rounding, e.g.
				// 12.3456 becomes "12.35". The comma is replaced because locales with a comma
				// decimal separator would print "12,35", which Float.valueOf cannot parse. On any
				// failure the unrounded value is returned.
				DecimalFormat df = new DecimalFormat( "0.00"); 
				String testString= df.format(lb).replace(",", ".");
				lb =Float.valueOf(testString);
			} catch (Exception e) {
			}
		}
		
		return lb;
		
	}
	
	public static float LB2KG(float lb,boolean format){
		
		// Divides by the same CommonAttributes.KG2LB factor, so LB2KG(KG2LB(x)) returns x apart
		// from rounding.
		float kg = lb/CommonAttributes.KG2LB;
		
		if(format){
			try {
				// Same two-decimal, locale-proof rounding as KG2LB, with the same fallback to the
				// unrounded value.
				DecimalFormat df = new DecimalFormat( "0.00"); 
				String testString= df.format(kg).replace(",", ".");
				kg =Float.valueOf(testString);
			} catch (Exception e) {
			}
		}
		
		return kg;
		
	}
	
	public static float changeUnitValue(float value){
		try {
			
			String strType = "0";
			// Reads the "DistanceUnit" entry through the helper held statically by
			// BleFragmentActivity, passing "0" as the last argument.
			strType = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0");
			// A non-numeric setting throws here and is caught, so the value is returned unchanged.
			int type  = Integer.valueOf(strType);
			// Setting 0 rounds to two decimals; setting 1 passes the value through KG2LB with
			// rounding. Any other setting leaves the value untouched.
			switch(type){
			case 0:
				//公里
				DecimalFormat df = new DecimalFormat( "0.00"); 
				String testString= df.format(value).replace(",", ".");
				value =(float)Float.valueOf(testString);
				break;
			case 1:
				//英里
				value = SysUtils.KG2LB(value, true);
				break;
			}
		} catch (Exception e) {
		}
		
		return value;
	}

	public static String getVID() {

			// The same constant string on every call; nothing about the device or app changes it.
			return "000010001002";


	}



	public static int getLocalId(int serviceType) {

		// Maps 1 and 12 to themselves and every other type to 0, mirroring getServerId. A round
		// trip keeps 1 and 12 and turns anything else into 0.
		switch(serviceType){
			case 1:
				return 1;
			case 12:
				return 12;
			default:
				return 0;
		}

	}



	public static int getServerId(int localType){

		// Mirror of getLocalId: 1 and 12 map to themselves, everything else to 0.
		switch(localType){
			case 1:
				return 1;
			case 12:
				return 12;

			default:
				return 0;
		}

	}
	
}
