/*
 * Builds the purchase screen. It inflates the layout, caches the product and subscription views,
 * shows a loading dialog, puts a link into the footer text and logs the progress of WorkManager
 * work tagged "abc". Between onStart and onStop the fragment is registered on EventBus for
 * PurchaseFinish events. prepareSubscriptionVisible depends on onCreateView having filled the view
 * fields first; until then its null-checked calls change nothing.
 */
package com.talrovel.z.views.purchase

import android.app.ProgressDialog
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.talrovel.Application
import com.talrovel.R
import com.talrovel.events.PurchaseFinish
import com.talrovel.managers.RemoteConfigManager
import com.talrovel.managers.SessionManager
import com.talrovel.utils.GAUtils
import dagger.hilt.android.AndroidEntryPoint
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import androidx.fragment.app.Fragment

@AndroidEntryPoint(Fragment::class)
class PurchaseFragment : Hilt_PurchaseFragment(), View.OnClickListener {
    private var productsLayout: LinearLayout? = null
    private var progressDialog: ProgressDialog? = null

    private var subscriptionLayout: View? = null
    private var subscriptionPrice: TextView? = null
    private var subscriptionActive: TextView? = null

    private val viewModel: PurchaseViewModel by viewModels()

    private fun dismissProgressDialog() {
        // The field is cleared even when no dialog is held, so the next onCreateView check creates
        // a fresh dialog.
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
        progressDialog = null
    }

    override fun onClick(view: View) {

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_purchase, container, false)
        productsLayout = view.findViewById(R.id.purchase_products) as LinearLayout
        subscriptionLayout = view.findViewById(R.id.purchase_subscription_layout)
        subscriptionPrice = view.findViewById(R.id.purchase_subscription_price) as TextView
        subscriptionActive = view.findViewById(R.id.purchase_subscription_active) as TextView
        subscriptionPrice?.setOnClickListener(this)

        // A dialog is created only when none is held, so a recreated view does not add a second
        // dialog while one is still set.
        if (progressDialog == null) progressDialog = ProgressDialog.show(
            activity,
            "",
            requireContext().getString(R.string.dialog_loading)
        )

        val textView = view.findViewById(R.id.purchase_products_footer) as TextView
        // The #URL# placeholder in the string resource is replaced before HTML parsing, so the
        // link is rendered as markup.
        val url = "https://files.example/action/transfer/info"
        textView.text = Html.fromHtml(
            requireActivity().getString(R.string.purchase_footer_transfer).replace("#URL#", url)
        )
        // The application context keeps the WorkManager lookup independent of this fragment's
        // activity.
        val workInfosByTagLiveData = WorkManager.getInstance(
            Application.getInstance().applicationContext
        )
            .getWorkInfosByTagLiveData("abc")
        // With viewLifecycleOwner, updates stop once the view is destroyed.
        workInfosByTagLiveData.observe(viewLifecycleOwner, { workInfos: MutableList<WorkInfo> ->
            val workInfo = workInfos.firstOrNull()
            val progress = workInfo?.progress
            // Only the first WorkInfo is read. numer is null when no work exists and -1 when the
            // progress data has no "numer" key.
            val numer = if (workInfo == null || progress == null) null else progress.getInt(
                "numer", -1
            )
            Log.i("zzz", "proges $numer")
        })
        return view
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: PurchaseFinish?) {

    }

    override fun onStart() {
        super.onStart()
        GAUtils.trackScreen(GAUtils.SCREEN.PAYMENTS)
        // This registration pairs with the unregister in onStop; EventBus throws if the same
        // subscriber is registered twice.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    fun prepareSubscriptionVisible() {
        // When remote config disables subscriptions, both views are hidden and session state is
        // never checked.
        if (!RemoteConfigManager.getInstance().isSubscriptionActRemote) {
            subscriptionLayout?.visibility = View.GONE
            subscriptionPrice?.visibility = View.GONE
            return
        }

        // Unlimited transfer shows the active label in place of the price; otherwise the price is
        // shown.
        if (SessionManager.getInstance().isUnlimitedTransfer) {
            subscriptionPrice?.visibility = View.GONE
            subscriptionActive?.visibility = View.VISIBLE
        } else {
            subscriptionPrice?.visibility = View.VISIBLE
            subscriptionActive?.visibility = View.GONE
        }
    }
}
