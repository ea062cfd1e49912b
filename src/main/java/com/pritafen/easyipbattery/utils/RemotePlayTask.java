/*
 * Sends a playback enable or disable command for a line and reports progress through hooks run on
 * the main thread. Each start method stores the line, queues a PRE_START message, then hands a
 * PlaybackCommand carrying the handler to C2CCommander; if sending fails it queues
 * POST_RESULT_FAIL. CallbackHandler turns those messages, and HANDLER_SUCCESS or HANDLER_FAIL
 * messages, into hook calls, reading the line id from arg1 and the enabled flag from arg2.
 */
package com.pritafen.easyipbattery.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pritafen.common.c2c.C2CCommander;
import com.pritafen.common.c2c.C2CProcess;
import com.pritafen.common.c2c.PlaybackCommand;

public class RemotePlayTask
	extends PlaybackCommand
{
	private static final String TAG = RemotePlayTask.class.getSimpleName();
	
	private C2CProcess mC2CProcess;
	private int mLineId;
	private int mPayloadType;
	private int mSampleRate;
	private int mChannelCount;
	private CallbackHandler mHandler;
	
	/**
	 * Empty hooks for subclasses to override; only CallbackHandler calls them, never the start
	 * methods directly.
	 */
	protected void onPreStart(int lineId, boolean enabled)
	{
	}
	
	protected void onPostResultSuccess(int lineId, boolean enabled)
	{
	}
	
	protected void onPostResultFail(int lineId, boolean enabled, int reason)
	{
	}

	public RemotePlayTask()
		throws RuntimeException
	{
		// The handler below binds to the creating thread's Looper, so this check makes every hook
		// run on the main thread.
		if(Looper.myLooper() != Looper.getMainLooper())
		{
			throw new RuntimeException("must be run on main thread");
		}
		
		mC2CProcess = C2CProcess.getInstance();
		mHandler = new CallbackHandler(this);
	}
	
	public void startEnableTask(int lineId, int payloadType, int sampleRate, int channelCount)
	{
		mLineId = lineId;
		mPayloadType = payloadType;
		mSampleRate = sampleRate;
		mChannelCount = channelCount;
		
		Message msg = mHandler.obtainMessage();
		msg.what = CallbackHandler.PRE_START;
		msg.arg1 = mLineId;
		// 1 marks an enable request; startDisableTask sends 0.
		msg.arg2 = 1;
		// Queued rather than called, so onPreStart runs after this method returns, yet still
		// before any fail message queued below.
		mHandler.sendMessage(msg);
		
		PlaybackCommand command = new PlaybackCommand(mLineId, true, mHandler);
		boolean sendOk = C2CCommander.getInstance().send(command);
		if (!sendOk)
		{
			msg = mHandler.obtainMessage();
			msg.what = CallbackHandler.POST_RESULT_FAIL;
			msg.arg1 = mLineId;
			msg.arg2 = 1;
			mHandler.sendMessage(msg);
		}
	}
	
	public void startDisableTask(int lineId)
	{
		mLineId = lineId;
		
		Message msg = mHandler.obtainMessage();
		msg.what = CallbackHandler.PRE_START;
		msg.arg1 = mLineId;
		msg.arg2 = 0;
		mHandler.sendMessage(msg);
		
		PlaybackCommand command = new PlaybackCommand(mLineId, false, mHandler);
		boolean sendOk = C2CCommander.getInstance().send(command);
		if (!sendOk)
		{
			msg = mHandler.obtainMessage();
			msg.what = CallbackHandler.POST_RESULT_FAIL;
			msg.arg1 = mLineId;
			msg.arg2 = 0;
			mHandler.sendMessage(msg);
		}
	}
	
	private static class CallbackHandler
		extends Handler
	{
		static final int PRE_START = 1;
		static final int POST_RESULT_FAIL = 2;
		
		/**
		 * Holds a strong reference to the task for as long as the handler is reachable.
		 */
		RemotePlayTask mTask;
		
		public CallbackHandler(RemotePlayTask task)
		{
			mTask = task;
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			int what = msg.what;
			
			if(PRE_START == what)
			{
				int lineId = msg.arg1;
				boolean enabled = (msg.arg2 != 0);
				mTask.onPreStart(lineId, enabled);
			}
			else if(HANDLER_SUCCESS == what)
			{
				int lineId = msg.arg1;
				boolean enabled = (msg.arg2 != 0);
				mTask.onPostResultSuccess(lineId, enabled);
			}
			else if(HANDLER_FAIL == what || POST_RESULT_FAIL == what)
			{
				int lineId = msg.arg1;
				boolean enabled = (msg.arg2 != 0);
				// A command that could not be sent (POST_RESULT_FAIL) carries no reason.
				int reason = (msg.obj != null) ? (Integer)msg.obj : REASON_CM_ERROR;
				mTask.onPostResultFail(lineId, enabled, reason);
			}
		}
	}
}
