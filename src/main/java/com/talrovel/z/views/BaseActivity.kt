/*
 * Base screen that wires a layout, a fragment container, an optional navigation drawer and a
 * toolbar manager, then forwards lifecycle, menu, back, result and intent callbacks to those
 * helpers. Subclasses choose the layout, the frame and the menu position. While a user is logged
 * in, each start registers billing listeners under the class name and refreshes account transfer
 * data, and each stop removes them. Downloads first pass a storage permission check, and the items
 * wait in a field until the permission result arrives.
 */
package com.talrovel.z.views

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.talrovel.Application
import com.talrovel.R
import com.talrovel.download.DownloadService
import com.talrovel.events.PurchaseFinish
import com.talrovel.events.PurchasesUpdated
import com.talrovel.fragments.NavigationLeftFragment
import com.talrovel.interfaces.BillingViewListener
import com.talrovel.interfaces.RequestListener
import com.talrovel.interfaces.purchase.PurchaseUpdateTransferInfoListener
import com.talrovel.managers.BillingManager
import com.talrovel.managers.NotificationManager
import com.talrovel.managers.RequestManager
import com.talrovel.managers.SessionManager
import com.talrovel.managers.ToolbarManager
import com.talrovel.models.DownloadListItem
import com.talrovel.requestsgson.async.GetAccountInfo
import com.talrovel.utils.FragmentsManager
import com.talrovel.utils.GAUtils
import com.talrovel.utils.ScreenUtils
import com.talrovel.z.views.auth.AuthenticationActivity
import com.facebook.AppEventsLogger
import dagger.hilt.android.AndroidEntryPoint
import java.util.ArrayList
import org.greenrobot.eventbus.EventBus
import androidx.appcompat.app.AppCompatActivity

/**
 * The superclass is generated by Hilt from the AppCompatActivity named in the annotation.
 */
@AndroidEntryPoint(AppCompatActivity::class)
abstract class BaseActivity : Hilt_BaseActivity() {

    //region Fields
    companion object {
        /**
         * Matched in onRequestPermissionsResult to resume a pending download.
         */
        private const val REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 111
        /**
         * Gravity passed to every drawer check, open and close call in this class.
         */
        const val DRAWER_GRAVITY = 3
    }

    /**
     * Id of the first file in the latest download, kept across recreation through the saved-state
     * Bundle.
     */
    private var mLastDownloadFileId: Long = 0L
    /**
     * Set by each download call and cleared once the permission check passes, so it still holds
     * the items while the permission dialog is open.
     */
    private var mItemsToDownload: ArrayList<DownloadListItem>? = null
    /**
     * Null when the layout has no DrawerLayout, and then every drawer method here does nothing.
     */
    private var mDrawerLayout: DrawerLayout? = null
    private var mInputEt: EditText? = null

    private val BUNDLE_KEY_LAST_DOWNLOAD_FILE = "bundle_key_last_download_file"
    /**
     * Notified after each successful account refresh and handed to BillingManager on start.
     */
    private var mPurchaseListener: PurchaseUpdateTransferInfoListener? = null
    var rightFragmentsManager: FragmentsManager? = null
        private set
    var toolbarManager: ToolbarManager? = null
        private set

    //endregion

    //region Activity Methods
    abstract fun getLayoutId(): Int

    abstract fun getFragmentFrameId(): Int

    abstract fun getMenuPosition(): NavigationLeftFragment.MenuPosition?

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())

        // Initialize fragments
        rightFragmentsManager = FragmentsManager()
        // Receives the saved Bundle here, matching onSaveInstanceState, which hands it the
        // outgoing Bundle.
        rightFragmentsManager!!.onCreate(this, savedInstanceState, getFragmentFrameId())

        // Set orientation for phone only
        if (ScreenUtils.isPhone()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Restore instance state
        if (savedInstanceState != null) {
            // Restores the id written in onSaveInstanceState; getLong yields 0 when the key is
            // absent.
            mLastDownloadFileId = savedInstanceState.getLong(BUNDLE_KEY_LAST_DOWNLOAD_FILE)
        }
        // The safe cast leaves the field null instead of throwing when the view is missing or not
        // a DrawerLayout.
        mDrawerLayout = findViewById<View>(R.id.base_drawer_layout) as? DrawerLayout
        toolbarManager = ToolbarManager(this)
    }

    override fun onStart() {
        super.onStart()
        val session = SessionManager.getInstance()
        // Registration happens only for a logged-in user, keyed by the concrete subclass name,
        // which is the same key onStop removes.
        if (session.userIsLogged) {
            val manager = BillingManager.instance
            manager.setTransferInfoListener(mPurchaseListener, javaClass.name)
            manager.setBillingViewListener(mBillingViewListener, javaClass.name)
            updateTransferInfo()
        }
    }

    override fun onStop() {
        toolbarManager?.onStop()
        val manager = BillingManager.instance
        manager.removeTransferInfoListener(javaClass.name)
        manager.removeBillingViewListener(javaClass.name)
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // With no toolbar manager this returns false, so no options menu is shown.
        return toolbarManager?.onCreateOptionsMenu(menu) ?: false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return toolbarManager?.onOptionsItemSelected(item) ?: false
    }

    /**
     * Titles go to the toolbar manager rather than the framework, and are dropped before onCreate
     * creates it.
     */
    override fun setTitle(title: CharSequence) {
        toolbarManager?.setTitle(title)
    }

    override fun setTitle(titleId: Int) {
        toolbarManager?.setTitle(titleId)
    }

    public override fun onResume() {
        super.onResume()
        // Facebook app events are only activated when an app id is configured
        val facebookAppId = ""
        if (facebookAppId.isNotEmpty()) {
            AppEventsLogger.activateApp(baseContext, facebookAppId)
        }
    }

    fun internalBackPressed(): Boolean {
        return false
    }

    /**
     * The first handler that claims Back wins, in order: open drawer, toolbar manager,
     * internalBackPressed, fragment manager; only if none does, the default behaviour runs.
     */
    override fun onBackPressed() {
        if (mDrawerLayout?.isDrawerOpen(DRAWER_GRAVITY) == true) {
            closeDrawer()
            return
        } else if (toolbarManager?.onBackPressed() == true) {
            return
        } else if (internalBackPressed()) {
            return
        } else if (rightFragmentsManager?.onBackPressed() == true) {
            return
        }
        super.onBackPressed()
    }

    /**
     * Fragment state and the last download id are written here and read back in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        rightFragmentsManager?.onSaveInstanceState(outState)
        outState.putLong(BUNDLE_KEY_LAST_DOWNLOAD_FILE, mLastDownloadFileId)
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        rightFragmentsManager?.onResumeFragments()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        rightFragmentsManager?.onNewIntentFragments(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        rightFragmentsManager?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Locked closed, the drawer cannot be opened by the user until unlockDrawerMenu.
     */
    fun lockDrawerMenu() {
        mDrawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    fun unlockDrawerMenu() {
        mDrawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
    }

    fun addDrawerListener(listener: DrawerLayout.DrawerListener?) {
        if (listener != null) {
            mDrawerLayout?.addDrawerListener(listener)
        }
    }

    fun removeDrawerListener(listener: DrawerLayout.DrawerListener?) {
        if (listener != null) {
            mDrawerLayout?.removeDrawerListener(listener)
        }
    }

    fun openDrawer() {
        if (mDrawerLayout != null) {
            if (!mDrawerLayout!!.isDrawerOpen(DRAWER_GRAVITY)) {
                mDrawerLayout!!.openDrawer(DRAWER_GRAVITY)
            }
        }
    }

    /**
     * Used at the next onStart registration and by any account refresh that completes later.
     */
    fun setPurchaseListener(purchaseListener: PurchaseUpdateTransferInfoListener?) {
        mPurchaseListener = purchaseListener
    }

    private fun showDialog(title: Int, message: Int) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton(android.R.string.ok, null)
        builder.create().show()
    }

    /**
     * Turns billing callbacks into a toast, dialogs and EventBus posts; it is registered with
     * BillingManager in onStart.
     */
    private val mBillingViewListener: BillingViewListener = object : BillingViewListener {
        override fun onEndOfBuyProcess() {
            Application.getInstance().showToast(R.string.toast_purchase_successfully, false)
            EventBus.getDefault().post(PurchaseFinish())
        }

        override fun onSendPaymentToBackendError(error: Int) {}
        override fun onPurchasesUpdated(
            billingResult: BillingResult?,
            purchases: List<Purchase>?
        ) {
            // Nothing is posted for a null billing result; a null purchase list is passed on as
            // is.
            billingResult?.let {
                EventBus.getDefault()
                    .post(PurchasesUpdated(it, purchases))
            }
        }


        override fun onPurchasesUpdatedMessage(title: Int, message: Int) {
            showDialog(title, message)
        }
    }

    private fun updateTransferInfo() {
        val sessionManager = SessionManager.getInstance()
        // getLastGetTransfer receives 30000 ms (30 × SECOND_IN_MILLIS), and while its result is
        // later than now no request is made.
        if (sessionManager.getLastGetTransfer(DateUtils.SECOND_IN_MILLIS * 30) > System.currentTimeMillis()) return

        val getAccountInfo = GetAccountInfo(object :
            RequestListener<GetAccountInfo.AccountInfo?> {
            override fun onSuccess(accountInfo: GetAccountInfo.AccountInfo?) {
                val sessionManager = SessionManager.getInstance()
                // The avatar URL is set even for a null response, and balance, points and the
                // unlimited flag only for a non-null one.
                sessionManager.setAvatarUrl(accountInfo?.avatarUrl)
                accountInfo?.let {
                    sessionManager.setAvailableTransfer(
                        it.balanceInfo, it.pointsinfo, it.hasUnlimitedTransfer
                    )
                }

                // The timestamp is recorded and the listener told for every success, including a
                // null body.
                sessionManager.setLastGetTransfer()
                mPurchaseListener?.onTransferChange()
            }

            override fun onError(error: Int) {
            }
        })
        // onError does nothing, so a failed request leaves the stored timestamp unchanged.
        RequestManager.getInstance().doRequest(getAccountInfo)
    }
    //endregion

    //region Download
    @JvmOverloads
    fun download(downloadItems: ArrayList<DownloadListItem>, showToastMessages: Boolean = false) {
        // Stored before the check so the permission result can resend these items.
        mItemsToDownload = downloadItems
        if (!checkDownloadPath()) {
            return
        }
        for (item in downloadItems) {
            GAUtils.sendEvent(
                " Dialog Download File",
                "Download Start",
                item.mediaType.name + "/" + item.fileExtension
            )
        }
        // The list must not be empty, since the first item's id is read, and only that id is kept.
        setLastDownloadFileId(downloadItems[0].fileId)
        mItemsToDownload = null
        val intent = Intent(this, DownloadService::class.java)
        intent.action = "start_download"
        intent.putParcelableArrayListExtra("download_item", downloadItems)
        intent.putExtra("download_show_toasts", showToastMessages)
        DownloadService.startService(this, intent)
    }

    fun checkDownloadPath(): Boolean {
        // Below API 23 the permission comes with install, so this returns true. From 23 on, a
        // missing grant opens the system request and returns false, and the answer arrives in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                return true
            }
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_CODE_WRITE_EXTERNAL_STORAGE
            )
            return false
        }
        return true
    }

    fun closeDrawer() {
        if (mDrawerLayout != null) {
            if (mDrawerLayout!!.isDrawerOpen(DRAWER_GRAVITY)) mDrawerLayout!!.closeDrawer(
                DRAWER_GRAVITY
            )
        }
    }

    fun setLastDownloadFileId(lastFileId: Long) {
        mLastDownloadFileId = lastFileId
    }

    fun logout() {
        // In order, this stops background audio by broadcast, clears notifications, ends the
        // session and opens authentication.
        sendBroadcast(Intent("AudioBackgroundPlayerService.close"))
        NotificationManager.getInstance().cancelAllNotifications()
        SessionManager.getInstance().logout()
        val intent = Intent(this, AuthenticationActivity::class.java)
        // NEW_TASK with CLEAR_TASK removes every activity in the task, so Back cannot return to a
        // logged-in screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_WRITE_EXTERNAL_STORAGE) {
            // An empty grantResults, as when the request is interrupted, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mItemsToDownload != null) {
                    // The retry uses the default false for showToastMessages; the check now passes
                    // and clears mItemsToDownload.
                    download(mItemsToDownload!!)
                }
            } else {
                Application.getInstance().showToast(getResources()
                        .getString(R.string.toast_no_permission_to_write), false
                )
            }
        }
    }

    fun closeKeyboard() {
        // Also marks the window so the keyboard stays hidden when focus returns.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        val view = currentFocus
        if (view != null) {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        if (mInputEt != null) {
            mInputEt!!.clearFocus()
        }
    }
    //endregion
}
