/*
 * Drives DFPermissionHelper on a plain Robolectric activity and records every listener answer in
 * heard. It checks four paths: a permission already granted, a grant in the system's reply, a
 * rationale dialog that still sends the request when cancelled, and a refusal that leads to the
 * app's settings page.
 */
package game.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DFPermissionHelperTest {
	private static final String STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private static final String[] PERMISSIONS = { STORAGE };
	private Activity activity;
	private DFPermissionHelper helper;
	private final List<Boolean> heard = new ArrayList<>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		helper = new DFPermissionHelper(activity);
	}

	private void check() {
		helper.checkSelfPermission(PERMISSIONS, 80000, "need storage", heard::add);
	}

	@Test
	public void grantedIsHeardAtOnce() {
		shadowOf(activity.getApplication()).grantPermissions(STORAGE);
		// An already granted permission answers true at once, whatever the request code, and shows
		// no dialog.
		helper.checkSelfPermission(PERMISSIONS, 7, "need storage", heard::add);
		assertEquals(List.of(true), heard);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void grantedResultIsHeardForCallersCode() {
		// Code 7 shows that the reply is matched to the code the caller chose, not a fixed one.
		helper.checkSelfPermission(PERMISSIONS, 7, "need storage", heard::add);
		helper.onRequestPermissionsResult(7, PERMISSIONS, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(List.of(true), heard);
	}

	@Test
	public void rationaleDialogCancelSendsRequest() {
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		check();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("need storage", shadowOf(dialog).getMessage());
		// Cancelling the rationale dialog, not only accepting it, still sends the request with the
		// given code, 80000.
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(80000, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	@Test
	public void refusedResultAsksAgainThroughSettings() {
		check();
		helper.onRequestPermissionsResult(80000, PERMISSIONS, new int[] { PackageManager.PERMISSION_DENIED });
		// A refusal gives the listener no answer and shows a dialog instead.
		assertTrue(heard.isEmpty());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The neutral button opens this app's details page in Settings through a package: URI and
		// finishes the activity.
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + activity.getPackageName(), settings.getDataString());
		assertTrue(activity.isFinishing());
	}
}
