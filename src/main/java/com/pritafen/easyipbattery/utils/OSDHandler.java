/*
 * Formats stream statistics for an on-screen display and writes them into TextViews on the thread
 * whose Looper this handler was created on. Callers pass a code and the target view through the
 * post methods; handleMessage maps the numeric code to a label and shows unknown values raw. Frame
 * and byte counts are accumulated through drawnScreen and receivedVideoFrame. The FPS and BITRATE
 * messages re-post themselves every second, printing and then zeroing those counters until the
 * matching stop method removes the pending messages.
 */
package com.pritafen.easyipbattery.utils;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.pritafen.common.c2c.C2CPeerConnector;

public class OSDHandler
	extends Handler
{
	public static final int NETWORK = 1;
	public static final int VCODEC = 2;
	public static final int ACODEC = 3;
	public static final int SR = 4;
	public static final int RESOLUTION = 5;
	public static final int FPS = 6;
	public static final int BITRATE = 7;
	public static final int SET_VISIBLE = 11;
	/**
	 * Like SET_VISIBLE, but msg.obj holds a TextView array.
	 */
	public static final int SET_VISIBIES = 12;
	
	/**
	 * Frames counted since the last FPS update; reset to zero each time one is shown.
	 */
	private int mDrawnScreen;
	/**
	 * Video bytes counted since the last BITRATE update; reset the same way.
	 */
	private int mReceivedVideoBytes;
	
	@Override
	public void handleMessage(Message msg)
	{
		int type = msg.what;
		if(NETWORK == type)
		{
			int mode = msg.arg1;
			String network = null;
			if(C2CPeerConnector.TRANS_MODE_P2P == mode)
			{
				network = "P2P";
			}
			else if(C2CPeerConnector.TRANS_MODE_RELAY == mode)
			{
				network = "RELAY";
			}
			else if(3 == mode)
			{
				network = "URLY";
			}
			else if(C2CPeerConnector.TRANS_MODE_LAN == mode)
			{
				network = "LAN";
			}
			else if(C2CPeerConnector.TRANS_MODE_NONE == mode)
			{
				network = "NONE";
			}
			else
			{
				// Unrecognised modes are shown as the raw number, e.g. 9 becomes (9).
				network = "("+mode+")";
			}
			TextView textview = (TextView)msg.obj;
			textview.setText(network);			
		}
		else if(VCODEC == type)
		{
			int pt = msg.arg1;
			String codec = null;
			if(35 == pt)
			{
				codec = "AVC";
			}
			else if(30 == pt)
			{
				codec = "MPEG4";
			}
			else
			{
				codec = "("+pt+")";
			}
			TextView textview = (TextView)msg.obj;
			textview.setText(codec);
		}
		else if(ACODEC == type)
		{
			int pt = msg.arg1;
			String codec = null;
			if(4 == pt)
			{
				// Payload types 4, 6 and 7 all show as PCM.
				codec = "PCM";
			}
			else if(6 == pt)
			{
				codec = "PCM";
			}
			else if(7 == pt)
			{
				codec = "PCM";
			}
			else if(96 == pt)
			{
				codec = "AAC";
			}
			else
			{
				codec = "("+pt+")";
			}
			TextView textview = (TextView)msg.obj;
			textview.setText(codec);
		}
		else if(SR == type)
		{
			int sr = msg.arg1;
			String sample_rate = null;
			// Rates are shown as whole-kHz labels, e.g. 22050 as 22KHz; any other rate appears raw
			// in parentheses.
			if(sr == 8000)
			{
				sample_rate = "8KHz";
			}
			else if(sr == 11025)
			{
				sample_rate = "11KHz";
			}
			else if(sr == 16000)
			{
				sample_rate = "16KHz";
			}
			else if(sr == 22050)
			{
				sample_rate = "22KHz";
			}
			else if(sr == 44100)
			{
				sample_rate = "44KHz";
			}
			else
			{
				sample_rate = "("+sr+")";
			}
			TextView textview = (TextView)msg.obj;
			textview.setText(sample_rate);
		}
		else if(RESOLUTION == type)
		{
			int width = msg.arg1;
			int height = msg.arg2;
			String resolution = null;
			if(1920 == width&&1080 == height)
			{
				resolution = "FHD";
			}
			else if(1280 == width&&720 == height)
			{
				resolution = "HD";
			}
			else if(640 == width&&480 == height)
			{
				resolution = "VGA";
			}
			else if(320 == width&&240 == height)
			{
				resolution = "QVGA";
			}
			else
			{
				// Sizes other than the four named ones show only the height, e.g. 1024x576 gives
				// 576P.
				resolution = height+"P";
			}
			TextView textview = (TextView)msg.obj;
			textview.setText(resolution);
		}
		else if(FPS == type)
		{
			TextView textview = (TextView)msg.obj;
			textview.setText(String.valueOf(mDrawnScreen)+" FPS");
			// Because the update repeats every 1000 ms, the frames drawn since the last update
			// read as frames per second.
			mDrawnScreen = 0;
			
			//repeat FPS period
			Message newMsg = obtainMessage();
			newMsg.what = FPS;
			newMsg.obj = msg.obj;
			sendMessageDelayed(newMsg, 1000);
		}
		else if(BITRATE == type)
		{
			// Bytes received over about one second, times 8 bits, over 1000 gives kbps, e.g.
			// 250000 bytes gives 2000 kbps; the int product overflows once more than 268435455
			// bytes accumulate between updates.
			int kbps = mReceivedVideoBytes * 8 / 1000;
			TextView textview = (TextView)msg.obj;
			textview.setText(String.valueOf(kbps)+" kbps");
			mReceivedVideoBytes = 0;
			
			//repeat BIT RATE period
			Message newMsg = obtainMessage();
			newMsg.what = BITRATE;
			newMsg.obj = msg.obj;
			sendMessageDelayed(newMsg, 1000);
		}
		else if(SET_VISIBLE == type)
		{
			int visibility = msg.arg1;
			
			TextView textview = (TextView)msg.obj;
			textview.setVisibility(visibility);
		}
		else if(SET_VISIBIES == type)
		{
			int visibility = msg.arg1;
			
			TextView[] textviews = (TextView[])msg.obj;
			for(TextView view : textviews)
			{
				view.setVisibility(visibility);
			}
		}
	}

	/**
	 * Returns the result of sendMessage, false if the message could not be queued.
	 */
	public boolean postNetwork(TextView textview, int transmissionMode)
	{
		Message msg = obtainMessage();
		msg.what = NETWORK;
		msg.arg1 = transmissionMode;
		msg.obj = textview;
		return sendMessage(msg);
	}
	
	public boolean postVcodec(TextView textview, int payloadType)
	{
		Message msg = obtainMessage();
		msg.what = VCODEC;
		msg.arg1 = payloadType;
		msg.obj = textview;
		return sendMessage(msg);
	}

	public boolean postACodec(TextView textview, int payloadType)
	{
		Message msg = obtainMessage();
		msg.what = ACODEC;
		msg.arg1 = payloadType;
		msg.obj = textview;
		return sendMessage(msg);
	}
	
	public boolean postSampleRate(TextView textview, int sampleRate)
	{
		Message msg = obtainMessage();
		msg.what = SR;
		msg.arg1 = sampleRate;
		msg.obj = textview;
		return sendMessage(msg);
	}
	
	public boolean postResolution(TextView textview, int width, int height)
	{
		Message msg = obtainMessage();
		msg.what = RESOLUTION;
		msg.arg1 = width;
		msg.arg2 = height;
		msg.obj = textview;
		return sendMessage(msg);
	}
	
	/**
	 * Call once per rendered frame; the count is read and cleared by the next FPS update.
	 */
	public void drawnScreen()
	{
		++mDrawnScreen;
	}
	
	/**
	 * Shows the first value at once, then again each second through the message's own re-posting.
	 */
	public boolean startPostFpsInPeriod(TextView textview)
	{
		Message msg = obtainMessage();
		msg.what = FPS;
		msg.obj = textview;
		return sendMessage(msg);
	}
	
	/**
	 * Removes every queued FPS message, which ends the repeating chain; the last value shown stays
	 * on screen.
	 */
	public void stopPostFpsInPeriod()
	{
		removeMessages(FPS);
	}
	
	/**
	 * Adds one frame's size in bytes to the total that the next BITRATE update converts and
	 * clears.
	 */
	public void receivedVideoFrame(int length)
	{
		mReceivedVideoBytes += length;
	}
	
	public boolean startPostBitRateInPeriod(TextView textview)
	{
		Message msg = obtainMessage();
		msg.what = BITRATE;
		msg.obj = textview;
		return sendMessage(msg);
	}

	public void stopPostBitRateInPeriod()
	{
		removeMessages(BITRATE);
	}
	
	public boolean postSetVisibility(TextView textview, int visibility)
	{
		Message msg = obtainMessage();
		msg.what = SET_VISIBLE;
		msg.arg1 = visibility;
		msg.obj = textview;
		return sendMessage(msg);
	}
	
	/**
	 * Overload for several views at once; each gets the same visibility value.
	 */
	public boolean postSetVisibility(TextView[] textview, int visibility)
	{
		Message msg = obtainMessage();
		msg.what = SET_VISIBIES;
		msg.arg1 = visibility;
		msg.obj = textview;
		return sendMessage(msg);
	}
}
