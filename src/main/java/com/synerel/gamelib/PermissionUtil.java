/*
 * One lazily made instance keeps the callback of the latest chekPermissions call. That call either
 * answers at once or asks Android for only the missing permissions, and onRequestPermissionsResult
 * later calls pass only if every answer was a grant.
 */
package com.synerel.gamelib;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks runtime permissions and requests the missing ones. The answer comes back through
 * onRequestPermissionsResult, which the activity forwards here.
 */
public class PermissionUtil {

	private static final int REQUEST_CODE = 100;
	private static PermissionUtil instance = null;
	private IPermissionsResult permissionsResult;

	public static PermissionUtil getInstance() {
		if (instance == null) {
			instance = new PermissionUtil();
		}
		return instance;
	}

	public void chekPermissions(Activity context, String[] permissions, IPermissionsResult result) {
		// Saved before any early return, so a later result reaches this caller and replaces any
		// earlier callback.
		permissionsResult = result;
		// 6.0以下系统安装时已授权.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			result.passPermissons();
			return;
		}
		List<String> missing = new ArrayList<String>();
		for (String permission : permissions) {
			if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (missing.isEmpty()) {
			result.passPermissons();
		} else {
			context.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
		}
	}

	/**
	 * Judged by grantResults alone; requestCode is not compared with REQUEST_CODE.
	 */
	public void onRequestPermissionsResult(Activity context, int requestCode, String[] permissions, int[] grantResults) {
		// 请求被打断时结果为空, 视为取消: 不通过也不再请求.
		if (grantResults.length == 0) {
			return;
		}
		boolean granted = true;
		for (int grantResult : grantResults) {
			// One denial, e.g. [GRANTED, DENIED], turns the whole result into forbitPermissons.
			granted &= grantResult == PackageManager.PERMISSION_GRANTED;
		}
		if (granted) {
			permissionsResult.passPermissons();
		} else {
			permissionsResult.forbitPermissons();
		}
	}

	public interface IPermissionsResult {
		void passPermissons();

		void forbitPermissons();
	}
}
