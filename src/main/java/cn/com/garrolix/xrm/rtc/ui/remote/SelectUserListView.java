/*
 * Combines a back button, a confirm text and a vertical RecyclerView backed by
 * SelectUserListAdapter into one inflated layout. All three user actions go out through the
 * optional SelectUserListCallback: back, confirm, and a checkbox click with its row position,
 * which the adapter relays here. The owner supplies rows through setUserList and calls
 * notifyDataSetChanged after changing the same list in place, such as flipping a checked flag.
 */
package cn.com.garrolix.xrm.rtc.ui.remote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.rtc.model.SelectUserModel;

import java.util.List;

public class SelectUserListView extends ConstraintLayout {
    private final Context mContext;

    private TextView mTextViewConfirm;
    private Button mButtonBack;
    private RecyclerView mUserListRv;
    private SelectUserListAdapter mSelectUserListAdapter;
    private SelectUserListCallback mSelectUserListCallback;
    private List<SelectUserModel> mSelectUserModelList;

    public interface SelectUserListCallback {
        /**
         * 点击的按钮是 关闭界面
         */
        void onFinishClick();

        void onConfirmClick();

        void onCheckboxClick(int position);


    }

    public SelectUserListView(Context context) {
        this(context, null);
    }

    public SelectUserListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        inflate(context, R.layout.view_meeting_select_user_list, this);
        initView(this);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch that reaches this view, so taps on its empty areas
        // do not reach views beneath it.
        super.onTouchEvent(event);
        return true;
    }

    private void initView(View view) {
        mButtonBack = view.findViewById(R.id.select_user_list_button_back);
        mButtonBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mSelectUserListCallback) {
                    mSelectUserListCallback.onFinishClick();
                }
            }
        });
        mTextViewConfirm = view.findViewById(R.id.select_user_list_confirm);
        mTextViewConfirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mSelectUserListCallback) {
                    mSelectUserListCallback.onConfirmClick();
                }
            }
        });
        mUserListRv = view.findViewById(R.id.select_user_list_recycler_view);
        mUserListRv.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        // Forwards the position unchanged; with no callback set, checkbox clicks are dropped.
        mSelectUserListAdapter = new SelectUserListAdapter(mContext, new SelectUserListAdapter.OnItemClickListener() {
            @Override
            public void onCheckboxClick(int position) {
                if (null != mSelectUserListCallback) {
                    mSelectUserListCallback.onCheckboxClick(position);
                }
            }
        });
        // The list field is still null during construction, so the adapter starts with no rows.
        mSelectUserListAdapter.setUserList(mSelectUserModelList);
        mUserListRv.setAdapter(mSelectUserListAdapter);
        mUserListRv.setHasFixedSize(true);
    }

    public void setUserList(List<SelectUserModel> userlist) {
        mSelectUserModelList = userlist;
        // A null list is stored in the field but not passed on, so the adapter keeps showing
        // whatever list it had before.
        if (userlist != null) {
            mSelectUserListAdapter.setUserList(userlist);
        }
    }


    /**
     * Needed because the adapter holds the same list object; changes made to it in place appear
     * only after this call.
     */
    public void notifyDataSetChanged() {
        if (mSelectUserListAdapter != null) {
            mSelectUserListAdapter.notifyDataSetChanged();
        }
    }

    public void setUserListCallback(SelectUserListCallback selectUserListCallback) {
        mSelectUserListCallback = selectUserListCallback;
    }
}
