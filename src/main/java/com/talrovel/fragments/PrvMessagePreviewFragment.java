/*
 * Shows one private message: its title, date, an optional admin label, the sender or recipient
 * with an avatar, and its HTML body. The message arrives as JSON, either from the saved state in
 * onCreate or from the "prv_message_param_item" argument in onCreateView, and saved state wins
 * because arguments are read only when message is still null. prepareView must run before
 * setupData, because setupData and getBody write to the views it binds. When the body is missing
 * it is fetched by id, and the screen switches between exclusive content, loading and error
 * states.
 */
package com.talrovel.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.talrovel.R;
import com.talrovel.interfaces.RequestListener;
import com.talrovel.managers.RequestManager;
import com.talrovel.managers.SessionManager;
import com.talrovel.modelsgson.PrvMessage;
import com.talrovel.parser.GsonHelper;
import com.talrovel.requestsgson.async.GetMessageRequest;
import com.talrovel.utils.FragmentsManager;
import com.talrovel.utils.ImageDownloadUtil;

public class PrvMessagePreviewFragment extends FragmentsManager.BkFragment {

    /**
     * The whole message, including any fetched body, is stored under this key as JSON so it
     * survives recreation without a new fetch.
     */
    private final String BUNDLE_SAVE_MESSAGE = "bundle_save_message";

    private TextView textViewTitle;
    private TextView textViewFrom;
    private TextView textViewType;
    private TextView textViewDate;
    private TextView textViewMessage;
    private ImageView avatar;

    private ImageView viewErrorConnection;
    private ScrollView scrollViewContent;
    private ProgressBar progressBar;
    private RelativeLayout progressContainer;

    private PrvMessage message;

    /**
     * Holds the latest body fetch so it can be cancelled; neither callback clears it, so after the
     * first fetch it stays non-null until onSaveInstanceState resets it.
     */
    private GetMessageRequest requestBody;

    /**
     * Cancels without clearing the field, so callers that need it cleared must set requestBody to
     * null themselves.
     */
    private void cancelRequest() {
        if( requestBody != null) {
            requestBody.cancel();
        }
    }

    /**
     * Cancels any earlier fetch before starting a new one, so a retry tap never leaves two
     * responses racing to fill the view.
     */
    private void getBody() {

        showLoading();

        cancelRequest();

        // The id is turned into a string by concatenation, e.g. 42 becomes "42".
        requestBody = new GetMessageRequest( "" + message.id, new RequestListener<PrvMessage>() {
            @Override
            public void onSuccess(PrvMessage data) {
                // Copies the body onto the held message, so the next onSaveInstanceState saves it
                // and a recreated screen renders it without fetching again.
                message.body = data.body;
                textViewMessage.setText(Html.fromHtml(message.body));
                showContent();
            }

            @Override
            public void onError(int errorCode) {
                // The error state shows the retry image wired in prepareView.
                showErrorConection();
            }
        });
        RequestManager.getInstance().doRequest(requestBody);
    }


    /**
     * Outgoing messages are told apart from received ones by the sender, which picks both the
     * "to"/"from" wording and whose avatar is shown.
     */
    private boolean isMine() {

        // sent messages have no sender, or this user as the sender
        if( message.from == null ) {
            return true;
        }

        if( SessionManager.getInstance().getUserId().equals( message.from.id ) ) {
            return true;
        }

        return false;
    }

    private void prepareView(View v) {
        textViewTitle = (TextView)v.findViewById(R.id.tv_prv_message_preview_title);
        textViewMessage = (TextView)v.findViewById(R.id.tv_prv_message_preview_content);
        textViewDate = (TextView)v.findViewById(R.id.tv_prv_message_date);
        textViewFrom = (TextView)v.findViewById(R.id.tv_prv_message_from);
        textViewType = (TextView)v.findViewById(R.id.tv_prv_message_type);

        avatar = (ImageView)v.findViewById(R.id.iv_prv_message_avatar);

        progressBar = (ProgressBar)v.findViewById(R.id.progress_bar_list_footer);
        scrollViewContent = (ScrollView)v.findViewById(R.id.sv_prv_message_content);
        viewErrorConnection = (ImageView)v.findViewById(R.id.iv_prv_message_error_conection);
        // Tapping the error image retries the body fetch.
        viewErrorConnection.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getBody();
            }
        });
        progressContainer = (RelativeLayout)v.findViewById(R.id.rl_progress_container);

        // The content state is the default, and setupData switches to loading only if a fetch is
        // needed.
        showContent();
    }

    private void setupData()  {

        // With neither saved state nor arguments there is nothing to show, so the views keep their
        // layout defaults.
        if( message == null ) {
            return;
        }

        textViewTitle.setText(message.title);
        textViewDate.setText(message.getDateFormatted());

        if( message.body != null ) {
            textViewMessage.setText(Html.fromHtml(message.body));
        } else {
            getBody();
        }

        // GONE also frees the label's space for non-admin messages.
        if( message.properties.isAdministriveMessage ) {
            textViewType.setText(getContext().getString( R.string.prv_message_type_admin ));
            textViewType.setVisibility( View.VISIBLE );
        } else {
            textViewType.setVisibility( View.GONE );
        }

        // For a message of our own, the recipient's name fills the "to" format string and the
        // recipient's avatar is used; otherwise the sender's name and avatar are used.
        String avatarUrl = null;
        if( isMine() ) {
            String toStr = String.format( getContext().getString(R.string.prv_message_to), message.sentTo.name);
            textViewFrom.setText(toStr);
            avatarUrl = message.sentTo.avatarUrl;
        } else {
            String fromStr = String.format( getContext().getString(R.string.prv_message_from), message.from.name);
            textViewFrom.setText(fromStr);
            avatarUrl = message.from.avatarUrl;
        }

        ImageDownloadUtil.loadImage( avatar, avatarUrl, R.drawable.files_list_account, R.color.files_list_icon, true);

    }

    /**
     * Each of the three state methods sets all four views, so exactly one of content, spinner or
     * retry image is visible.
     */
    private void showContent() {
        scrollViewContent.setVisibility( View.VISIBLE );
        progressContainer.setVisibility( View.GONE );
        progressBar.setVisibility( View.GONE );
        viewErrorConnection.setVisibility( View.GONE );
    }

    private void  showErrorConection() {
        scrollViewContent.setVisibility( View.GONE );
        progressContainer.setVisibility( View.VISIBLE );
        progressBar.setVisibility( View.GONE );
        viewErrorConnection.setVisibility( View.VISIBLE );
    }

    private void  showLoading() {
        scrollViewContent.setVisibility( View.GONE );
        progressContainer.setVisibility( View.VISIBLE );
        progressBar.setVisibility( View.VISIBLE );
        viewErrorConnection.setVisibility( View.GONE );
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Runs before onCreateView, so a restored message keeps its fetched body and the argument
        // JSON is ignored.
        if( savedInstanceState != null ) {
            String sMessage = savedInstanceState.getString(BUNDLE_SAVE_MESSAGE);
            message = GsonHelper.getGson().fromJson(sMessage, PrvMessage.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_prv_message_preview, container, false);

        prepareView(v);

        Bundle args = getArguments();
        if ( args != null && message == null) {
            String sMessage = args.getString("prv_message_param_item");
            message = GsonHelper.getGson().fromJson(sMessage, PrvMessage.class);
        }

        setupData();

        return v;
    }


    @Override
    public void onResume() {
        super.onResume();

        // setupData has already started a fetch on first display, so requestBody is non-null then
        // and this does not send a second one; it fires only after onSaveInstanceState has cleared
        // the field.
        if( requestBody == null && message != null && message.body == null ) {
            getBody();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        String sMessage = GsonHelper.getGson().toJson( message );
        outState.putString(BUNDLE_SAVE_MESSAGE, sMessage);

        // Cancels a pending body fetch. On recreation setupData fetches it again if the body is
        // still null; otherwise onResume does.
        cancelRequest();
        requestBody = null;

    }
}
