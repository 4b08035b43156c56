/*
 * Drives a folder download from an activity: downloadFolder requests the folder details behind a
 * cancellable progress dialog, then shows a folder dialog with the result or, on error code 0,
 * prompts for a password and calls downloadFolder again once the password request succeeds.
 * startDownload splits the folder's files into batches of 100 and hands each batch to the
 * activity. One current request and one current dialog are tracked, which onActivityPause cancels
 * and dismisses.
 */
package com.talrovel.helpers;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.abstracts.InputTextValidator;
import com.talrovel.activities.BaseMediaActivity;
import com.talrovel.fragments.dialog.BaseDialog;
import com.talrovel.fragments.dialog.DialogDownloadFolder;
import com.talrovel.fragments.dialog.InputTextDialog;
import com.talrovel.fragments.dialog.ProgressDialogFragment;
import com.talrovel.interfaces.RequestListener;
import com.talrovel.managers.RequestManager;
import com.talrovel.models.DownloadListItem;
import com.talrovel.models.FileListItem;
import com.talrovel.modelsgson.FolderDownload;
import com.talrovel.parser.GsonHelper;
import com.talrovel.requestsgson.async.GetFolderDetailsRequest;
import com.talrovel.requestsgson.async.PostFoldersPasswordRequest;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadFolderHelper
{
	/**
	 * startDownload computes its batch count with a literal 100, so that value must stay equal to
	 * this one.
	 */
	private static final int LIMIT_DOWNLOAD_ITEM_BROADCAST = 100;

	/**
	 * Holds only the latest dialog; assigning a new one drops the reference to the previous.
	 */
	private DialogFragment currentDialog;
	private Request currentRequest;
	private BaseMediaActivity activity;
    private RequestListener<Void> mListenerRequestPassword;
    private PostFoldersPasswordRequest mPostFoldersPasswordRequest;
    private InputTextDialog mPasswordDialog;

	public DownloadFolderHelper(BaseMediaActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Clearing the reference after cancelling makes a second call do nothing.
	 */
	private void cancelCurrentRequest()
	{
		if(currentRequest != null)
		{
			currentRequest.cancel();
			currentRequest = null;
		}
	}

	private void dismissCurrentDialog()
	{
		if(currentDialog != null)
		{
			currentDialog.dismiss();
			currentDialog = null;
		}
	}

	private ArrayList<DownloadListItem> prepareDownloadObject(FolderDownload folder, DownloadListItem folderItem, int requestNo)
	{
		ArrayList downloadObjects = new ArrayList<>();

		// Batch requestNo covers indices from requestNo*100 up to the next 100; for a 250-file
		// folder, batch 2 starts at 200 and the break stops it after index 249, giving 50 items.
		int loop = requestNo * LIMIT_DOWNLOAD_ITEM_BROADCAST;
		int limit = loop + LIMIT_DOWNLOAD_ITEM_BROADCAST;

		for(int j = loop; j < limit; j++)
		{
			if(j < folder.files.size())
			{
				FileListItem file = DownloadListItem.fromFolderDownloadFile(folder.files.get(j));
				// Each file is marked for download into the folder and carries the folder's name.
				file.setDownloadToFolder(true);
				file.setFolderName(folderItem.getFolderName());

				downloadObjects.add(file);
			}
			else
			{
				break;
			}
		}

		return downloadObjects;
	}

	private void showFolderDialog(FolderDownload folder, DownloadListItem folderItem)
	{
		Bundle args = new Bundle();
		args.putString("folder_download", GsonHelper.getGson().toJson(folder));
		args.putParcelable("list_item", folderItem);

		DialogDownloadFolder dialog = (DialogDownloadFolder)Fragment.instantiate(activity, DialogDownloadFolder.class.getName(), args);
		dialog.show(activity.getSupportFragmentManager(), "");
		currentDialog = dialog;
	}

	private void showPasswordDialog(final DownloadListItem folderItem)
	{
		Bundle args = new Bundle();
		args.putString("title", activity.getString(R.string.dialog_title_folder_password));
		args.putString("accept_text", activity.getString(R.string.button_ok));
        args.putBoolean("arg_show_password", true);

        mPasswordDialog = new InputTextDialog();
        mPasswordDialog.setArguments(args);
		mPasswordDialog.addValidator(new InputTextValidator()
		{
			@Override
			public String getErrorMessage()
			{
				return activity.getString(R.string.account_pasword_wrong_length);
			}

			@Override
			public boolean validate(String string)
			{
                // find succeeds on any run of 1 to 20 characters other than line terminators, so
                // empty input fails while input longer than 20 still passes.
                final Pattern MY_PATTERN = Pattern.compile(".{1,20}");
                Matcher m = MY_PATTERN.matcher(string);
                return m.find();
			}
		});
		mPasswordDialog.setInputTextListener(new InputTextDialog.InputTextListener() {
			@Override
			public void accepted(String string)
			{
                mListenerRequestPassword = new PasswordRequestListener(folderItem);
                // The password is trimmed before sending; on success the listener dismisses this
                // dialog and restarts downloadFolder.
                mPostFoldersPasswordRequest = new PostFoldersPasswordRequest(folderItem.getOwnerId(), folderItem.getFolderId(), string.trim(), mListenerRequestPassword);
                RequestManager.getInstance().doRequest(mPostFoldersPasswordRequest);
			}
		});
		mPasswordDialog.show(activity.getSupportFragmentManager(), null);
	}

	public void downloadFolder(DownloadListItem folderItem)
	{
		// The request is stored before sending so the progress dialog's cancel and onActivityPause
		// can cancel it.
		GetFolderDetailsRequest request = new GetFolderDetailsRequest(folderItem, new FolderDetailsRequestListener(folderItem));
		currentRequest = request;
		RequestManager.getInstance().doRequest(request);

		ProgressDialogFragment dialog = new ProgressDialogFragment();
		dialog.setOnCancelListener(new BaseDialog.DialogCancelListener()
		{
			@Override
			public void onCancel(BaseDialog dialog)
			{
				cancelCurrentRequest();
			}
		});
		dialog.show(activity.getSupportFragmentManager(), null);
		// The details listener dismisses this progress dialog on both success and error.
		currentDialog = dialog;
	}

	public void onActivityPause()
	{
		cancelCurrentRequest();
		dismissCurrentDialog();
	}

	private class FolderDetailsRequestListener implements RequestListener<FolderDownload>
	{
		DownloadListItem folderItem;

		FolderDetailsRequestListener(DownloadListItem folderItem)
		{
			this.folderItem = folderItem;
		}

		@Override
		public void onSuccess(FolderDownload folder)
		{
			dismissCurrentDialog();
			showFolderDialog(folder, folderItem);
		}

		@Override
		public void onError(int message)
		{
			dismissCurrentDialog();
			// Only error code 0 leads to the password prompt; any other code just closes the
			// progress dialog.
			if(message == 0)
				showPasswordDialog(folderItem);
		}
	}

	public void startDownload(FolderDownload folder, DownloadListItem folderItem)
	{
		// how many loops is needed to split download request
		int loops = (int) Math.ceil((float)folder.files.size() / (float)100);

		// With 250 files loops is ceil(2.5) = 3, giving batches of 100, 100 and 50; an empty file
		// list gives 0 and no download call.
		for(int i = 0; i < loops; i++)
		{
			// create objects to download
			ArrayList<DownloadListItem> downloadObjects = prepareDownloadObject(folder, folderItem, i);

			// Each batch goes to the activity as a separate download call.
			activity.download(downloadObjects);
		}
	}

    private class PasswordRequestListener implements RequestListener<Void>
    {
        DownloadListItem item;

        public PasswordRequestListener(DownloadListItem item)
        {
            this.item = item;
        }

        @Override
        public void onSuccess(Void t)
        {
            // The null check covers a success arriving when no password dialog has been created.
            if(mPasswordDialog != null)
                mPasswordDialog.dismiss();
            mPostFoldersPasswordRequest = null;
            // Restarts the details request, which shows a new progress dialog and, on success, the
            // folder dialog.
            downloadFolder(item);
        }

        @Override
        public void onError(int message)
        {
            // On failure only the request reference is cleared and a toast shown; the password
            // dialog is not dismissed here.
            mPostFoldersPasswordRequest = null;
            Application.getInstance().showToast(activity.getString(R.string.toast_invalid_password), true);
        }
    }
}
