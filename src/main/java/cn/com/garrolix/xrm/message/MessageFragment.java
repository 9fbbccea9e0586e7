/*
 * Lists the push messages saved on the device in the order MessageManager returns them, newest
 * first, with an empty view when there are none. The adapter lives as long as the fragment, while
 * the list view is dropped with the fragment's view. So refresh fills the list only while a view
 * exists; it runs once the view is created and can be called again from outside.
 */
package cn.com.garrolix.xrm.message;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.com.garrolix.xrm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息（主界面第二个标签）：本地保存的推送消息，新的在前。
 */
public class MessageFragment extends Fragment {

    private ListView mListView;
    /**
     * Created once, so its data survives the view being recreated.
     */
    private final MessageAdapter mAdapter = new MessageAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        mListView = view.findViewById(R.id.message_list);
        mListView.setEmptyView(view.findViewById(R.id.message_empty));
        mListView.setAdapter(mAdapter);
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
        // Makes refresh a no-op until the next onCreateView.
        mListView = null;
    }

    /** 重新读取本地消息；页面还未创建时不做任何事（创建时会读取） */
    public void refresh() {
        if (mListView == null || getContext() == null) {
            return;
        }
        mAdapter.setMessages(MessageManager.getInstance(getContext()).getLocalMessages());
    }

    private static class MessageAdapter extends BaseAdapter {
        private List<MessageManager.MessageModel> mMessages = new ArrayList<>();

        void setMessages(List<MessageManager.MessageModel> messages) {
            // The given list is kept as it is, not copied, and then the rows are redrawn.
            mMessages = messages;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mMessages.size();
        }

        @Override
        public MessageManager.MessageModel getItem(int position) {
            return mMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // There are no stable ids, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses recycled rows and inflates only new ones.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
            // The time is shown to the minute on a 24-hour clock; a message received at 2:05 pm
            // shows 14:05 after its date.
            MessageManager.MessageModel message = getItem(position);
            ((TextView) view.findViewById(R.id.message_title)).setText(message.title);
            ((TextView) view.findViewById(R.id.message_content)).setText(message.content);
            ((TextView) view.findViewById(R.id.message_time)).setText(DateFormat.format("yyyy-MM-dd HH:mm", message.receivedTime));
            return view;
        }
    }
}
