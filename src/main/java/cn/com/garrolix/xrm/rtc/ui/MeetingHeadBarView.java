/*
 * A header bar for a meeting screen that inflates its layout, forwards three button clicks to one
 * registered callback and shows an mm:ss elapsed-time clock. startTime launches a background
 * thread that bumps a shared seconds counter once a second, formats it into timeShow and posts a
 * message to a main-thread Handler, which writes the text to the time view. Calling startTime
 * again or detaching the view interrupts the running thread, and seconds is never reset, so the
 * clock resumes from its last value.
 */
package cn.com.garrolix.xrm.rtc.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.garrolix.xrm.R;

public class MeetingHeadBarView extends RelativeLayout {
	private Button mButtonPlus;
	private Button mButtonCamera;
	private TextView mTextViewShowTime;
	private TextView mTextViewShowMessage;
	private Button mButtonUserList;
	/**
	 * Null until setHeadBarCallback is called; clicks made before then do nothing.
	 */
	private HeadBarCallback mHeadBarCallback;
	private String timeShow = "00:00";
	/**
	 * Shared with the timer thread, which is the only writer.
	 */
	private int seconds = 0;
	private Boolean isShowTime = false;
	private Thread mTimerThread;
	public MeetingHeadBarView(Context context) {
		this(context, null);
	}
	public MeetingHeadBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.view_meeting_head_bar, this);
		initView(this);
	}

	// Shows the elapsed time text posted by the timer thread
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 1 is the only code TimerRunnable sends; any other message leaves the text unchanged.
			if (msg.what == 1) {
				mTextViewShowTime.setText(timeShow);
			}
			super.handleMessage(msg);
		}
	};

	public interface HeadBarCallback {
		void onSwitchCameraClick();

		void onPlusClick();

		void onUserListClick();
	}

	private void initView(View rootView) {
		mButtonPlus = rootView.findViewById(R.id.button_header_plus);
		mButtonCamera = rootView.findViewById(R.id.button_header_camera);
		mButtonUserList = rootView.findViewById(R.id.button_header_userlist);
		mTextViewShowTime = rootView.findViewById(R.id.tv_showtime);
		mTextViewShowMessage = rootView.findViewById(R.id.tv_showmessage);
		mButtonPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mHeadBarCallback != null) {
                    mHeadBarCallback.onPlusClick();
                }
            }
        });
		mButtonCamera.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mHeadBarCallback != null) {
					mHeadBarCallback.onSwitchCameraClick();
				}
			}
		});
		mButtonUserList.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mHeadBarCallback != null) {
					mHeadBarCallback.onUserListClick();
				}
			}
		});
	}
	
	public void setTitle(String title) {
	}
	
	public void setHeadsetImg(boolean isSpeaker) {
	}
	
	public void hideCameraEntrance() {
		if(mButtonCamera != null) {
			mButtonCamera.setVisibility(View.GONE);
		}
	}
	
	public Boolean getIsShowTime() {
		return isShowTime;
	}
	
	public void setHeadBarCallback(HeadBarCallback callback) {
		mHeadBarCallback = callback;
	}
	public void startTime(){
		isShowTime = true;	
		// Stopping the old thread first keeps a single ticker; two live threads would each
		// increment seconds and the clock would advance two seconds per real second.
		if (mTimerThread != null) {
			mTimerThread.interrupt();
		}
		mTimerThread = new Thread(new TimerRunnable());
		mTimerThread.start();
	}

	// The meeting screen is gone, so the clock stops.
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mTimerThread != null) {
			mTimerThread.interrupt();
		}
	}
	
	/**
	 * Runs until interrupted, by the next startTime call or by detaching the view; the seconds
	 * counter goes on from where the previous loop left it.
	 */
	public class TimerRunnable implements Runnable {
		public void run() {
			while (true) {
				try {
					// Incremented before the sleep, so the first display, one second after start,
					// reads 00:01.
					seconds++;
					Thread.sleep(1000);
					Message message=new Message();
					timeShow = timeConversion(seconds);
					message.what = 1;
					// The view is updated through the handler because this background thread must
					// not touch views directly.
					handler.sendMessage(message);
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
					
				}
			}
		}
	}
	public String  timeConversion(int times){
		// Minutes are not capped at 60: 3725 seconds gives mm=62 and ss=5, so the result is
		// "62:05".
		int mm = times/60;
		int ss = times%60;
		String strm = "";
		String strs = "";
		// Values under 10 are zero-padded to two digits, so 65 seconds becomes "01:05".
		if (mm < 10) {
			strm = "0"+mm;
		}else {
			strm = mm+"";
		}
		if (ss < 10) {
			strs = "0"+ss;
		}else {
			strs = ss+"";
		}
		return strm+":"+strs;
	}
}
