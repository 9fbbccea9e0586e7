/*
 * Shows the settings tab and wires its entries. Change password and about open their screens
 * directly. The developer entry opens through a result launcher that hides the entry when
 * developer mode comes back switched off. Logout marks the last login user as logged off in
 * SystemUserModel and then restarts the app at the password login screen in a fresh task.
 */
package cn.com.garrolix.xrm.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.login.LoginPWActivity;
import cn.com.garrolix.xrm.user.SystemUserModel;

/**
 * 设置（主界面第四个标签）：修改密码、关于、开发者选项、退出登录。
 */
public class SettingFragment extends Fragment {

    /**
     * Held only between onCreateView and onDestroyView, so the result callback must check it for
     * null.
     */
    private View mDevelopLayout;

    /** 开发者选项返回 EXTRA_DEVELOP_STATUS = 0 表示关闭开发者模式：入口隐藏 */
    private final ActivityResultLauncher<Intent> mDevelopLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                Intent data = result.getData();
                // A missing result extra counts as 1, so the entry stays visible unless the
                // developer screen explicitly returns 0; the null check covers a result that
                // arrives while no view exists.
                if (result.getResultCode() == Activity.RESULT_OK && data != null
                        && data.getIntExtra(DeveloperActivity.EXTRA_DEVELOP_STATUS, 1) == 0 && mDevelopLayout != null) {
                    mDevelopLayout.setVisibility(View.GONE);
                }
            });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        view.findViewById(R.id.layout_change_password).setOnClickListener(
                v -> startActivity(new Intent(getContext(), ChangePasswordActivity.class)));
        view.findViewById(R.id.layout_about).setOnClickListener(
                v -> startActivity(new Intent(getContext(), AboutusActivity.class)));
        mDevelopLayout = view.findViewById(R.id.layout_develop);
        mDevelopLayout.setOnClickListener(v -> mDevelopLauncher.launch(new Intent(getContext(), DeveloperActivity.class)));
        view.findViewById(R.id.btn_logout).setOnClickListener(v -> logout());
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the destroyed view so a late developer result neither touches it nor keeps it
        // alive.
        mDevelopLayout = null;
    }

    /**
     * 退出登录：最后登录的用户标记为已注销（下次启动不再自动登录），回到登录界面。
     */
    private void logout() {
        // Written before the login screen starts, so that screen and the next app start already
        // see the logged-off flag.
        SystemUserModel.logOffLastUser();
        Intent intent = new Intent(getContext(), LoginPWActivity.class);
        // CLEAR_TASK with NEW_TASK empties the back stack, so pressing back on the login screen
        // cannot return to the main screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        requireActivity().finish();
    }
}
