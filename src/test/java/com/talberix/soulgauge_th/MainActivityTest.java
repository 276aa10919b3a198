/*
 * Runs MainActivity under Robolectric through its whole start. First comes the rationale dialog
 * with STORAGE_MSG_DESC, then the system request after its positive button is clicked. A granted
 * reply brings the STORAGE_MSG_INFO dialog and the listener's log line. Last,
 * DFGodLikeLoginActivity.login opens the login screen from the activity registered in onCreate.
 */
package com.talberix.soulgauge_th;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zentelio.soulgauge.godlike.DFGodLikeLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String[] STORAGE = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };

	@Test
	public void startAsksForStorageThenOpensLogin() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.STORAGE_MSG_DESC), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the click left queued, before the request is read.
		shadowOf(Looper.getMainLooper()).idle();
		PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertArrayEquals(STORAGE, request.requestedPermissions);
		// MainActivity passes DFPermissionHelper.REQUEST_CODE, so this holds only while that
		// constant is 80000.
		assertEquals(80000, request.requestCode);

		main.onRequestPermissionsResult(80000, STORAGE, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(main.getString(R.string.STORAGE_MSG_INFO), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// get(0) expects the listener's line to be the first entry under the tag that TAG takes
		// from getSimpleName.
		assertEquals("Storage permission : true", ShadowLog.getLogsForTag("MainActivity").get(0).msg);

		DFGodLikeLoginActivity.login("http://127.0.0.1/login");
		// login starts its screen from the activity handed to DFGodLikeLoginActivity.onCreate, so
		// the intent is recorded on main.
		assertEquals(DFGodLikeLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
