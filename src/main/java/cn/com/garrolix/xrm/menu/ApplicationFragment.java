/*
 * Shows the installed sub-apps as a list and opens the tapped one in X5WebViewActivity, using a
 * local file URL from SystemMenuManager. The adapter outlives the view, but the list reference is
 * cleared when the view is destroyed, so refresh can tell whether there is a view to fill. refresh
 * runs once the view exists and can be called again from outside.
 */
package cn.com.garrolix.xrm.menu;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.X5WebViewActivity;
import cn.com.garrolix.xrm.model.ZipEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用（主界面第三个标签）：子应用列表，点击在 X5WebViewActivity 中打开子应用页面。
 */
public class ApplicationFragment extends Fragment {

    private ListView mListView;
    /**
     * Final and created once, so the menus survive the view being destroyed and recreated.
     */
    private final MenuAdapter mAdapter = new MenuAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_application, container, false);
        mListView = view.findViewById(R.id.application_list);
        mListView.setEmptyView(view.findViewById(R.id.application_empty));
        mListView.setAdapter(mAdapter);
        // The position indexes the adapter's current list and is passed straight to openMenu.
        mListView.setOnItemClickListener((parent, itemView, position, id) -> openMenu(mAdapter.getItem(position)));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulling this is what makes refresh a no-op between onDestroyView and the next
        // onCreateView.
        mListView = null;
    }

    /** 重新读取子应用；页面还未创建时不做任何事（创建时会读取） */
    public void refresh() {
        if (mListView == null || getContext() == null) {
            return;
        }
        // getLocalMenus also re-syncs the menu table from the last update's saved list before
        // reading it.
        mAdapter.setMenus(SystemMenuManager.getInstance(getContext()).getLocalMenus());
    }

    private void openMenu(ZipEntity menu) {
        Intent intent = new Intent(getContext(), X5WebViewActivity.class);
        // The URL is built from the menu's AppKey, page and query in SystemMenuManager.getMenuUrl.
        intent.putExtra("extra.url", SystemMenuManager.getInstance(getContext()).getMenuUrl(menu));
        startActivity(intent);
    }

    private static class MenuAdapter extends BaseAdapter {
        private List<ZipEntity> mMenus = new ArrayList<>();

        void setMenus(List<ZipEntity> menus) {
            // Keeps the given list itself rather than a copy, then redraws the rows.
            mMenus = menus;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mMenus.size();
        }

        @Override
        public ZipEntity getItem(int position) {
            return mMenus.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id, so the position is used.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; only new rows are inflated.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_application, parent, false);
            // A menu without a name shows its AppKey instead.
            ZipEntity menu = getItem(position);
            ((TextView) view.findViewById(R.id.application_name)).setText(TextUtils.isEmpty(menu.name) ? menu.AppKey : menu.name);
            return view;
        }
    }
}
