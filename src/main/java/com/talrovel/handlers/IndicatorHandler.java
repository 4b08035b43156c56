/*
 * Turns Handler messages into listener callbacks: a decoded-GIF message calls onGifDecoded and an
 * error-toast message calls outOfMemoryError, each only when a listener has been set; other ids
 * are ignored.
 */
package com.talrovel.handlers;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talrovel.interfaces.GifLoadingIndicatorListener;

public class IndicatorHandler extends Handler
{
	public static final int MESSAGE_GIF_DECODED = 1;
	public static final int MESSAGE_SHOW_ERROR_TOAST = 2;
	public GifLoadingIndicatorListener mListener;
	
	@Override
	public void handleMessage(Message msg)
	{
		int  messageId = msg.what;

		if(messageId == MESSAGE_GIF_DECODED)
		{
			Log.d("Dorian", "gif was decoded");
			// The null check lets messages arrive before setListener is called.
			if(mListener != null)
				mListener.onGifDecoded();
		}
		else if(messageId == MESSAGE_SHOW_ERROR_TOAST)
		{
			if(mListener != null)
				mListener.outOfMemoryError();
		}
	}
	
	public void setListener(GifLoadingIndicatorListener listener)
	{
		mListener = listener;
		Log.d("Dorian","setListener");
	}

}
