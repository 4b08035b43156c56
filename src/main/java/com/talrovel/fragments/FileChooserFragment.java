/*
 * Lets the user pick a folder from their own file tree for FileChooserActivity. Only folders are
 * listed. onCreate reads the title, message and button texts from the arguments, and a missing
 * title hides the title panel. Loading and folder navigation are left to BaseTreeFragment through
 * setupViews. onSuccess shows the current location in the message line. Accept returns the current
 * folder id and name, while the cancel button and the cancel icon both call returnCancel. The
 * fragment must be hosted by a FileChooserActivity.
 */
package com.talrovel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talrovel.R;
import com.talrovel.activities.FileChooserActivity;
import com.talrovel.adapters.BaseTreeAdapter;
import com.talrovel.managers.SessionManager;
import com.talrovel.modelsgson.FilesFoldersResponse;
import com.talrovel.requestsgson.async.TreeRequest;

/**
 * Класс фрагмента для выбора папки.
 */
public class FileChooserFragment extends BaseTreeFragment {

	/* Public keys */
	public static final String TITLE = "file_chooser_title";
	/**
	 * Argument keys, read in onCreate.
	 */
	public static final String MESSAGE = "file_chooser_message";
	public static final String BUTTON_ACCEPT = "file_chooser_btn_accept";
	public static final String BUTTON_CANCEL = "file_chooser_btn_cancel";
	
	/**
	 * All four stay null when there are no arguments; null texts leave the layout's own texts in
	 * place.
	 */
	private String title;
	private String premessage;
	private String accept;
	private String cancel;
	
	private TextView tvMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			title = args.getString(TITLE, null);
			premessage = args.getString(MESSAGE, null);
			// When the key is missing, the button falls back to the standard OK or Cancel string.
			accept = args.getString(BUTTON_ACCEPT, getContext().getString(R.string.button_ok));
			cancel = args.getString(BUTTON_CANCEL, getContext().getString(R.string.button_cancel));
		}
	}

	@Override
	public TreeRequest.Builder.Type getRequestType() {
		// Lists the user's own files.
		return TreeRequest.Builder.Type.USER_FILES;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.file_chooser_fragment, container, false);

		LinearLayout ll_title = (LinearLayout)v.findViewById(R.id.file_chooser_panel_title);
		TextView tv_pre_message = (TextView)v.findViewById(R.id.file_chooser_pre_message);
		tvMessage = (TextView)v.findViewById(R.id.file_chooser_message);
		TextView tv_title = (TextView)v.findViewById(R.id.file_chooser_title);
		ImageView cancel_icon = (ImageView)v.findViewById(R.id.file_chooser_cancel_icon);
		TextView btn_cancel = (TextView)v.findViewById(R.id.file_chooser_btn_cancel);
		TextView btn_accept = (TextView)v.findViewById(R.id.file_chooser_btn_accept);

		btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelChoose();
            }
        });
		cancel_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelChoose();
			}
		});
		// Without a title the whole title panel is hidden, not just its text.
		if (title != null) {
			tv_title.setText(title);
		} else {
			ll_title.setVisibility(View.GONE);
		}
		// A null value keeps the text defined in the layout.
		if (premessage != null)
			tv_pre_message.setText(premessage);
		if (accept != null)
			btn_accept.setText(accept);
		if (cancel != null)
			btn_cancel.setText(cancel);
		btn_accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnFolder();
			}
		});

		// Init UI
		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.file_chooser_swipe_refresh_layout);
		ListView lvMain = (ListView) v.findViewById(R.id.file_chooser_listview);

		// The adapter's extra buttons are hidden. The folders-only mode is set before setupViews
		// hands the list, error view, adapter and refresh layout to the base class.
		BaseTreeAdapter adapter = new BaseTreeAdapter(getAttachedActivity());
		adapter.hideExtraButtons();
		setContentMode(BaseTreeFragment.SHOW_CONTENT_MODE.FOLDERS);
		setupViews(lvMain, v.findViewById(R.id.userfiles_layout_error), adapter, swipeRefreshLayout);

		return v;
	}

	/**
	 * Отмена выбора папки
	 */
	private void cancelChoose() {
		((FileChooserActivity)getActivity()).returnCancel();
	}

	/**
	 * Возврат выбранной папки в активити
	 */
	private void returnFolder() {
		((FileChooserActivity)getActivity()).returnData(getFolderId(), getFolderName());
	}

	@Override
	public void onSuccess(FilesFoldersResponse response) {
		super.onSuccess(response);
		// After the base class handles the response, the message line shows the user's name at the
		// root and the folder name elsewhere.
		if (isRootFolder()) {
			String myName = SessionManager.getInstance().getUserName();
			tvMessage.setText(myName);
		} else {
			tvMessage.setText(getFolderName());
		}
	}

}
