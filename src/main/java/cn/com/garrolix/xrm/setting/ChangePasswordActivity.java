/*
 * Collects a user name, the old password and the new password twice, and checks them on the UI
 * thread in onClick. The change then runs as a jdeferred background task while a waiting dialog is
 * shown. On success the dialog closes, a toast is shown and the screen finishes. On failure the
 * dialog closes and the error goes to processException. When a current user name exists, the name
 * field is prefilled and hidden.
 */
package cn.com.garrolix.xrm.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.corelib.widget.WaitingDialog;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.user.SystemUserModel;

import java.util.concurrent.Callable;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.android.AndroidDeferredManager;

public class ChangePasswordActivity extends BaseActivity implements
		View.OnClickListener {

	private EditText edtUsername;
	private EditText edtOldPassword;
	private EditText edtNewPassword;
	private EditText edtFirmPassword;

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_changepassword;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView();
			
		} catch (Exception e) {
			processException(e);
		}
	}

	@Override
	protected void initViews() {
		edtUsername = findViewById(R.id.edtUsername);
		edtOldPassword = findViewById(R.id.edtOldPassword);
		edtNewPassword = findViewById(R.id.edtNewPassword);
		edtFirmPassword = findViewById(R.id.edtFirmPassword);
		findViewById(R.id.btn_changePassword).setOnClickListener(this);
		// When the current user has a name, the field is filled from it and its rows are hidden.
		// onClick still reads that name from the hidden EditText, so the empty-account check
		// passes.
		if (!StringUtils.isNullOrEmpty(CurrentUser.getInstance().getName())) {
			edtUsername.setText(CurrentUser.getInstance().getName());
			findViewById(R.id.layout_username).setVisibility(View.GONE);
			findViewById(R.id.include_username).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		// The checks run in this order and stop at the first failure: empty account, empty old
		// password, empty new password, mismatched confirmation, then a new password equal to the
		// old one. An empty confirmation is caught as a mismatch, because the new password is
		// already known to be non-empty.
		final String userName = edtUsername.getText().toString();
		if (StringUtils.isNullOrEmpty(userName)) {
			ToastUtils.shortToast(this, "账号不能为空!");
			return;
		}
		final String oldPassword = edtOldPassword.getText().toString();
		if (StringUtils.isNullOrEmpty(oldPassword)) {
			ToastUtils.shortToast(this, "原密码不能为空!");
			return;
		}
		final String newPassword = edtNewPassword.getText().toString();
		if (StringUtils.isNullOrEmpty(newPassword)) {
			ToastUtils.shortToast(this, "新密码不能为空!");
			return;
		}

		String firmPassword = edtFirmPassword.getText().toString();
		if (!newPassword.equals(firmPassword)) {
			ToastUtils.shortToast(this, "密码输入不一致!");
			return;
		}
		
		if(oldPassword.equals(newPassword)) {
			ToastUtils.shortToast(this, "新密码不能与旧密码相同!");
			return;
		}
		
		try {

			final WaitingDialog dialog = new WaitingDialog(this, "提示", "正在处理...");
			dialog.show();

			// The callable runs off the UI thread. If the blocking changePasswordSync throws,
			// SystemUserModel.resetPassword is skipped and the exception goes to the fail callback
			// rather than the catch below.
			new AndroidDeferredManager().when(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					ChangePasswordModel model = new ChangePasswordModel();
					model.setUserName(userName);
					model.setOldPwd(oldPassword);
					model.setNewPwd(newPassword);
					SettingManager manager = SettingManager.getInstance(ChangePasswordActivity.this);
					manager.changePasswordSync(model);
					SystemUserModel.resetPassword();
					return null;
				}
			}).done(new DoneCallback<Void>() {
				@Override
				public void onDone(Void result) {
					dialog.dismiss();
					ToastUtils.shortToast(ChangePasswordActivity.this, "密码修改成功!");
					finish();
				}
			}).fail(new FailCallback<Throwable>() {
				@Override
				public void onFail(Throwable e) {
					dialog.dismiss();
					processException(e);
				}
			});
		} catch (Exception e) {
			processException(e);
		}
	}
}
