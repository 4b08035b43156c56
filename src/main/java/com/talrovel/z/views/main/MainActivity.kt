/*
 * Hosts the home screen: users who are not logged in are sent to the authentication screen, and
 * everyone else gets MainFragment in the base frame. onCreate records a page event, checks the
 * session and, only on a fresh start, pushes the fragment and may show the welcome settings
 * dialog. A pending account-info request is cancelled in onPause.
 */
package com.talrovel.z.views.main

import android.content.Intent
import android.os.Bundle
import com.talrovel.R
import com.talrovel.database.SettingsTable
import com.talrovel.fragments.NavigationLeftFragment
import com.talrovel.fragments.dialog.DialogWelcomeSettings
import com.talrovel.managers.SessionManager
import com.talrovel.requestsgson.async.GetAccountInfo
import com.talrovel.utils.Gemius
import com.talrovel.z.views.BaseActivity
import com.talrovel.z.views.auth.AuthenticationActivity

class MainActivity : BaseActivity() {

    /**
     * Cancelled and cleared in onPause.
     */
    private var accountInfoRequest: GetAccountInfo? = null

    override fun getMenuPosition(): NavigationLeftFragment.MenuPosition? {
        return NavigationLeftFragment.MenuPosition.HOME
    }

    override fun getFragmentFrameId() = R.id.base_fragment_frame

    override fun getLayoutId() = R.layout.activity_main

    override fun onPause() {
        if (accountInfoRequest != null) {
            accountInfoRequest!!.cancel()
            accountInfoRequest = null
        }

        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Gemius.partialPageEvent("page_main")

        val session = SessionManager.getInstance()
        if (!session.userIsLogged) {
            val authIntent = Intent(this@MainActivity, AuthenticationActivity::class.java)
            // CLEAR_TASK together with NEW_TASK empties the back stack, so Back cannot return to
            // this screen; finish and return stop the rest of onCreate.
            authIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(authIntent)
            finish()
            return
        }

        // Skipped when state is restored, so the fragment is not pushed again and the dialog is
        // not shown again after recreation.
        if (savedInstanceState == null) {
            rightFragmentsManager?.nextFragment(MainFragment::class.java, null, true)
            showBackupDialog()
        }
    }

    private fun showBackupDialog() {
        val dbSettings = SettingsTable()
        val settings = dbSettings.settings
        val sessionManager = SessionManager.getInstance()
        // The dialog is shown only on the first login, and the flag is cleared at once so it
        // appears a single time. The settings read above are then written back unchanged.
        if (sessionManager.isLoggedFirstTime) {
            DialogWelcomeSettings().show(supportFragmentManager, null)
            sessionManager.setLoggedFirstTime(false)
            dbSettings.updateSettings(settings)
        }
    }
}
