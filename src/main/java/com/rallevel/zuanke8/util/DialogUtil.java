/*
 * Shows RemindDialogs for three cases: too few points, a login needed before viewing, and a login
 * that must be redone. The login buttons start LoginActivity for a result with
 * ApiConfig.loginRequestCode, so the calling activity's onActivityResult receives the outcome.
 */
package com.rallevel.zuanke8.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.rallevel.zuanke8.LoginActivity;
import com.rallevel.zuanke8.entity.UserInfo;
import com.rallevel.zuanke8.view.RemindDialog;

public class DialogUtil {

	/**
	 * A single button only dismisses the dialog; nothing else changes.
	 */
	public static void showInsufficientPointsDialog(Context cx) {
		new RemindDialog.Builder(cx)
				.setMessage("您的积分权限不足，如需要充值请联系QQ:12345678")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).createDefault().show();
	}

	/**
	 * @return true 需要登录
	 */
	public static boolean promptLoginIfNeeded(final Activity activity) {
		// A UserID of zero or less counts as logged out; the dialog is shown and true returned so
		// the caller can stop, while false means no dialog.
		if (UserInfo.getInstance().UserID <= 0) {
			new RemindDialog.Builder(activity)
					.setTitle("登录")
					.setMessage("你还未登录,请登录后查看")
					.setPositiveButton("登录",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									activity.startActivityForResult(new Intent(activity,
											LoginActivity.class),
											ApiConfig.loginRequestCode);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).createDefault().show();
			;
			return true;
		}
		return false;
	}
	
	
	/**
	 * 登录异常时提示重新登录，取消则关闭当前界面
	 */
	public static void showReloginDialog(final Activity activity) {
		RemindDialog dialog = new RemindDialog.Builder(activity)
				.setTitle("提醒")
				.setMessage("检测到你的登录异常,需要重新登录")
				.setPositiveButton("登录",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								activity.startActivityForResult(new Intent(activity,
										LoginActivity.class),
										ApiConfig.loginRequestCode);
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								activity.finish();
							}
						}).createDefault();

		
		// Back and outside taps cannot dismiss it, so the user must pick: log in, or cancel, which
		// finishes the activity.
		dialog.setCancelable(false);
		dialog.show();
	}
}
