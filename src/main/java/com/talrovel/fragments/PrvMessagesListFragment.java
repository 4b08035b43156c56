/*
 * Shows received and sent private messages in two ViewPager tabs, inbox at position 0 and sent at
 * position 1. Each tab is a MessagesTab that loads pages from the server into a
 * PrvMessagesAdapter, with pull-to-refresh, infinite scrolling and an empty view. Tapping a
 * message passes it to the host activity through PrvMessageCommands; each item's extra button
 * opens a BottomMenu whose choice comes back to onClick as delete, block, spam or fraud report,
 * reply, or opening the sender's files. A successful delete broadcasts a package-scoped refresh
 * action, which RefreshReceiver (registered from onResume to onPause) turns into a reload of the
 * matching tab. Both tabs reload in onStart and cancel their loads in onStop and
 * onSaveInstanceState.
 */
package com.talrovel.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.talrovel.Application;
import com.talrovel.R;
import com.talrovel.activities.OtherFilesActivity;
import com.talrovel.adapters.PrvMessagesAdapter;
import com.talrovel.adapters.PrvMessagesTabAdapter;
import com.talrovel.interfaces.OnLoadingItemVisibleListener;
import com.talrovel.interfaces.RequestListener;
import com.talrovel.interfaces.fragments.PrvMessageCommands;
import com.talrovel.managers.PrvMessagesMenuManager;
import com.talrovel.managers.RequestManager;
import com.talrovel.modelsgson.PrvMessage;
import com.talrovel.modelsgson.PrvMessages;
import com.talrovel.requestsgson.BaseGsonRequest;
import com.talrovel.requestsgson.async.DeleteMessage;
import com.talrovel.requestsgson.async.GetInboxMessagesRequest;
import com.talrovel.requestsgson.async.GetOutboxMessagesRequest;
import com.talrovel.requestsgson.async.PostBlockSender;
import com.talrovel.requestsgson.async.PostReportFraud;
import com.talrovel.requestsgson.async.PostReportSpam;
import com.talrovel.utils.BottomMenu;
import com.talrovel.utils.FragmentsManager;
import com.talrovel.z.views.BaseActivity;
import com.google.android.material.tabs.TabLayout;

public class PrvMessagesListFragment extends FragmentsManager.BkFragment implements BottomMenu.OnClickListener {

    /**
     * Holds the selected tab index, written in onSaveInstanceState and read back in initTabs.
     */
    private static final String BUNDLE_CURRENT_TAB = "prv_mess_bundle_current_tab";

    /**
     * These ids are given to the BottomMenu builder and come back as the id argument of onClick.
     */
    private static final int MENU_DELETE = 1;
    private static final int MENU_BLOCK = 2;
    private static final int MENU_SPAM = 3;
    private static final int MENU_FRAUD = 4;
    private static final int MENU_GO = 5;
    private static final int MENU_REPLY = 6;

    /**
     * Both actions are sent with setPackage so only this app receives them, and RefreshReceiver
     * maps each to its own tab.
     */
    public static final String ACTION_REFRESH_INBOX_MESSAGES = "refresh_messages";
    public static final String ACTION_REFRESH_SENT_MESSAGES = "refresh_sent_messages";

    private TabLayout tabLayout;

    private InboxMessagesTab inboxTab;
    private OutboxMessagesTab outboxTab;

    private BottomMenu menu;
    private View viewRoot;

    /**
     * The host activity is cast in onAttach, so it must implement PrvMessageCommands or attaching
     * throws ClassCastException.
     */
    private PrvMessageCommands activityCallback;

    /**
     * A single instance is reused, so every registration in onResume is matched by an
     * unregistration in onPause.
     */
    private RefreshReceiver refreshReceiver = new RefreshReceiver();

    private void initTabs(View rootView, Bundle savedInstanceState) {

        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout_prv_messages);

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.pager_prv_messages);
        viewPager.setAdapter( new PrvMessagesTabAdapter() );

        // setupWithViewPager builds the tabs from the pager adapter's pages, so tab positions
        // match pages.
        tabLayout.setupWithViewPager(viewPager);

        int defaultTab = 0;
        if (savedInstanceState != null) {
            // Defaults to the first tab (inbox) when there is no saved state or no stored value.
            defaultTab = savedInstanceState.getInt(BUNDLE_CURRENT_TAB, 0);
        }
        TabLayout.Tab tab = tabLayout.getTabAt(defaultTab);
        tab.select();
    }

    @Override
    public void onAttach( Activity activity ) {
        super.onAttach(activity);

        activityCallback = (PrvMessageCommands)activity;

    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an open bottom menu; returning false lets the default back handling
        // run otherwise.
        if( menu != null && menu.isOpen() ) {
            menu.close();
            return true;
        }
        return false;
    }

    @Override
    public void onClick( int id, final Object obj ) {

        // obj is the message attached to the menu with setConnectedObject in extraButtonClick.
        PrvMessage message = (PrvMessage)obj;

        switch (id) {
            case MENU_DELETE:
                // The activity is captured now because the delete response arrives later, from
                // inside the request listener.
                final BaseActivity activity = (BaseActivity)getActivity();

                DeleteMessage request = new DeleteMessage(message.id, new RequestListener<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        // A message without a sender is a sent one, so only the sent tab is
                        // reloaded; otherwise the inbox is reloaded.
                        if( message.from == null ) {
                            activity.sendBroadcast( new Intent( ACTION_REFRESH_SENT_MESSAGES).setPackage( activity.getPackageName()) );
                        } else {
                            activity.sendBroadcast( new Intent( ACTION_REFRESH_INBOX_MESSAGES).setPackage( activity.getPackageName()) );
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                        Application.getInstance().showToast(R.string.prv_message_delete_error, true);
                    }
                });
                RequestManager.getInstance().doRequest(request);
                break;
            case MENU_BLOCK:
                // Block and the two reports only show a toast with the result and do not change
                // either list.
                RequestManager.getInstance().doRequest(new PostBlockSender( message.id, new RequestListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Application.getInstance().showToast(R.string.prv_message_reported_blocked, true);
                    }
                    @Override
                    public void onError(int errorCode) {
                        Application.getInstance().showToast(R.string.prv_message_report_error, true);
                    }
                }));
                break;
            case MENU_SPAM:
                RequestManager.getInstance().doRequest(new PostReportSpam( message.id, new RequestListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Application.getInstance().showToast(R.string.prv_message_reported_spam, true);
                    }
                    @Override
                    public void onError(int errorCode) {
                        Application.getInstance().showToast(R.string.prv_message_report_error, true);
                    }
                }));
                break;
            case MENU_FRAUD:
                RequestManager.getInstance().doRequest(new PostReportFraud( message.id, new RequestListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Application.getInstance().showToast(R.string.prv_message_reported_fraud, true);
                    }
                    @Override
                    public void onError(int errorCode) {
                        Application.getInstance().showToast(R.string.prv_message_report_error, true);
                    }
                }));
                break;
            case MENU_REPLY:
                PrvMessagesMenuManager.reply((BaseActivity) getActivity(), message);
                break;
            // This item is only added when message.from is set, so the sender's name and id can be
            // read here; folder id "0" goes with them to OtherFilesActivity.
            case MENU_GO:
                Intent intent = new Intent( getActivity(), OtherFilesActivity.class );
                intent.putExtra("BaseTreeFragment_folderid", "0");
                intent.putExtra("BaseTreeFragment_foldername", message.from.name );
                intent.putExtra("BaseTreeFragmentuser_id", message.from.id );
                startActivity( intent );
                break;
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_prv_messages, container, false);

        viewRoot = v;

        // Both tabs get the same root view; their constructors set up their lists and start the
        // refresh spinner, but loading only begins in onStart.
        inboxTab = new InboxMessagesTab( v );
        outboxTab = new OutboxMessagesTab( viewRoot );

        initTabs(v, savedInstanceState);

        return v;
    }

    @Override
    public void onPause() {
        // Refresh broadcasts sent while the fragment is paused are not received.
        getActivity().unregisterReceiver( refreshReceiver );
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intfil = new IntentFilter();
        intfil.addAction( ACTION_REFRESH_INBOX_MESSAGES );
        intfil.addAction( ACTION_REFRESH_SENT_MESSAGES );
        getActivity().registerReceiver( refreshReceiver, intfil );

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt( BUNDLE_CURRENT_TAB, tabLayout.getSelectedTabPosition() );

        // Cancelling clears each tab's request, so a later reload is not blocked by the
        // one-request guard.
        inboxTab.cancelRequest();
        outboxTab.cancelRequest();
    }

    @Override
    public void onStart() {
        super.onStart();

        // reload cancels any pending load and fetches page 1, so returning to the screen always
        // shows fresh first pages.
        inboxTab.reload();
        outboxTab.reload();

    }

    @Override
    public void onStop() {
        super.onStop();

        inboxTab.cancelRequest();
        outboxTab.cancelRequest();

        if( menu != null ) {
            // The menu is closed so it is not left open over a stopped screen.
            menu.close();
        }
    }


    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {

            // The intent filter holds only these two actions, so no other action reaches this
            // switch.
            switch( arg1.getAction() ) {
                case ACTION_REFRESH_INBOX_MESSAGES:
                    inboxTab.reload();
                    break;
                case ACTION_REFRESH_SENT_MESSAGES:
                    outboxTab.reload();
                    break;
            }
        }
    }



    /**
     * Holds one tab's list state; a non-null request means a load is in flight, and page is the
     * last page requested.
     */
    private abstract class MessagesTab {

        private PrvMessagesAdapter adapter;
        private ListView listView;
        private SwipeRefreshLayout swipeRefresh;

        private BaseGsonRequest< PrvMessages > request;

        private int page = 1;
        private int tabPosition;

        private View emptyView;

        MessagesTab( PrvMessagesAdapter.MESS_MODE adapterMode, View rootView, int listViewId, int swipeRefreshLayoutId, int emptyViewId, int position ) {

            tabPosition = position;

            emptyView = rootView.findViewById( emptyViewId );

            initList(adapterMode, rootView, listViewId, swipeRefreshLayoutId);

            // Passing true keeps the list visible and the empty view hidden until the first load
            // answers.
            updateEmpty( true );

        }


        private void initList( PrvMessagesAdapter.MESS_MODE adapterMode, View rootView, int listViewId, int swipeRefreshLayoutId ) {

            listView = (ListView)rootView.findViewById( listViewId );
            adapter = new PrvMessagesAdapter( getAttachedActivity(), adapterMode);
            adapter.setOnExtraButtonClickListener(new PrvMessagesAdapter.OnClickListenerPrvMess() {
                @Override
                public void onClick(PrvMessage item) {
                    extraButtonClick(item);
                }
            });
            adapter.setOnItemClickListener(new PrvMessagesAdapter.OnClickListenerPrvMess() {
                @Override
                public void onClick(PrvMessage item) {
                    // The activity opens the message first; the list is redrawn only when setRead
                    // reports that the read state changed.
                    activityCallback.showMessage(item);
                    if( adapter.setRead(item) ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            adapter.setLoadingItemVisibleListener( new OnLoadingItemVisibleListener() {
                @Override
                public void loadingViewShown() {
                    // Showing the loading row at the end of the list asks for the next page; the
                    // guard in requestMessagesData drops this while another load is running.
                    requestMessagesData( page + 1 );
                }
            });

            listView.setAdapter(adapter);

            swipeRefresh = (SwipeRefreshLayout)rootView.findViewById( swipeRefreshLayoutId );
            swipeRefresh.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    reload();

                }
            });
            // The spinner stays on from construction until the first load finishes.
            swipeRefresh.setRefreshing( true );
        }

        private void requestMessagesData( final int pageToLoad ) {

            // Only one load per tab runs at a time; reload and cancelRequest clear request first
            // so a page-1 load is never dropped.
            if( request != null ) {
                return;
            }

            // The page is recorded before sending, e.g. with page 3 shown, the loading row asks
            // for 4, page becomes 4, and a later scroll asks for 5.
            page = pageToLoad;

            if( page == 1 ) {
                swipeRefresh.setRefreshing( true );
            }

            request = createRequest( page );
            request.setListener(new RequestListener<PrvMessages>() {
                @Override
                public void onSuccess(PrvMessages data) {
                    // Clearing request first lets the next page or a reload start from this
                    // callback onward.
                    request = null;
                    // The trailing loading row, which triggers the next page, is shown only while
                    // the server reports more pages.
                    adapter.showLoading( data.isNextPageAvailable );
                    swipeRefresh.setRefreshing( false );

                    // Page 1 replaces the list, as after a refresh or reload; later pages are
                    // appended.
                    if( pageToLoad == 1 ) {
                        adapter.newData( data.items );
                    } else {
                        adapter.addData( data.items );
                    }

                    // Only the visible tab reports its newest first item to the activity, and only
                    // when the list is not empty.
                    if( tabLayout.getSelectedTabPosition() == tabPosition && adapter.getAdapterData().size() > 0 ) {
                        activityCallback.onMessagesLoaded( (PrvMessage) adapter.getAdapterData().get(0) );
                    }

                    updateEmpty( false );
                }

                @Override
                public void onError(int errorCode) {
                    request = null;
                    // Hiding the loading row on failure stops it from staying on screen, and
                    // updateEmpty shows the empty view if no items are loaded.
                    adapter.showLoading( false );
                    swipeRefresh.setRefreshing( false );
                    updateEmpty( false );

                }
            });
            RequestManager.getInstance().doRequest( request );
        }

        /**
         * The parameter shadows the request field; true means a load is pending, which keeps the
         * list shown even when it has no items.
         */
        private void updateEmpty( boolean request ) {
            if( request || adapter.getCount() > 0 ) {
                emptyView.setVisibility( View.GONE );
                listView.setVisibility( View.VISIBLE );
            } else {
                emptyView.setVisibility( View.VISIBLE );
                listView.setVisibility( View.GONE );
            }
        }
        /**
         * Subclasses build the inbox or outbox request for a page; requestMessagesData sets the
         * listener afterwards.
         */
        abstract BaseGsonRequest< PrvMessages > createRequest( final int page );

        void cancelRequest() {
            if( request != null) {
                request.cancel();
                request = null;
            }
        }

        void reload() {
            cancelRequest();
            requestMessagesData(1);
        }
    }

    private class InboxMessagesTab extends MessagesTab {

        InboxMessagesTab( View rootView ) {
            // Position 0 must match the inbox tab's index, because it is compared with the
            // selected tab before onMessagesLoaded is called.
            super( PrvMessagesAdapter.MESS_MODE.INBOX, rootView, R.id.lv_prv_inbox_messages,
                    R.id.prv_messages_inbox_swipe_refresh_layout, R.id.inbox_empty, 0 );
        }

        @Override
        BaseGsonRequest< PrvMessages > createRequest(int page) {
            return new GetInboxMessagesRequest( page, null );
        }

    }

    private class OutboxMessagesTab extends MessagesTab {

        OutboxMessagesTab( View rootView) {
            // Position 1 must match the sent tab's index in the pager for the same check.
            super( PrvMessagesAdapter.MESS_MODE.OUTBOX, rootView, R.id.lv_prv_messages_outbox,
                    R.id.prv_messages_outbox_swipe_refresh_layout, R.id.sent_empty, 1 );
        }

        @Override
        BaseGsonRequest< PrvMessages > createRequest( int page ) {
            return new GetOutboxMessagesRequest( page, null );
        }
    }


    /**
     * Sent messages (no sender) get only Delete; received ones also get Reply, Block, Spam, Fraud
     * and the sender's files. The menu is kept in a field so onBackPressed and onStop can close
     * it, and the message is attached so onClick gets it back.
     */
    private void extraButtonClick( final PrvMessage message ) {

        BottomMenu.Builder builder = new BottomMenu.Builder( viewRoot );
        if(message.from != null) {
            builder.addItem( MENU_REPLY, R.drawable.ic_bottom_reply, getContext().getString(R.string.prv_message_reply) );
        }
        builder.addItem( MENU_DELETE, R.drawable.ic_bottom_delete, getContext().getString(R.string.prv_message_menu_delete) );
        if(message.from != null) {
            builder.addItem( MENU_BLOCK, R.drawable.ic_bottom_block, getContext().getString(R.string.prv_message_menu_block_sender) );
            builder.addItem( MENU_SPAM, R.drawable.ic_bottom_spam, null, getContext().getString(R.string.prv_message_menu_report_spam), false );
            builder.addItem( MENU_FRAUD, R.drawable.ic_bottom_fake, null, getContext().getString(R.string.prv_message_menu_report_fraud), false );
            builder.addItem( MENU_GO, R.drawable.ic_bottom_goto_user, getContext().getString( R.string.menu_bottom_sheet_go_to_user_files ), message.from.name, true );
        }
        builder.showHeader(false);
        menu = builder.build();
        menu.setConnectedObject(message);
        menu.setListener( this );
        menu.open();
    }

}
