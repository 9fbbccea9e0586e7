/*
 * Shows SelectUserModel entries as rows with avatar, name, optional department, a status label and
 * a checkbox for picking users. setUserList keeps the caller's list and redraws. bind maps each
 * user's status to the label and checkbox visibility and wires up the checkbox. A checkbox click
 * does not change the model: it reports the row position through OnItemClickListener, so the
 * checked flag changes only if whoever receives it updates the model and refreshes. The
 * constructor stores the application context in a static field that bind and the click handler
 * read.
 */
package cn.com.garrolix.xrm.rtc.ui.remote;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.corelib.widget.CircleImageView;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.rtc.model.SelectUserModel;

import com.mabeijianxi.smallvideorecord2.StringUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SelectUserListAdapter extends RecyclerView.Adapter<SelectUserListAdapter.ViewHolder> {

    /**
     * Static so the static ViewHolder can read it; set by each adapter's constructor.
     */
    private static Context context;
    private OnItemClickListener onItemClickListener;
    private List<SelectUserModel> list;


    public interface OnItemClickListener {
        void onCheckboxClick(int position);
    }

    public SelectUserListAdapter(Context context, OnItemClickListener onItemClickListener) {
        this.context = context.getApplicationContext();
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_meeting_select_user_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.bind(list.get(position), position == 0, onItemClickListener);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so no bind runs before setUserList gets a list.
        return list == null ? 0 : list.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mTvUserName;
        private TextView mTvUserDepartment;
        private TextView mTvUserStatus;
        private CircleImageView mHeadImg;
        private CheckBox mCheckBox;

        public ViewHolder(View view) {
            super(view);
            initView(view);
        }

        private void initView(View view) {
            mHeadImg = view.findViewById(R.id.item_select_user_list_img_head);
            mTvUserName = view.findViewById(R.id.item_select_user_list_username);
            mTvUserDepartment = view.findViewById(R.id.item_select_user_list_businissunitname);
            mTvUserStatus = view.findViewById(R.id.item_select_user_list_status);
            mCheckBox = view.findViewById(R.id.item_select_user_list_checkbox);

        }

        public void bind(final SelectUserModel model, boolean isFirst, final OnItemClickListener onItemClickListener) {
            if (!TextUtils.isEmpty(model.getAvatarUrl())) {
                Picasso.get()
                        .load(model.getAvatarUrl())
                        .placeholder(R.drawable.receive_call_default_img)
                        .error(R.drawable.receive_call_default_img)
                        .into(mHeadImg);
            } else {
                // The fallback for an empty URL is a different drawable from the Picasso
                // placeholder and error picture.
                mHeadImg.setImageResource(R.drawable.icon_default_image);
            }
            mTvUserName.setText(model.getUserName());
            // An empty department hides the field instead of leaving blank space; VISIBLE is set
            // again in the other branch because holders are reused.
            if (StringUtils.isEmpty(model.getBusinessunitName())) {
                mTvUserDepartment.setVisibility(View.GONE);
            } else {
                mTvUserDepartment.setVisibility(View.VISIBLE);
                mTvUserDepartment.setText(model.getBusinessunitName());
            }

            // Reset here because status 2 and unknown statuses hide the label, and a reused holder
            // may arrive with it hidden.
            mTvUserStatus.setVisibility(View.VISIBLE);

            // Status 1 and 3 show the label and hide the checkbox, so those users cannot be
            // picked; status 2 and any other value hide the label and show the checkbox. For
            // example, status 3 gives a red label with the checkbox gone.
            if (model.getUserStatus() == 1) {
                mTvUserStatus.setText("\u5360\u7ebf\u4e2d");
                mTvUserStatus.setTextColor(context.getResources().getColor(R.color.status_label_text_color_red));
                mTvUserStatus.setBackgroundResource(R.drawable.bg_red_label);
                mCheckBox.setVisibility(View.GONE);
            } else if (model.getUserStatus() == 2) {
                mTvUserStatus.setVisibility(View.GONE);
                mTvUserStatus.setText("\u672a\u52a0\u5165");
                mTvUserStatus.setTextColor(context.getResources().getColor(R.color.status_label_text_color_red));
                mTvUserStatus.setBackgroundResource(R.drawable.bg_red_label);
                mCheckBox.setVisibility(View.VISIBLE);
            } else if (model.getUserStatus() == 3) {
                mTvUserStatus.setText("\u5360\u7ebf\u4e2d");
                mTvUserStatus.setTextColor(context.getResources().getColor(R.color.status_label_text_color_red));
                mTvUserStatus.setBackgroundResource(R.drawable.bg_red_label);
                mCheckBox.setVisibility(View.GONE);
            } else {
                mCheckBox.setVisibility(View.VISIBLE);
                mTvUserStatus.setVisibility(View.GONE);
            }
            // Set in both cases so a reused holder does not keep the previous row's tick.
            if (model.getChecked()) {
                mCheckBox.setChecked(true);
            } else {
                mCheckBox.setChecked(false);
            }

            // Replaced on every bind so the handler sees the model of the row currently shown.
            mCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // By the time onClick runs, the CheckBox has already toggled itself, so for
                    // status 1 or 3 it is put back to the model's value and a toast is shown.
                    if (3 == model.getUserStatus() || 1 == model.getUserStatus()) {
                        mCheckBox.setChecked(model.getChecked());
                        ToastUtils.shortToast(context,context.getString(R.string.string_meeting_select_member_prompt_invited));
                    } else {
                        // getLayoutPosition gives the row's current place in the layout; the
                        // listener passed to the constructor is called without a null check.
                        onItemClickListener.onCheckboxClick(getLayoutPosition());
                    }
                }
            });
        }
    }

    public void setUserList(List<SelectUserModel> list) {
        this.list = list;
        notifyDataSetChanged();
    }
}
