/*
 * Wraps Android runtime permission requests for an Activity and reports success to a listener that
 * is stored per request code. checkSelfPermission looks at each permission and shows an
 * explanation dialog before requesting, or sends the user to app settings when an earlier denial
 * was recorded. The Activity must forward its onRequestPermissionsResult to this helper. That
 * method saves each result in SharedPreferences and either re-runs checkSelfPermission or, once
 * every permission is granted, calls the listener and removes it. Below API 23 the listener is
 * told true at once.
 */
package game.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;

import com.talberix.soulgauge_th.R;

public class DFPermissionHelper {
	public static final int REQUEST_CODE = 80000;
	/**
	 * Default returned by getPermission when no result was ever stored; it differs from both
	 * GRANTED (0) and DENIED (-1).
	 */
	private static final int DFPERMISSION_NONE = -2;
	public interface RequestListener {
		void onRequestPermissionsResultFinished(boolean bFlag);
	}
	
	private Activity _activity = null;
	private String _description = null;
	/**
	 * Listeners keyed by request code; a listener is removed once it has been told true. Reusing a
	 * request code replaces the earlier listener.
	 */
	private SparseArray<RequestListener> _sparseListeners;
	
	public DFPermissionHelper(Activity activity) {
		_activity = activity;		
		_sparseListeners = new SparseArray<>();
	}
	
	/**
	 * The description is kept in a field, so the most recent call's text is the one later dialogs
	 * show.
	 */
	@SuppressLint("NewApi") 
	public void checkSelfPermission(final String[] permissions, final int requestCode, String description, RequestListener listener) {
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			_description = description;
			_sparseListeners.append(requestCode, listener);

			boolean bFlag = true;
			for(String permission : permissions) {				
				if( _activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED ) {
					 continue;
				} else {
					bFlag = false;				
					
					// 권한 관련 처음 요청되었 경우와 두번째 이상 요청일 경우 분류 (shouldShowRequestPermissionRationale 메소드 사용)
					if( _activity.shouldShowRequestPermissionRationale(permission) == true ) { 

						// Rationale case: the user denied before without choosing never to be
						// asked. Both OK and cancelling the dialog go on to request the full
						// permission array.
						AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
						builder.setTitle(R.string.app_name);
						builder.setMessage(_description);
						builder.setIcon(R.drawable.icon);
						builder.setCancelable(true);

						builder.setOnCancelListener(new AlertDialog.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								_activity.requestPermissions(permissions, requestCode);
							}
						});
						builder.setPositiveButton("OK",	
								new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											_activity.requestPermissions(permissions, requestCode);
										}	
								});
						builder.show();
						
					}
					else {
						// requestPermissions을 이전에 한번도 진행하지 않았거나 or
						// Settings->App->AppName->Permission->Disables Permission 사용
						if( getPermission(permission) == PackageManager.PERMISSION_DENIED ) { 							
							// No rationale, but a stored DENIED result means the system will not
							// prompt again, so only the settings route remains.
							runAppInfo();												
						} else {
							// No stored result means this permission was never requested, so the
							// dialog is shown and then the request is made.
							AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
							builder.setTitle(R.string.app_name);
							builder.setMessage(_description);
							builder.setIcon(R.drawable.icon);
							builder.setCancelable(true);

							builder.setOnCancelListener(new AlertDialog.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									_activity.requestPermissions(permissions, requestCode);
								}
							});
							builder.setPositiveButton("OK",								
									new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {										
												_activity.requestPermissions(permissions, requestCode);									
											}											
									});
							builder.show();

						}
					}
					// Stops at the first missing permission so only one dialog is shown; the
					// request still covers the whole array.
					break;
				}
			}		
			
			// Only when every permission is already granted is the listener called at once and
			// removed.
			if( bFlag == true ) {
				RequestListener slistener = _sparseListeners.get(requestCode);
				if(slistener != null){
					slistener.onRequestPermissionsResultFinished(bFlag);
					_sparseListeners.delete(requestCode);
				}
			}
				
		} else {
			// Before API 23, permissions are granted at install, so true is reported and no
			// listener is stored.
			listener.onRequestPermissionsResultFinished(true);
		}
	}
	
	/**
	 * Non-cancelable, and both buttons finish the Activity: "Setting" first opens this app's
	 * system details page, and OK just closes.
	 */
	void runAppInfo() {
		new AlertDialog.Builder(_activity).setTitle(R.string.app_name)
			.setMessage(_description)
			.setIcon(R.drawable.icon)
			.setCancelable(false)
			.setNeutralButton("Setting",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.parse("package:" + _activity.getPackageName()));
							_activity.startActivity(intent);
							_activity.finish();
						}
					})
			.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							_activity.finish();
						}
					}).create().show();
	}
	
	void setPermission(String permission, int nValue) {
		SharedPreferences.Editor editor = _activity.getSharedPreferences(permission, Activity.MODE_PRIVATE).edit();
		editor.putInt(permission, nValue);
		// commit writes synchronously, so the result is already stored when checkSelfPermission
		// reads it right after.
		editor.commit();
	}
	
	int getPermission(String permission) {
		// Each permission gets its own preferences file named by the permission string, with a
		// single int under the same key.
		SharedPreferences pref = _activity.getSharedPreferences(permission, Activity.MODE_PRIVATE);
		return pref.getInt(permission, DFPERMISSION_NONE);
	}
	
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Ignores unknown request codes and empty results; Android sends empty results when the
		// request dialog was interrupted.
		if( _sparseListeners.indexOfKey(requestCode) >= 0 && grantResults.length > 0 ) {
			boolean bGrantResultFlag = true;
			for(int i =0; i< permissions.length; i++) {
					bGrantResultFlag &= (grantResults[i] == PackageManager.PERMISSION_GRANTED);
					Log.d("aaa",permissions[i]+"  "+bGrantResultFlag);
					// Stores GRANTED (0) or DENIED (-1). A DENIED value later moves
					// checkSelfPermission from the request dialog to runAppInfo when no rationale
					// is offered.
					setPermission(permissions[i], grantResults[i]);
			}

			if( bGrantResultFlag == false ) {
				// Re-checks with the same listener. For example, a denial with "don't ask again"
				// stores -1, the rationale check returns false, and runAppInfo is shown; a plain
				// denial returns rationale true and prompts again.
				checkSelfPermission(permissions, requestCode, _description, _sparseListeners.get(requestCode));
			} else {
				// Success path: an informational dialog is shown, and then the listener is told
				// true. That is the only value it ever gets from this method.
				AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
				builder.setTitle(R.string.app_name);
				builder.setMessage(R.string.STORAGE_MSG_INFO);
				builder.setIcon(R.drawable.icon);
				builder.setCancelable(true);
				builder.setPositiveButton("OK",								
						new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {												
								}
						});
				builder.show();


				RequestListener slistener = _sparseListeners.get(requestCode);
				if(slistener != null){
					slistener.onRequestPermissionsResultFinished(bGrantResultFlag);
					_sparseListeners.delete(requestCode);
				}
			}
		} 
	}
}
