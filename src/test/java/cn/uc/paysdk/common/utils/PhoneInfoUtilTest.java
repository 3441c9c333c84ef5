/*
 * Robolectric tests of PhoneInfoUtil's device and carrier lookups, driven by shadow
 * TelephonyManager, WifiManager and Settings.Secure values that are set just before each
 * assertion. setUp fetches the application and the shadow of its telephony service, which the
 * carrier test shares. The expectations fix the defaults on an unset device (empty strings and
 * -1). They also fix the choice between subscriber id and SIM operator, the rejection of SIM
 * operator strings with the wrong length, and the mapping of MNC codes to the three carrier
 * constants or to 0.
 */
package cn.uc.paysdk.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class PhoneInfoUtilTest {
	private Application context;
	private ShadowTelephonyManager telephony;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The shadow is taken from the application's own TelephonyManager, so values set on it are
		// the ones PhoneInfoUtil reads through the same context.
		telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
	}

	@Test
	public void readsPhoneIdentity() {
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setMacAddress("02:11:22:33:44:55");
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		assertEquals("02:11:22:33:44:55", PhoneInfoUtil.getMAC(context));

		// Before any ANDROID_ID is written the settings hold none, and getAndroidId is expected to
		// turn that into an empty string rather than null.
		assertEquals("", PhoneInfoUtil.getAndroidId(context));
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertEquals("9774d56d682e549c", PhoneInfoUtil.getAndroidId(context));

		// For the app's files directory the inode lookup is expected to give -1 under Robolectric.
		// Install id and phone number default to empty strings.
		assertEquals(-1, PhoneInfoUtil.getiNode(context.getFilesDir().getPath()));
		assertEquals("", PhoneInfoUtil.getInstallId(context));
		assertEquals("", PhoneInfoUtil.getMobileNum(context));
	}

	@Test
	public void readsCarrier() {
		telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertFalse(PhoneInfoUtil.getSimState(context));
		telephony.setSimState(TelephonyManager.SIM_STATE_READY);
		assertTrue(PhoneInfoUtil.getSimState(context));

		// With a subscriber id present, getOperator is expected to take its first five digits
		// (460011234567890 gives 46001) over the SIM operator 46003. Once the subscriber id is
		// null it falls back to the SIM operator.
		telephony.setSubscriberId("460011234567890");
		telephony.setSimOperator("46003");
		assertEquals("46001", PhoneInfoUtil.getOperator(context));
		telephony.setSubscriberId(null);
		assertEquals("46003", PhoneInfoUtil.getOperator(context));

		// The five-digit SIM operator 46003 splits into MCC 460 and MNC 03. The 4-digit 4600 and
		// the 7-digit 4600301 both yield two empty strings instead.
		assertArrayEquals(new String[] { "460", "03" }, PhoneInfoUtil.getMccMnc(context));
		telephony.setSimOperator("4600");
		assertArrayEquals(new String[] { "", "" }, PhoneInfoUtil.getMccMnc(context));
		telephony.setSimOperator("4600301");
		assertArrayEquals(new String[] { "", "" }, PhoneInfoUtil.getMccMnc(context));
	}

	@Test
	public void namesCarrierByMnc() {
		for (String mnc : new String[] { "46000", "46002", "46007", "46008", "46020" }) {
			assertEquals(PhoneInfoUtil.CHINA_MOBILE, PhoneInfoUtil.getOperatorByMnc(mnc));
		}
		for (String mnc : new String[] { "46001", "46006", "46009" }) {
			assertEquals(PhoneInfoUtil.CHINA_UNICOM, PhoneInfoUtil.getOperatorByMnc(mnc));
		}
		for (String mnc : new String[] { "46003", "46005", "46011" }) {
			assertEquals(PhoneInfoUtil.CHINA_TELECOM, PhoneInfoUtil.getOperatorByMnc(mnc));
		}
		// A code from outside these lists, a non-numeric string and null all map to 0 rather than
		// throwing.
		assertEquals(0, PhoneInfoUtil.getOperatorByMnc("31026"));
		assertEquals(0, PhoneInfoUtil.getOperatorByMnc("abc"));
		assertEquals(0, PhoneInfoUtil.getOperatorByMnc(null));
	}
}
