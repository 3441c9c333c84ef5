/*
 * Reads device and SIM details from Android system services and returns them as plain values: a
 * Wi-Fi MAC string, SIM readiness, the Android ID, a file inode found by reflection, operator
 * codes, and an operator constant mapped from a numeric code. The static methods keep no state.
 * Most of them turn failures into an empty string, -1 or 0 rather than throwing.
 */
package cn.uc.paysdk.common.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class PhoneInfoUtil {

	// 中国移动
	public static final int CHINA_MOBILE = 1;
	// 中国联通
	public static final int CHINA_UNICOM = 2;
	// 中国电信
	public static final int CHINA_TELECOM = 3;

	/**
	 * 获取mac地址
	 * 
	 * @return
	 */
	public static String getMAC(Context mContext) {
		// Starts empty, so a missing Wi-Fi service, missing connection info or any exception all
		// yield an empty string.
		String macAddress = "";
		try {
			WifiManager wifiManager = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = (null == wifiManager ? null : wifiManager
					.getConnectionInfo());
			if (null != wifiInfo) {
				macAddress = wifiInfo.getMacAddress();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return macAddress;
	}

	/**
	 * 获取是否有sim卡
	 * 
	 * @return
	 */
	public static boolean getSimState(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// True only for SIM_STATE_READY; an absent, locked or otherwise unready card gives false.
		return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	/**
	 * 获取android id，获取不到时返回空字符串
	 * 
	 * @param context
	 * @return android id
	 */
	public static String getAndroidId(Context context) {

		// Settings.Secure中封装了一个系统android id供使用
		String androidId = Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null from the settings lookup becomes an empty string, so callers never see null.
		if(androidId == null){
			androidId = "";
		}
		return androidId;
	}
	
	// 通过反射调用 android.os.FileUtils 获取文件的 inode，失败时返回 -1
	public static int getiNode(String filePath) {
		int iNode = -1;
		try {
			Class<?> fileUtils = Class.forName("android.os.FileUtils");
			Class<?> fileStatus = Class.forName("android.os.FileUtils$FileStatus");
			Method method = fileUtils.getMethod("getFileStatus", new Class<?>[] { String.class, fileStatus });
			// FileUtils is instantiated and a FileStatus is created for getFileStatus to fill in.
			// The ino field is read only when that call returns true, and any reflection failure
			// leaves -1.
			Object instance = fileUtils.newInstance();
			Object fStatus = fileStatus.newInstance();
			Object ret = method.invoke(instance, new Object[] { filePath, fStatus });
			if ((Boolean) ret) {
				iNode = fileStatus.getField("ino").getInt(fStatus);
			}
		} catch (Exception e) {
		}
		return iNode;
	}
	
	/**
	 * 获取手机Mnc
	 * 
	 * @param context
	 * @return
	 */
	public static String getOperator(Context context) {
		// 参数中Context是你Activity或Application的上下文对象
		TelephonyManager telephonyManager;
		String operator = "";
		try {
			telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// The subscriber ID is preferred, and only its first five characters are kept. When it
			// is null or empty, the SIM operator string is used instead. An ID shorter than five
			// characters throws, which is caught and leaves the empty string.
			String imsi = telephonyManager.getSubscriberId();
			if (TextUtils.isEmpty(imsi)) {
				operator = telephonyManager.getSimOperator();
			} else {
				// 移动运行商
				operator = imsi.substring(0, 5);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return operator;
	}

	/**
	 * 获取手机Mcc,Mnc
	 * 
	 * @param context
	 * @return 0-mcc；1-mnc
	 */
	public static String[] getMccMnc(Context context) {
		String mcc = "";
		String mnc = "";
		String[] operatorArr = { mcc, mnc };
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = (telephonyManager != null) ? telephonyManager
				.getSimOperator() : "";
		// Only operator strings of five or six characters are split: the first three go to index 0
		// and the rest to index 1, so "12345" gives {"123", "45"}. Any other string returns two
		// empty strings.
		if (operator != null && operator.length() > 4 && operator.length() < 7) {
			mcc = operator.substring(0, 3);
			mnc = operator.substring(3, operator.length());
			operatorArr[0] = mcc;
			operatorArr[1] = mnc;
		}
		return operatorArr;
	}

	/**
	 * 通过MNC获取运营商
	 * 
	 * @param mnc
	 * @return 1：中国移动；2：中国联通；3：中国电信
	 */
	public static int getOperatorByMnc(String mnc) {
		int iNetCode = 0;
		int iMnc = 0;
		try {
			// A null or non-numeric code fails to parse, leaves iMnc at 0, and falls to the
			// default case, so the method returns 0.
			iMnc = Integer.parseInt(mnc);
		} catch (NumberFormatException e) {
		}
		switch (iMnc) {
		case 46000:
		case 46002:
		case 46007:
		case 46008:
			iNetCode = CHINA_MOBILE;
			break;

		case 46001:
		case 46006:
		case 46009:
			iNetCode = CHINA_UNICOM;
			break;

		case 46003:
		case 46005:
		case 46011:
			iNetCode = CHINA_TELECOM;
			break;

		case 46020:
			iNetCode = CHINA_MOBILE;
			break;

		default:
			break;
		}
		return iNetCode;
	}

	/**
	 * 获取安装ID，始终返回空字符串
	 * 
	 * @param context
	 * @return
	 */
	public static String getInstallId(Context context) {
		// Makes no lookup and ignores the context.
		return "";
	}

	/**
	 * 获取本机号码，始终返回空字符串
	 * 
	 * @param context
	 * @return
	 */
	public static String getMobileNum(Context context) {
		return "";
	}
}
