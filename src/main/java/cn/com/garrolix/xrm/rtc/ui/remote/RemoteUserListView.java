/*
 * Wraps a title, a back button and a vertical RecyclerView backed by RemoteUserListAdapter into
 * one inflated layout. The owner supplies rows through setRemoteUser and learns of back clicks
 * through RemoteUserListCallback. When the owner changes the same list in place, it calls
 * notifyDataSetChanged to redraw.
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
import cn.com.garrolix.xrm.rtc.model.UserMessageModel;

import java.util.List;

public class RemoteUserListView extends ConstraintLayout {
    private final Context mContext;

    private  TextView mTextViewTitle;
    private Button mButtonBack;
    private RecyclerView mUserListRv;
    private RemoteUserListAdapter mRemoteUserListAdapter;
    private  RemoteUserListCallback mRemoteUserListCallback;
    private  List<UserMessageModel> mMemberEntityList;

    public interface RemoteUserListCallback {
        /**
         * 点击的按钮是 关闭界面
         */
        void onFinishClick();

    }

    public RemoteUserListView(Context context) {
        this(context, null);
    }

    public RemoteUserListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        // Inflates the layout into this view itself, so initView must run after it to find the
        // child views.
        inflate(context,R.layout.view_meeting_remote_user_list,this);
        initView(this);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch that reaches this view, so touches on its empty
        // areas do not pass to views drawn beneath it.
        super.onTouchEvent(event);
        return  true;
    }

    private void initView(View view) {
        mButtonBack = view.findViewById(R.id.button_back);
        mButtonBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is optional; without one the back button does nothing.
                if (null != mRemoteUserListCallback) {
                    mRemoteUserListCallback.onFinishClick();
                }
            }
        });
        mTextViewTitle = view.findViewById(R.id.tv_title);
        mUserListRv =view.findViewById(R.id.rv_user_list);
        mUserListRv.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        mRemoteUserListAdapter = new RemoteUserListAdapter(mContext, new RemoteUserListAdapter.OnItemClickListener() {
        });
        // No list has been set yet during construction, so this starts the adapter empty;
        // setRemoteUser fills it later.
        mRemoteUserListAdapter.setMemberList(mMemberEntityList);
        mUserListRv.setAdapter(mRemoteUserListAdapter);
        mUserListRv.setHasFixedSize(true);
    }

    /**
     * The adapter exists from the constructor onward, so the list always reaches it; null is
     * allowed and shows no rows.
     */
    public void setRemoteUser(List<UserMessageModel>  remoteUserList) {
        mMemberEntityList = remoteUserList;
        if(mRemoteUserListAdapter != null) {
            mRemoteUserListAdapter.setMemberList(remoteUserList);
        }
    }

    public void notifyDataSetChanged() {
        if(mRemoteUserListAdapter != null) {
            mRemoteUserListAdapter.notifyDataSetChanged();
        }
    }

    public void setRemoteUserListCallback( RemoteUserListCallback remoteUserListCallback) {
        mRemoteUserListCallback = remoteUserListCallback;
    }
}
