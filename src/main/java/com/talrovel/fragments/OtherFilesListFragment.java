/*
 * Shows another user's file and folder tree: an owner bar (nick, avatar, favorites toggle, message
 * button) sits above a list that BaseTreeFragment loads and pages. Tree replies come back through
 * onSuccess and onError. On page 1 the owner is read from the response and the bar is drawn. Error
 * codes 10 and 12 open a folder or account password dialog, and an accepted password sends a
 * request that, on success, reloads the last sent tree request's folder. List extra buttons and
 * the toolbar action open a bottom menu to save, download a file or download a folder. Owner
 * fields go into saved state, and onPause cancels all pending requests.
 */
package com.talrovel.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.abstracts.InputTextValidator;
import com.talrovel.activities.BaseMediaActivity;
import com.talrovel.activities.PrvMessagesNewActivity;
import com.talrovel.adapters.BaseTreeAdapter;
import com.talrovel.fragments.dialog.BaseDialog;
import com.talrovel.fragments.dialog.DialogAccept;
import com.talrovel.fragments.dialog.InputTextDialog;
import com.talrovel.fragments.dialog.ProgressDialogFragment;
import com.talrovel.interfaces.DialogInterfaceListener;
import com.talrovel.interfaces.OnListItemExtraButtonListener;
import com.talrovel.interfaces.OnTreeNavigate;
import com.talrovel.interfaces.RequestListener;
import com.talrovel.interfaces.fragments.ItemSelectFragmentListener;
import com.talrovel.managers.RequestManager;
import com.talrovel.managers.SessionManager;
import com.talrovel.managers.ToolbarManager;
import com.talrovel.models.DownloadListItem;
import com.talrovel.models.FileListItem;
import com.talrovel.modelsgson.FilesFoldersResponse;
import com.talrovel.modelsgson.PrvMessage;
import com.talrovel.modelsgson.PrvMessageFrom;
import com.talrovel.modelsgson.SaveFile;
import com.talrovel.parser.GsonHelper;
import com.talrovel.requestsgson.async.DeleteFavoritesRequest;
import com.talrovel.requestsgson.async.PostAddFavoritesRequest;
import com.talrovel.requestsgson.async.PostFoldersPasswordRequest;
import com.talrovel.requestsgson.async.PostSaveRequest;
import com.talrovel.requestsgson.async.PostUserPasswordRequest;
import com.talrovel.requestsgson.async.TreeRequest;
import com.talrovel.utils.BottomMenu;
import com.talrovel.utils.GAUtils;
import com.talrovel.utils.ImageDownloadUtil;
import com.talrovel.utils.Logs;
import com.talrovel.z.views.BaseActivity;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class OtherFilesListFragment extends BaseTreeFragment
		implements ItemSelectFragmentListener, OnListItemExtraButtonListener<DownloadListItem>, OnTreeNavigate
{

	/**
	 * Keys under which onSaveInstanceState writes the owner fields and restoreInstanceState reads
	 * them back.
	 */
	public static final String BUNDLE_USER_ID = "userid";
	public static final String BUNDLE_USER_NICK = "usernick";
	public static final String BUNDLE_USER_AVATAR_URL = "useravatar";
	public static final String BUNDLE_USER_IS_FRIEND = "useraisfriend";

	private RelativeLayout mRelativeLUserBar;
	private TextView mTextViewUserNick;
	private ImageView mUserAvatar;
	private ImageView mImageViewFavorites;

	/**
	 * Owner data comes from applyOwner on the first page of a tree response, or from saved state.
	 * It feeds the user bar, the message button and both favorites requests.
	 */
	private String mOwnerId;
	private String mOwnerName;
	private String mOwnerAvatarUrl;
	/**
	 * Decides whether a favorites tap adds or deletes. Only a successful request flips it; the
	 * icon itself is changed before the reply.
	 */
	private boolean mOwnerIsFriend;

	/**
	 * At most one request of each kind is kept. Starting a new one cancels the previous one, and
	 * cancelRequests clears both.
	 */
	private PostAddFavoritesRequest mAddFavoritesRequest;
	private DeleteFavoritesRequest mDeleteFavoritesRequest;

	/**
	 * Shown while a save request runs. It is created lazily and set to null when dismissed.
	 */
	private ProgressDialogFragment loadingDialog;
	private PostSaveRequest saveRequest;
	private BottomMenu bottomMenu;
	/**
	 * Root view handed to BottomMenu.Builder as the menu's anchor.
	 */
	private View layoutRoot;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_other_files, container, false);

		layoutRoot = view;

		initAdLayout(view);

		view.findViewById(R.id.other_files_send_message).setOnClickListener(sendMessageClickListener);

		mImageViewFavorites = view.findViewById(R.id.other_files_add_favorites);
		mImageViewFavorites.setOnClickListener(favoritesClickListener);

		mTextViewUserNick = view.findViewById(R.id.other_files_user_name);
		mUserAvatar = view.findViewById(R.id.other_files_user_avatar);
		mRelativeLUserBar = view.findViewById(R.id.other_files_user_bar);
		// Taps on the bar go to this fragment's onClick, which returns to the root folder.
		mRelativeLUserBar.setOnClickListener(this);

		// Must run after the bar views are looked up, because displayUserBar writes into them.
		restoreInstanceState(savedInstanceState);

		ListView listView = view.findViewById(R.id.fragment_base_tree_listview);
		BaseTreeAdapter adapter = new BaseTreeAdapter(getAttachedActivity());
		adapter.setExtraButtonListener(this);
		// Registers this fragment so each navigation rebuilds the toolbar actions through
		// onTreeNavigate.
		setOnTreeNavigateListener(this);

		View containerErrors = view.findViewById(R.id.container_errors);

		SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.other_files_swipe_refresh_layout);

		setupViews(listView, containerErrors, adapter, swipeRefreshLayout);

		return view;
	}

	private View.OnClickListener sendMessageClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Builds a message stub with an empty title and the owner's name and id as its sender.
			// The stub is sent as JSON under "message_to_respond", so the new-message screen is
			// opened as a reply to the owner.
			PrvMessage message = new PrvMessage();
			message.title = "";
			message.from = new PrvMessageFrom();
			message.from.name = mOwnerName;
			message.from.id = mOwnerId;

			String messageJson = GsonHelper.getGson().toJson(message);

			Intent intent = new Intent(getActivity(), PrvMessagesNewActivity.class);
			intent.putExtra("message_to_respond", messageJson);
			getActivity().startActivity(intent);
		}
	};

	private View.OnClickListener favoritesClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The branch follows mOwnerIsFriend, which changes only on success. For example, two
			// quick taps before the first reply both take the add branch, and the second cancels
			// the first request.
			if (!mOwnerIsFriend)
			{
				addFavorites();
			}
			else
			{
				deleteFavorites();
			}
		}
	};

	private RequestListener<Void> addFavoritesListener = new RequestListener<Void>()
	{
		@Override
		public void onSuccess(Void data)
		{
			// Commits the state the icon already shows since addFavorites.
			mOwnerIsFriend = true;
		}

		@Override
		public void onError(int index)
		{
			// Rolls the icon back to "off", undoing the early change made in addFavorites, and
			// tells the user.
			mImageViewFavorites.setImageResource(R.drawable.ic_favourites_off_light);
			Application.getInstance()
					.showToast(getContext().getString(R.string.add_favorites_error), false);
		}
	};

	private RequestListener<Void> deleteFavoritesListener = new RequestListener<Void>()
	{
		@Override
		public void onSuccess(Void data)
		{
			mOwnerIsFriend = false;
		}

		@Override
		public void onError(int index)
		{
			// Rolls the icon back to "on", undoing the early change made in deleteFavorites.
			mImageViewFavorites.setImageResource(R.drawable.ic_favourites_on_light);
			Application.getInstance()
					.showToast(getContext().getString(R.string.add_favorites_delete_error), false);
		}
	};

	private void addFavorites()
	{
		// Cancels any earlier add request before its reference is replaced.
		if (mAddFavoritesRequest != null)
		{
			mAddFavoritesRequest.cancel();
		}
		mAddFavoritesRequest = new PostAddFavoritesRequest(mOwnerId, addFavoritesListener);
		RequestManager.getInstance().doRequest(mAddFavoritesRequest);
		// The icon changes before the reply arrives; addFavoritesListener.onError restores it on
		// failure.
		mImageViewFavorites.setImageResource(R.drawable.ic_favourites_on_light);
	}

	private void deleteFavorites()
	{
		if (mDeleteFavoritesRequest != null)
		{
			mDeleteFavoritesRequest.cancel();
		}
		mDeleteFavoritesRequest = new DeleteFavoritesRequest(mOwnerId, deleteFavoritesListener);
		RequestManager.getInstance().doRequest(mDeleteFavoritesRequest);
		// The icon changes before the reply arrives; deleteFavoritesListener.onError restores it
		// on failure.
		mImageViewFavorites.setImageResource(R.drawable.ic_favourites_off_light);
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);

		if (v.getId() == R.id.other_files_user_bar)
		{
			// "0" is the root folder id. A tap on the bar at the root does nothing; elsewhere it
			// loads the root, using the owner's name as the folder name.
			if (!"0".equals(getFolderId())) {
				loadFolder("0", mOwnerName);
			}
		}
	}

	/**
	 * A null owner keeps the previous values, so the bar still shows restored or earlier data.
	 */
	protected void applyOwner(FilesFoldersResponse.Owner owner)
	{
		if (owner == null)
		{
			return;
		}
		mOwnerId = owner.id;
		mOwnerName = owner.name;
		mOwnerAvatarUrl = owner.avatarUrl;
		mOwnerIsFriend = owner.isFriend;
	}

	@Override
	public TreeRequest.Builder.Type getRequestType()
	{
		return TreeRequest.Builder.Type.OTHER_FILES;
	}

	@Override
	public void onError(int index)
	{
		// The base class handles the error first; this method only adds the two password prompts.
		// PasswordRequestListener.onError also comes here, so a password reply carrying 10 or 12
		// opens a fresh dialog.
		super.onError(index);

		// 10: folder password required, 12: account password required
		if (index == 10)
		{
			showFolderPasswordDialog();
		}
		else if (index == 12)
		{
			showAccountPasswordDialog();
		}
	}

	@Override
	public void onSuccess(FilesFoldersResponse response)
	{
		super.onSuccess(response);

		// The owner is taken only from the first page, so loading later pages leaves the bar
		// alone.
		if (getPage() == 1)
		{
			applyOwner(response.owner);
			displayUserBar();
		}
	}

	private void restoreInstanceState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			// Missing keys default to an empty nick and avatar URL, a null id and not-a-friend.
			mOwnerName = savedInstanceState.getString(BUNDLE_USER_NICK, "");
			mOwnerAvatarUrl = savedInstanceState.getString(BUNDLE_USER_AVATAR_URL, "");
			mOwnerId = savedInstanceState.getString(BUNDLE_USER_ID, null);
			mOwnerIsFriend = savedInstanceState.getBoolean(BUNDLE_USER_IS_FRIEND, false);
			// Draws the bar from saved state right away, before any tree reply arrives.
			displayUserBar();
		}
	}

	private void displayUserBar()
	{
		mRelativeLUserBar.setVisibility(View.VISIBLE);
		mTextViewUserNick.setText(mOwnerName);
		ImageDownloadUtil.loadImage(mUserAvatar, mOwnerAvatarUrl, R.drawable.avatar_only, R.color.stroke_secondary, false);
		// The favorites icon always mirrors mOwnerIsFriend when the bar is redrawn.
		int favoritesResource = mOwnerIsFriend ? R.drawable.ic_favourites_on_light: R.drawable.ic_favourites_off_light;
		mImageViewFavorites.setImageResource(favoritesResource);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putString(BUNDLE_USER_NICK, mOwnerName);
		outState.putString(BUNDLE_USER_AVATAR_URL, mOwnerAvatarUrl);
		outState.putString(BUNDLE_USER_ID, mOwnerId);
		outState.putBoolean(BUNDLE_USER_IS_FRIEND, mOwnerIsFriend);
		Logs.d("onSaveInstanceState " + outState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		GAUtils.trackScreen(GAUtils.SCREEN.OTHER_FILES);
	}

	@Override
	public void onTreeNavigate(DownloadListItem item, boolean isRootFolder)
	{
		initToolbarMenu(item, isRootFolder);
	}

	@Override
	public void onItemSelect(FileListItem item)
	{
	}

	/**
	 * Menu ids passed to BottomMenu.Builder.addItem and matched in the switch inside
	 * openBottomMenu.
	 */
	private static final int MENU_SAVE = 0;
	private static final int MENU_DOWNLOAD_FOLDER = 1;
	private static final int MENU_DOWNLOAD_FILE = 2;

	@Override
	public void onItemSelect(ArrayList<FileListItem> items, final int selectedPosition)
	{
	}

	@Override
	public void onItemClick(DownloadListItem item, int position)
	{
		// Adult items need a one-time confirmation per session. Until SessionManager records it,
		// the click opens a confirm dialog instead of the base handler.
		if (item.isForAdult() && !SessionManager.getInstance().getIsUserAdult())
		{
			showAdultConfirmDialog(item, position);
			return;
		}
		super.onItemClick(item, position);
	}

	@Override
	public void onListExtraButtonTapped(View button, DownloadListItem item)
	{
		openBottomMenu(item);
	}

	/**
	 * Set when a password is accepted. PasswordRequestListener clears them on either outcome, and
	 * so does cancelRequests.
	 */
	private PostUserPasswordRequest mPostUserPasswordRequest;
	private PostFoldersPasswordRequest mPostFoldersPasswordRequest;

	/**
	 * One listener instance serves both the folder and the account password requests.
	 */
	private RequestListener<Void> mListenerRequestPassword = new PasswordRequestListener();

	/**
	 * The most recently shown password dialog, kept so PasswordRequestListener.onSuccess can
	 * dismiss it.
	 */
	private InputTextDialog mPasswordDialog;

	private void showFolderPasswordDialog()
	{
		Bundle args = new Bundle();
		args.putString("title", getContext().getString(R.string.dialog_title_folder_password));
		args.putString("accept_text", getContext().getString(R.string.button_ok));
		args.putBoolean("arg_show_password", true);
		// The dialog is not meant to close by itself on accept; PasswordRequestListener.onSuccess
		// dismisses it.
		args.putBoolean("arg_accept_auto_close", false);

		mPasswordDialog = new InputTextDialog();
		mPasswordDialog.setArguments(args);
		mPasswordDialog.addValidator(new InputTextValidator()
		{
			@Override
			public boolean validate(String text)
			{
				// find() succeeds when any run of 1 to 20 characters other than line terminators
				// occurs. For example, "abc" passes and "" fails.
				return Pattern.compile(".{1,20}").matcher(text).find();
			}

			@Override
			public String getErrorMessage()
			{
				return getContext().getString(R.string.account_pasword_wrong_length);
			}
		});
		mPasswordDialog.setInputTextListener(new InputTextDialog.InputTextListener()
		{
			@Override
			public void accepted(String text)
			{
				String folderId = getFolderId();
				// Accepting does nothing when the text is empty or no folder is currently set.
				if (text == null || text.length() == 0 || folderId == null || folderId.length() == 0)
				{
					return;
				}
				// Sends the folder id of the last sent tree request, not getFolderId(), together
				// with the trimmed password.
				mPostFoldersPasswordRequest = new PostFoldersPasswordRequest(getUserId(), getLastSentTreeRequest().getFolderId(), text.trim(), mListenerRequestPassword);
				RequestManager.getInstance().doRequest(mPostFoldersPasswordRequest);
			}
		});
		mPasswordDialog.show(getAttachedActivity().getSupportFragmentManager(), null);
	}

	private void showAccountPasswordDialog()
	{
		Bundle args = new Bundle();
		args.putString("title", getContext().getString(R.string.dialog_title_account_password));
		args.putString("accept_text", getContext().getString(R.string.button_ok));
		args.putBoolean("arg_show_password", true);
		args.putBoolean("arg_accept_auto_close", false);

		mPasswordDialog = new InputTextDialog();
		mPasswordDialog.setArguments(args);
		mPasswordDialog.addValidator(new InputTextValidator()
		{
			@Override
			public boolean validate(String text)
			{
				return Pattern.compile(".{1,20}").matcher(text).find();
			}

			@Override
			public String getErrorMessage()
			{
				return getContext().getString(R.string.account_pasword_wrong_length);
			}
		});
		mPasswordDialog.setInputTextListener(new InputTextDialog.InputTextListener()
		{
			@Override
			public void accepted(String text)
			{
				String folderId = getFolderId();
				if (text == null || text.length() == 0 || folderId == null || folderId.length() == 0)
				{
					return;
				}
				// The account password request carries only the user id and the trimmed password;
				// the folder check above still applies.
				mPostUserPasswordRequest = new PostUserPasswordRequest(getUserId(), text.trim(), mListenerRequestPassword);
				RequestManager.getInstance().doRequest(mPostUserPasswordRequest);
			}
		});
		// Cancelling the account password dialog closes the whole host activity. The folder
		// password dialog sets no cancel listener.
		mPasswordDialog.setOnCancelListener(new BaseDialog.DialogCancelListener()
		{
			@Override
			public void onCancel(BaseDialog dialog)
			{
				getActivity().finish();
			}
		});
		mPasswordDialog.show(getAttachedActivity().getSupportFragmentManager(), null);
	}

	private void showAdultConfirmDialog(final DownloadListItem item, final int position)
	{
		DialogAccept dlg = new DialogAccept();
		Bundle dialogData = new Bundle();
		Bundle args = new Bundle();

		dialogData.putString("titleButtonAccept", getResources().getString(R.string.button_yes));
		dialogData.putString("titleDialog", getResources().getString(R.string.dialog_adult_confirm));
		// DialogAccept reads its button and title texts from a nested bundle stored under
		// "dialogData".
		args.putParcelable("dialogData", dialogData);
		dlg.setArguments(args);
		dlg.setDialogInterfaceListener(new DialogInterfaceListener()
		{
			@Override
			public void buttonTouchedWithId(DialogFragment dialog, int id)
			{
				if (id == R.id.buttonAccept)
				{
					// Calls the base onItemClick directly. Going through this class's override
					// would show the dialog again, since the adult flag is set only on the next
					// line.
					OtherFilesListFragment.super.onItemClick(item, position);
					SessionManager.getInstance().setIsUserAdult(true);
				}
				// Any button closes the dialog; only accept opens the item.
				dialog.dismiss();
			}

			@Override
			public void onKeyPressed(DialogFragment dialog, int code, KeyEvent e)
			{
			}
		});
		dlg.show(getFragmentManager(), "dialog");
	}

	/**
	 * Handles the replies to both password requests and releases both request references whichever
	 * one ran.
	 */
	private class PasswordRequestListener implements RequestListener<Void>
	{
		@Override
		public void onSuccess(Void data)
		{
			if (mPasswordDialog != null)
			{
				mPasswordDialog.dismiss();
			}

			mPostFoldersPasswordRequest = null;
			mPostUserPasswordRequest = null;

			// Retries the folder and name of the last sent tree request now that the password was
			// accepted.
			refreshContent(getLastSentTreeRequest().getFolderId(), getLastSentTreeRequest().getFolderName());
		}

		@Override
		public void onError(int index)
		{
			// Routes the code through the fragment's onError, so codes 10 and 12 open a new
			// password dialog. Codes 0 and 1 also show an invalid-password toast.
			OtherFilesListFragment.this.onError(index);

			mPostFoldersPasswordRequest = null;
			mPostUserPasswordRequest = null;

			if (index == 1 || index == 0)
			{
				Application.getInstance().showToast(R.string.toast_invalid_password, true);
			}
		}
	}

	private RequestListener<SaveFile> saveListener = new RequestListener<SaveFile>()
	{
		@Override
		public void onSuccess(SaveFile data)
		{
			dismissLoadingDialog();
			// The toast names the saved file from the reply, and the session counter of saved
			// files is raised.
			Application.getInstance().showToast(getString(R.string.info_copy_file_ok, data.fileName), false);
			SessionManager.getInstance().incrementSavedFilesCounter();
		}

		@Override
		public void onError(int index)
		{
			dismissLoadingDialog();
			Application.getInstance().showToast(R.string.error_copy_file, true);
		}
	};

	private void openBottomMenu(final DownloadListItem item)
	{
		if (item == null)
		{
			return;
		}

		// A tap while a menu is open only closes that menu, even if it belongs to another item; a
		// second tap opens the new one.
		if (bottomMenu != null && bottomMenu.isOpen())
		{
			bottomMenu.close();
			return;
		}

		BottomMenu.Builder builder = new BottomMenu.Builder(layoutRoot);

		// Folders get a single "download folder" entry; files get "save to my files" and "download
		// file".
		if (!item.isFile())
		{
			builder.addItem(MENU_DOWNLOAD_FOLDER, R.drawable.ic_bottom_download_folder, getContext().getString(R.string.menu_bottom_sheet_download_folder));
		}
		else
		{
			builder.addItem(MENU_SAVE, R.drawable.ic_bottom_zachomikuj, getContext().getString(R.string.menu_bottom_sheet_add_to_my_files));
			builder.addItem(MENU_DOWNLOAD_FILE, R.drawable.ic_bottom_download, getContext().getString(R.string.menu_bottom_sheet_download_file), item.getFileFullName(), true);
		}

		BottomMenu menu = builder.build();

		if (item.isFile())
		{
			menu.setTitle(item.getFileFullName());
			menu.setDescription(item.getFileSize());
		}
		else
		{
			menu.setTitle(item.getFolderName());
		}

		String image = item.getSmallThumbUrl();
		int defaultcon = item.getIconId();

		// A non-empty thumbnail URL is loaded with the item's icon as fallback; otherwise only the
		// icon is shown.
		if (image != null && image.length() > 0)
		{
			menu.setHeaderImage(image, defaultcon);
		}
		else
		{
			menu.setHeaderImage(defaultcon);
		}

		// The item is handed back as connectedObject in onClick and cast back to DownloadListItem
		// there.
		menu.setConnectedObject(item);

		menu.setListener(new BottomMenu.OnClickListener()
		{
			@Override
			public void onClick(int menuId, Object connectedObject)
			{
				DownloadListItem fileItem = (DownloadListItem) connectedObject;
				switch (menuId)
				{
					case MENU_SAVE: {
						saveItem(fileItem);
						break;
					}
					// Folder downloads need the host activity to be a BaseMediaActivity.
					case MENU_DOWNLOAD_FOLDER: {
						((BaseMediaActivity) getAttachedActivity()).getDownloadFolderHelper().downloadFolder(fileItem);
						break;
					}
					case MENU_DOWNLOAD_FILE: {
						downloadFile(fileItem);
						break;
					}
				}
			}
		});

		// Kept so onBackPressed and the next openBottomMenu call can close it.
		bottomMenu = menu;

		menu.open();
	}

	private void downloadFile(DownloadListItem item)
	{
		// Downloads go through the host BaseActivity as a one-item list.
		BaseActivity activity = (BaseActivity) getActivity();
		ArrayList<DownloadListItem> items = new ArrayList<>();
		items.add(item);
		activity.download(items);
	}

	private void saveItem(DownloadListItem item)
	{
		GAUtils.sendEvent("Bottom Sheet", "Click saved to my files", item.getMediaType().getName());

		// Uses the owner id stored on the item, not mOwnerId, plus its file id; the loading dialog
		// is shown before the request starts.
		saveRequest = new PostSaveRequest(item.getOwnerId(), item.getFileId(), saveListener);
		showLoadingDialog();
		RequestManager.getInstance().doRequest(saveRequest);
	}

	private void showLoadingDialog()
	{
		// An existing dialog is reused. The cancel listener is set again on each show, and
		// cancelling cancels every pending request, not only the save.
		if (loadingDialog == null)
		{
			loadingDialog = new ProgressDialogFragment();
		}

		loadingDialog.setOnCancelListener(new BaseDialog.DialogCancelListener()
		{
			@Override
			public void onCancel(BaseDialog dialog)
			{
				cancelRequests();
			}
		});
		loadingDialog.show(getAttachedActivity().getSupportFragmentManager(), null);
	}

	private void dismissLoadingDialog()
	{
		if (loadingDialog != null)
		{
			loadingDialog.dismiss();
			// Set to null so the next showLoadingDialog builds a fresh instance.
			loadingDialog = null;
		}
	}

	/**
	 * Cancels each pending request and drops its reference, so later calls and the null checks
	 * elsewhere see nothing in flight.
	 */
	private void cancelRequests()
	{
		if (saveRequest != null)
		{
			saveRequest.cancel();
			saveRequest = null;
		}
		if (mPostUserPasswordRequest != null)
		{
			mPostUserPasswordRequest.cancel();
			mPostUserPasswordRequest = null;
		}
		if (mPostFoldersPasswordRequest != null)
		{
			mPostFoldersPasswordRequest.cancel();
			mPostFoldersPasswordRequest = null;
		}
		if (mAddFavoritesRequest != null)
		{
			mAddFavoritesRequest.cancel();
			mAddFavoritesRequest = null;
		}
		if (mDeleteFavoritesRequest != null)
		{
			mDeleteFavoritesRequest.cancel();
			mDeleteFavoritesRequest = null;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Nothing started here outlives the pause, and the loading dialog is closed with it.
		cancelRequests();
		dismissLoadingDialog();
	}

	@Override
	public boolean onBackPressed()
	{
		// Back first closes an open bottom menu and consumes the event; only then does the base
		// class handle it.
		if (bottomMenu != null && bottomMenu.isOpen())
		{
			bottomMenu.close();
			return true;
		}

		return super.onBackPressed();
	}

	private void initToolbarMenu(final DownloadListItem item, boolean inRootFolder)
	{
		((BaseActivity) getActivity()).getToolbarManager().clearActions();

		// Toolbar actions are cleared on every navigation. The extra action is added only outside
		// the root folder and with a non-null item, and it opens that item's bottom menu.
		if (inRootFolder)
		{
			return;
		}

		if (item == null)
		{
			return;
		}

		((BaseActivity) getActivity()).getToolbarManager().setActions(R.menu.other_file, true, new ToolbarManager.ActionsListener()
		{
			@Override
			public void actionSelected(int itemId)
			{
				if (itemId == R.id.other_file_extra_button)
				{
					openBottomMenu(item);
				}
			}
		});
	}
}
