/*
 * Registers the activity with DFGodLikeLoginActivity and initialises it. It then asks
 * DFPermissionHelper for storage write access, explaining why with the STORAGE_MSG_DESC text. The
 * answer is only logged.
 */
package com.talberix.soulgauge_th;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.zentelio.soulgauge.godlike.DFGodLikeLoginActivity;

import game.util.DFPermissionHelper;

public class MainActivity extends Activity {
	private static final String TAG = MainActivity.class.getSimpleName();
	private DFPermissionHelper _permissionHelper = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DFGodLikeLoginActivity.onCreate(this);
		DFGodLikeLoginActivity.init();

		_permissionHelper = new DFPermissionHelper(this);
		_permissionHelper.checkSelfPermission(new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
				DFPermissionHelper.REQUEST_CODE, getString(R.string.STORAGE_MSG_DESC), new DFPermissionHelper.RequestListener() {
					@Override
					public void onRequestPermissionsResultFinished(boolean bFlag) {
						Log.d(TAG, "Storage permission : " + bFlag);
					}
				});
	}

	/**
	 * The system delivers its answer here. Passing it on lets the helper made in onCreate finish
	 * the exchange and call the listener.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		_permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
