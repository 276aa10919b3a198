/*
 * The start: plays the phone and the game's engine. It starts the app's launcher activity, answers the storage
 * request as the user allowing it, then, given -Durl=<login page>, calls DFGodLikeLoginActivity.login(url) as the
 * engine does, opens the screen that this starts, and prints what the screen and the engine stand-in show.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.talberix.soulgauge_th.MainActivity;
import com.zentelio.soulgauge.godlike.DFGodLikeLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("dialog : " + shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		System.out.println("system request : " + String.join(", ", request.requestedPermissions) + " (allowed)");
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		System.out.println("dialog : " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		String url = System.getProperty("url");
		if (url == null || url.isEmpty()) {
			return;
		}
		DFGodLikeLoginActivity.login(url);
		// Robolectric only records the started intent and does not launch it, unlike a device,
		// where startActivity would open the screen. That is why the screen is built from the
		// intent here.
		Intent intent = shadowOf(main).getNextStartedActivity();
		DFGodLikeLoginActivity login = Robolectric.buildActivity(DFGodLikeLoginActivity.class, intent).setup().get();
		System.out.println("screen : " + intent.getComponent().getShortClassName() + ", page " + shadowOf(login.mWebView).getLastLoadedUrl()
				+ ", bar " + (login.findViewById(com.zentelio.soulgauge.godlike.R.id.webUi).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		System.out.println("toast : " + ShadowToast.getTextOfLatestToast());
		System.out.println("engine received : " + ShadowEngine.received);
	}
}
