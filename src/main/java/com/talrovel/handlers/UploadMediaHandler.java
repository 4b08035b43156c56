/*
 * Forwards every message it receives to a SyncStateListener, passing the message id and the
 * message object cast to SyncItem, and drops messages while no listener is set.
 */
package com.talrovel.handlers;

import android.os.Handler;
import android.os.Message;

import com.talrovel.interfaces.SyncStateListener;
import com.talrovel.models.SyncItem;

public class UploadMediaHandler extends Handler
{
	private SyncStateListener mSyncStateListener;
	
	public static final int MESSAGE_UPLOAD_START              = 1;
	public static final int MESSAGE_UPLOAD_FILE_START         = 2;
	public static final int MESSAGE_UPLOAD_FILE_COMPLETE      = 3;
	public static final int MESSAGE_UPLOAD_WORK_COMPLETE      = 4;
	public static final int MESSAGE_UPLOAD_ERROR              = 5;
	public static final int MESSAGE_UPLOAD_PAUSE              = 6;
	public static final int MESSAGE_UPLOAD_FILE_SERVER_START  = 7;
	public static final int MESSAGE_UPLOAD_WORK_STOP          = 8;
	public static final int MESSAGE_UPLOAD_NO_MESSAGE         = 0;

	@Override
	public void handleMessage(Message msg)
	{
		int  messageId = msg.what;
		
		if(mSyncStateListener != null)
		{
			// The id is passed through unchecked, so receivers compare it against the
			// MESSAGE_UPLOAD constants; obj must be a SyncItem or null, or the cast throws
			// ClassCastException.
			mSyncStateListener.syncDataChanged(messageId, (SyncItem)msg.obj);
		}
	}

	public void setUploadMediaListener(SyncStateListener listener)
	{
		mSyncStateListener = listener;
	}


}
