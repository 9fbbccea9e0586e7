/*
 * Shows an about screen whose one dynamic item is a version label that initViews builds from the
 * app version name and the HTML version code.
 */
package cn.com.garrolix.xrm.setting;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.R;

public class AboutusActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView();
			
		} catch (Exception e) {
			processException(e);
		}

	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.activity_aboutus;
	}
	
	@Override
	protected void initViews() {
		TextView versionText = this.findViewById(R.id.txt_version_code);
		// The label is written as name(code). For example, version name 2.1 with HTML code 1.0.3
		// gives "2.1(1.0.3)".
		versionText.setText(AppUtils.getVersionName(this) + "(" + AppUtils.getHtmlVersionCode(this) + ")");
	}

}
