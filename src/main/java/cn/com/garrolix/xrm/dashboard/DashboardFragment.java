/*
 * Inflates the fragment_dashboard layout as the view of the main screen's first tab and holds no
 * state or logic of its own.
 */
package cn.com.garrolix.xrm.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cn.com.garrolix.xrm.R;

/**
 * 首页（主界面第一个标签）
 */
public class DashboardFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }
}
