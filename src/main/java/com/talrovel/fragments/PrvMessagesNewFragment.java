/*
 * Composes and sends a private message from a subject and body form, either as a new message to
 * the sender of a message passed in the arguments or as a reply to that message. onCreateView
 * parses the argument JSON, fills the recipient label and a prefixed subject, and uses the message
 * id to choose reply mode; saved state restores typed text. The hosting activity calls
 * sendMessage, which sends a new message, replies directly, or first asks for an email address and
 * then replies. Every send cancels any pending request, shows a cancelable progress dialog and
 * locks orientation; an error unlocks the form, and success finishes the activity.
 */
package com.talrovel.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.abstracts.InputTextValidator;
import com.talrovel.fragments.dialog.BaseDialog;
import com.talrovel.fragments.dialog.InputTextDialog;
import com.talrovel.fragments.dialog.ProgressDialogFragment;
import com.talrovel.interfaces.RequestListener;
import com.talrovel.managers.RequestManager;
import com.talrovel.modelsgson.PrvMessage;
import com.talrovel.parser.GsonHelper;
import com.talrovel.requestsgson.async.PostMessageReplyRequest;
import com.talrovel.requestsgson.async.PostMessageSendRequest;
import com.talrovel.utils.FragmentsManager;
import com.talrovel.utils.ScreenUtils;

import org.json.JSONObject;

public class PrvMessagesNewFragment extends FragmentsManager.BkFragment {

	/**
	 * Key under which callers pass the target message as JSON; onCreateView parses it with Gson.
	 */
	public static final String BUNDLE_MESSAGE_TO_RESPOND  = "NEW_MESS_BUNDLE_MESSAGE_TO_RESPOND";
	/**
	 * Keys used by onSaveInstanceState to keep the typed subject and body across recreation.
	 */
	private static final String BUNDLE_SUBJECT_MESSAGE     = "NEW_MESS_BUNDLE_SUBJECT_MESSAGE";
	private static final String BUNDLE_CONTENT_MESSAGE     = "NEW_MESS_BUNDLE_CONTENT_MESSAGE";
	
	/**
	 * Limits applied through InputFilter.LengthFilter in prepareView, which drops characters typed
	 * beyond the limit.
	 */
	private static final int CONTENT_MESSAGE_MAX_LENGTH    = 4000;
	private static final int SUBJECT_MESSAGE_MAX_LENGTH    = 200;
	private static final int MAX_SUBJECT_LENGTH            = 50;
	
	/**
	 * Message being answered, parsed from the arguments; from.id is the recipient of a new message
	 * and id names the reply target. setupData and both send paths read it, so callers must supply
	 * the arguments.
	 */
	private PrvMessage message;
	
	/**
	 * Set in onCreateView when the parsed message has an id; sendMessage uses it to pick the reply
	 * path over a new send.
	 */
	private boolean IS_REPLY = false;
	
	private TextView labelSendTo;
	private EditText subjectMessage;
	private EditText contentMessage;
	
	private PostMessageSendRequest  requestSend;
	private PostMessageReplyRequest requestReply;
	
	/**
	 * Orientation returned by ScreenUtils.lockOrientation when a send starts, restored by
	 * unlockForm.
	 */
	private int defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	private ProgressDialogFragment loadingDialog;

	/**
	 * Cancel postbox request.
	 */
	private void cancelRequest()
	{
		// Either path may have left a request, so both are checked; nulling them lets later calls
		// skip them.
		if(requestSend != null)
		{
			requestSend.cancel();
			requestSend = null;
		}
		
		if(requestReply != null)
		{
			requestReply.cancel();
			requestReply = null;
		}
	}
	
	/**
	 * Dismiss open dialog.
	 */
	private void dismissDialog()
	{
		if(loadingDialog != null)
		{
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
	
	/**
	 * Locking form before sending.
	 */
	private void lockForm()
	{
		dismissDialog();
        
		loadingDialog = new ProgressDialogFragment();
		// Cancelling the progress dialog aborts the pending request and restores the form and
		// orientation.
		loadingDialog.setOnCancelListener(new BaseDialog.DialogCancelListener(){
			@Override
			public void onCancel(BaseDialog dialog) {
				
				cancelRequest();
				unlockForm();
			}
		});
		loadingDialog.show(getAttachedActivity().getSupportFragmentManager(), null);
		
		// Locking orientation keeps a rotation from recreating the fragment mid-send, since
		// onPause cancels the request.
		defaultOrientation = ScreenUtils.lockOrientation(getActivity());
	}
	
	private void prepareView(View view)
	{
		labelSendTo = (TextView)view.findViewById(R.id.tv_prv_message_new_to);
		contentMessage = (EditText)view.findViewById(R.id.et_prv_message_new_content);
		subjectMessage = (EditText)view.findViewById(R.id.et_prv_message_new_subject);
		
		contentMessage.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CONTENT_MESSAGE_MAX_LENGTH)});
		subjectMessage.setFilters(new InputFilter[]{new InputFilter.LengthFilter(SUBJECT_MESSAGE_MAX_LENGTH)});
		subjectMessage.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_SUBJECT_LENGTH)});
	}
	
	/**
	 * Send a new message.
	 */
	private void sendNewMessage()
	{
		// Cancelling first keeps a second tap from leaving two requests running; lockForm then
		// replaces any open dialog.
		cancelRequest();
		lockForm();
		
		// The recipient is the original sender; subject and body are trimmed only here, at send
		// time.
		requestSend = new PostMessageSendRequest(message.from.id,
				subjectMessage.getText().toString().trim(), contentMessage.getText().toString().trim(),
				new RequestListener<JSONObject>(){

					@Override
					public void onError(int resultCode) {
						unlockForm();
						Application.getInstance().showToast(R.string.prv_message_send_error, true);
					}

					@Override
					public void onSuccess(JSONObject data) {
						Application.getInstance().showToast(R.string.prv_message_send_success, true);
						// Success closes the whole hosting activity, not only this fragment.
						getActivity().finish();
					}
		});
		RequestManager.getInstance().doRequest(requestSend);
	}

	private void setupData()
	{
		String bind = getContext().getString(R.string.prv_message_send_to);
		// The prv_message_send_to string is a format pattern that receives the sender's name.
		String text = String.format(bind, message.from.name);
		labelSendTo.setText(text);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	// REPLY MESSAGE
	
	private void showDialogGetEmail()
	{
		Bundle bundle = new Bundle();
		// Keys read by InputTextDialog: its title, an empty starting input and the accept button
		// label.
		bundle.putString("title", getContext().getString(R.string.prv_message_getmail_title));
		bundle.putString("arg_input_text", "");
		bundle.putString("accept_text", getContext().getString(R.string.button_password_remind));
		
		InputTextDialog dialog = new InputTextDialog();
		dialog.setArguments(bundle);
		dialog.setInputTextListener(new InputTextDialog.InputTextListener(){
			@Override
			public void accepted(String input) {
				
				// Null or empty input sends nothing, and the form stays unlocked because lockForm
				// has not run yet.
				if(input != null && input.length() != 0)
				{	
					replyMessage(input);
				}
			}
		});
		dialog.addValidator(new InputTextValidator(){
			@Override
			public String getErrorMessage() {
				return getContext().getString(R.string.toast_invalid_email);
			}
			
			@Override
			public boolean validate(String input){
				return (Patterns.EMAIL_ADDRESS.matcher(input).find());
			}
		});
		dialog.show(getAttachedActivity().getSupportFragmentManager(), null);
	}
	
	/**
	 * Unlocking form after sending.
	 */
	private void unlockForm()
	{
		dismissDialog();
		
		// Restores the orientation saved by lockForm, or SCREEN_ORIENTATION_UNSPECIFIED if no send
		// ever locked it.
		getActivity().setRequestedOrientation(defaultOrientation);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	// FRAGMENT CALLBACKS
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View viewGroup = inflater.inflate(R.layout.fragment_prv_message_new, container, false);
		prepareView(viewGroup);
		
		Bundle bundle = getArguments();
		if(bundle != null)
		{
			String jsonMessage = bundle.getString(BUNDLE_MESSAGE_TO_RESPOND);
			this.message = GsonHelper.getGson().fromJson(jsonMessage, PrvMessage.class); 
			
			// A non-empty title fills the subject through the reply prefix pattern; an empty title
			// leaves the subject blank.
			if(message.title != null && message.title.length() > 0)
			{
				String bind = getContext().getString(R.string.prv_message_reply_prefix);
				subjectMessage.setText(String.format(bind, message.title));
			}
			
			// Only a message with an id counts as a reply target; otherwise sendMessage sends a
			// new message to message.from.
			if(message.id != null) IS_REPLY = true;
		}
		
		// Saved text is applied after the argument-based subject, so what the user typed wins over
		// the generated prefix.
		if(savedInstanceState != null)
		{
			String subject = savedInstanceState.getString(BUNDLE_SUBJECT_MESSAGE);
			subjectMessage.setText(subject);
			contentMessage.setText(savedInstanceState.getString(BUNDLE_CONTENT_MESSAGE));
		}
		
        setupData();
        return viewGroup;
	}

	@Override
	public void onPause()
	{
		// before pause - hide dialog with listener
		unlockForm();
		// A send still in flight is abandoned when the fragment pauses.
		cancelRequest();
		
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		// Text is saved untrimmed so the user gets back exactly what was typed.
		outState.putString(BUNDLE_SUBJECT_MESSAGE, subjectMessage.getText().toString());
		outState.putString(BUNDLE_CONTENT_MESSAGE, contentMessage.getText().toString());
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	// FOR ACTIVITY
	
	/**
	 * Sending a response.
	 */
	public void replyMessage()
	{
		// A null email means a direct reply to the message, used for non-administrative messages.
		replyMessage(null);
	}
	
	/**
	 * Send the message, either as a reply or as a new message.
	 */
	public void sendMessage()
	{
		if(IS_REPLY)
		{
			// Only a message with properties that is not administrative gets a direct reply;
			// missing properties or an administrative message leads to the email prompt first.
			if(message.properties != null && !message.properties.isAdministriveMessage)
			{
				replyMessage();
			}
			else
			{
				showDialogGetEmail();
			}
		}
		else
		{
			sendNewMessage();
		}
	}
	
	/**
	 * Reply both as response to replayToEmailOrNil or a direct response to a message.
	 * 
	 * @param replayToEmailOrNil email for administrative messages.
	 */
	public void replyMessage(String replayToEmailOrNil)
	{
		cancelRequest();
		lockForm();
		
		// The id is concatenated with "" to pass it as a string; the email is null for direct
		// replies.
		requestReply = new PostMessageReplyRequest(replayToEmailOrNil, message.id + "",
				subjectMessage.getText().toString().trim(), contentMessage.getText().toString().trim(),
				new RequestListener<JSONObject>(){

					@Override
					public void onError(int resultCode) {
						unlockForm();
						Application.getInstance().showToast(R.string.prv_message_send_error, true);
					}

					@Override
					public void onSuccess(JSONObject data) {
						Application.getInstance().showToast(R.string.prv_message_send_success, true);
						getActivity().finish();
					}
		});
		RequestManager.getInstance().doRequest(requestReply);
	}
}
