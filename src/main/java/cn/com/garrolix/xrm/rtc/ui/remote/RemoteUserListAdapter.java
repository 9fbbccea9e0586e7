/*
 * Shows a list of UserMessageModel entries in a RecyclerView, one row per entry with avatar, name,
 * department, a status label and an audio icon. A caller passes a list to setMemberList, which
 * keeps that reference and redraws every row. onCreateViewHolder inflates a row, and the static
 * ViewHolder fills it in bind. The adapter constructor stores the application context in a static
 * field that bind reads for colours and drawables, so an adapter must be constructed before any
 * row is bound.
 */
package cn.com.garrolix.xrm.rtc.ui.remote;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.garrolix.corelib.widget.CircleImageView;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.rtc.model.UserMessageModel;

import com.squareup.picasso.Picasso;

import java.util.List;

public class RemoteUserListAdapter extends RecyclerView.Adapter<RemoteUserListAdapter.ViewHolder> {
    private static final String TAG = "RemoteUserListAdapter";

    /**
     * Static so the static ViewHolder can reach it; each new adapter overwrites it, and only the
     * application context is stored here.
     */
    private static Context context;
    private OnItemClickListener onItemClickListener;
    private List<UserMessageModel> list;

    public interface OnItemClickListener {

    }

    public RemoteUserListAdapter(Context context, OnItemClickListener onItemClickListener) {
        this.context = context.getApplicationContext();
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Keeps the caller's list rather than a copy, so later edits to it show only after another
     * notify call; passing null empties the view because getItemCount treats null as zero.
     */
    public void setMemberList(List<UserMessageModel> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_meeting_remote_user_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The list is non-null here, since with a null list getItemCount returns 0 and no row is
        // bound.
        holder.bind(list.get(position), position == 0, onItemClickListener);
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mTvUserName;
        private TextView mTvUserDepartment;
        private TextView mTvUserStatus;
        private CircleImageView mHeadImg;
        private ImageView mImageAudio;
        private TextView mTvAudio;

        public ViewHolder(View view) {
            super(view);
            initView(view);
        }

        private void initView(View view) {
            mHeadImg = view.findViewById(R.id.img_head);
            mTvUserName = view.findViewById(R.id.tv_username);
            mTvUserDepartment = view.findViewById(R.id.tv_department);
            mTvUserStatus = view.findViewById(R.id.tv_user_status);
            mImageAudio = view.findViewById(R.id.img_audio);

        }

        public void bind(final UserMessageModel model, boolean isFirst, final OnItemClickListener onItemClickListener) {
            // An empty or null URL skips Picasso and sets the default picture at once; otherwise
            // the same default is shown while loading and if loading fails.
            if (!TextUtils.isEmpty(model.getAvatarUrl())) {
                Picasso.get()
                        .load(model.getAvatarUrl())
                        .placeholder(R.drawable.receive_call_default_img)
                        .error(R.drawable.receive_call_default_img)
                        .into(mHeadImg);
            } else {
                mHeadImg.setImageResource(R.drawable.receive_call_default_img);
            }
            mTvUserName.setText(model.getUserName());
            mTvUserDepartment.setText(model.getBusinessunitName());

            // Status 1 and 3 use the selected colour and status 2 the default one; any other value
            // leaves the label text and colour from the row this holder showed before.
            if (model.getUserStatus() == 1) {
                mTvUserStatus.setText("\u53d1\u8d77\u4eba");
                mTvUserStatus.setTextColor(context.getResources().getColor(R.color.status_selected));
            } else if (model.getUserStatus() == 2) {
                mTvUserStatus.setText("\u672a\u52a0\u5165");
                mTvUserStatus.setTextColor(context.getResources().getColor(R.color.status_default));
            } else if (model.getUserStatus() == 3) {
                mTvUserStatus.setText("\u5df2\u52a0\u5165");
                mTvUserStatus.setTextColor(context.getResources().getColor(R.color.status_selected));
            }
            if (model.getChecked()) {
                mImageAudio.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_audio_fill));
            } else {
                mImageAudio.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_audio_unfill));
            }

        }

    }


}
