/*
 * Checks MMDDTUtils against Robolectric's shadow ConnectivityManager: the network code for each
 * mix of connected mobile, Wi-Fi and Ethernet, the device description string, and the code when
 * the default network is inactive.
 */
package mmddt.utils;

import static android.net.ConnectivityManager.TYPE_ETHERNET;
import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.Build;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MMDDTUtilsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** Sets which of mobile, Wi-Fi and Ethernet are connected, then asks for the code. */
	private int code(boolean mobile, boolean wifi, boolean ethernet) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		int[] types = {TYPE_MOBILE, TYPE_WIFI, TYPE_ETHERNET};
		boolean[] on = {mobile, wifi, ethernet};
		for (int i = 0; i < 3; i++) {
			// Every type gets a NetworkInfo marked available with subtype 0, and its state and
			// connected flag follow on[i], so no earlier setting carries over.
			shadowOf(cm).setNetworkInfo(types[i], ShadowNetworkInfo.newInstance(
					on[i] ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, types[i], 0, true, on[i]));
		}
		return new MMDDTUtils().checkNetworkState(context);
	}

	@Test
	public void networkCodes() {
		// Expected codes: nothing connected gives 103, mobile gives 102 even when Wi-Fi is also
		// up, Wi-Fi alone gives 101, and Ethernet alone gives 104.
		assertEquals(103, code(false, false, false));
		assertEquals(102, code(true, false, false));
		assertEquals(102, code(true, true, false));
		assertEquals(101, code(false, true, false));
		assertEquals(104, code(false, false, true));
	}

	@Test
	public void deviceString() {
		assertEquals("Product MODEL: " + Build.MODEL + ",SDK_INT:" + Build.VERSION.SDK_INT + ",RELEASE:"
				+ Build.VERSION.RELEASE, new MMDDTUtils().checkDevice());
	}

	@Test
	public void noNetworkListMeansClosed() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With the default network inactive, the code falls back to 103, the same as having no
		// connection.
		shadowOf(cm).setDefaultNetworkActive(false);
		assertEquals(103, new MMDDTUtils().checkNetworkState(context));
	}
}
