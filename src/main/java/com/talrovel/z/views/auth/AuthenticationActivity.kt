/*
 * Hosts the sign-in screens: it puts the logo fragment in its own container and opens the login
 * form in the main fragment frame, and it serves the fragments by showing or dismissing a single
 * tracked progress dialog, building a password-remind request whose listener closes that dialog
 * and, on success, shows a confirmation dialog with the email, and moving to the main screen once
 * login succeeds. Leaving the screen in onPause dismisses the dialog and cancels any remind
 * request still held.
 */
package com.talrovel.z.views.auth

import android.content.Intent
import android.os.Bundle
import com.talrovel.R
import com.talrovel.fragments.NavigationLeftFragment
import com.talrovel.fragments.authentication.LogoFragment
import com.talrovel.fragments.dialog.DialogPasswordRemind
import com.talrovel.fragments.dialog.ProgressDialogFragment
import com.talrovel.interfaces.RequestListener
import com.talrovel.requestsgson.async.PostPasswordRemind
import com.talrovel.z.views.main.MainActivity
import dagger.hilt.android.AndroidEntryPoint
import com.talrovel.z.views.BaseActivity

@AndroidEntryPoint(BaseActivity::class)
class AuthenticationActivity : Hilt_AuthenticationActivity() {


    private var progressDialog: ProgressDialogFragment? = null

    private var remindPassRequest: PostPasswordRemind? = null

    override fun getFragmentFrameId(): Int {
        return R.id.fragment_authentication
    }

    override fun getMenuPosition(): NavigationLeftFragment.MenuPosition? {
        return null
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_authentication
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The action bar is hidden on every create, as the auth screens show no toolbar.
        toolbarManager?.hideActionBar()

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragment_auth_img, LogoFragment())
            .commit()

        // The login form is added only on a fresh start; after recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            rightFragmentsManager?.nextFragment(LoginFragment::class.java, null, true)
        }
    }


    fun openMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TASK with NEW_TASK drops this activity from the back stack, so Back from the main
        // screen does not return to the login form.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }


    /**
     * Only the latest request is kept in remindPassRequest, so cancelRequests can reach just that
     * one; both outcomes dismiss the loading dialog.
     */
    fun onRemindPasswdSuccess(login: String, email: String) {
        remindPassRequest = PostPasswordRemind(
            login,
            email,
            object : RequestListener<PostPasswordRemind.PasswordRemindResponse?> {
                override fun onSuccess(result: PostPasswordRemind.PasswordRemindResponse?) {
                    dismissLoadingDialog()
                    showDialogPasswordRemind(email)
                }

                override fun onError(error: Int) {
                    dismissLoadingDialog()
                }
            })
    }

    override fun onPause() {
        cancelRequests()
        super.onPause()
    }

    private fun cancelRequests() {
        dismissLoadingDialog()
        remindPassRequest?.cancel()
    }

    fun showLoadingDialog() {
        // Any dialog already shown is dismissed first, as the field only ever holds one reference
        // and a replaced dialog could no longer be closed.
        dismissLoadingDialog()
        progressDialog = ProgressDialogFragment()
        progressDialog!!.show(supportFragmentManager, null)
    }

    fun dismissLoadingDialog() {
        progressDialog?.dismiss()
    }

    fun showDialogPasswordRemind(email: String) {
        val args = Bundle()
        args.putString("email", email)
        val passwordDialog = DialogPasswordRemind()
        passwordDialog.arguments = args
        passwordDialog.show(supportFragmentManager, null)
    }
}
