/*
 * Shows a purchase overlay for one publication and starts a store purchase when the user picks a
 * product. On attach it posts UI setup to the main thread, wires the login, GDPR and terms links,
 * registers a callback with the ProductHandler singleton and asks it to load products for the key
 * read from module properties. ProductHandler then calls back to set up billing or process
 * purchases, to deliver product details, to toggle the progress bar or to open the publication.
 * Details are matched to the loaded products and shown as BuyItems, and tapping one launches the
 * billing flow. Detaching clears the stored PublicationKey in two configurations.
 */
package com.velrotor.hybrid.module.profile

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.velrotor.core.ApplicationCoreModuleContainerUXInterface
import com.velrotor.core.Core
import com.velrotor.core.NavigationHelper
import com.velrotor.core.publication.PublicationKey
import com.velrotor.core.util.ThemeColor
import com.velrotor.core.util.ThemeFont
import com.velrotor.hybrid.Module
import com.velrotor.hybrid.NativeMapper
import com.velrotor.hybrid.R
import com.velrotor.hybrid.applyBodyAndStroke
import com.velrotor.hybrid.applyFontTheme
import com.velrotor.hybrid.applyTintTheme
import com.velrotor.hybrid.purchase.BuyAdapter
import com.velrotor.hybrid.purchase.BuyItem
import com.velrotor.hybrid.purchase.BuyItemClickCallback
import com.velrotor.hybrid.purchase.ProductHandler
import com.velrotor.hybrid.purchase.VLProduct
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Acts as its own BuyItemClickCallback, so taps in BuyAdapter come back through onItemClicked to
 * launchPurchaseFlow.
 */
class BuyModule(container: ApplicationCoreModuleContainerUXInterface, moduleId: String, context: Context, lifecycle: Lifecycle) : Module(container, moduleId, context, lifecycle), BuyItemClickCallback {
    /**
     * Inflates the overlay into this module view; the lookups below use !!, so a missing id throws
     * while the module is being constructed.
     */
    private val moduleView: View = View.inflate(context, R.layout.overlay_buy_modal, this)
    private val buyLabel: TextView = moduleView.findViewById(R.id.buy_label)!!
    private val buySubtext: TextView = moduleView.findViewById(R.id.buy_subtext)!!
    private val loginButtonIcon: ImageView = moduleView.findViewById(R.id.buy_login_icon)!!
    private val loginButtonChevron: ImageView = moduleView.findViewById(R.id.buy_login_chevron)!!
    private val goToLoginLayout: ConstraintLayout = moduleView.findViewById(R.id.go_to_login)!!
    private val goToLoginText: TextView = moduleView.findViewById(R.id.go_to_login_text)!!
    private val alreadyAccountText: TextView = moduleView.findViewById(R.id.already_account_text)!!
    private val buyButtonsGroupContainer : RecyclerView = moduleView.findViewById(R.id.buy_groups_container)!!
    private val gdprLink: TextView = moduleView.findViewById(R.id.gdpr)!!
    private val termsOfUseLink: TextView = moduleView.findViewById(R.id.terms_of_use)!!
    /**
     * Same go_to_login view as goToLoginLayout: that field gets the click listener and this one
     * gets the themed body and stroke.
     */
    private val loginButtonLayout : ConstraintLayout = moduleView.findViewById(R.id.go_to_login)!!

    private lateinit var buyButtonsAdapter: BuyAdapter
    /**
     * Looked up without !!, so callers assert non-null with mProgressBar!! when they use it.
     */
    private val mProgressBar = moduleView.findViewById<ProgressBar>(R.id.buy_screen_progress_bar)
    /**
     * Filled by loadProducts from the module property; while it is null no products are requested.
     */
    var publicationKey: PublicationKey? = null
    /**
     * Makes openPublication navigate at most once per module instance, even if ProductHandler
     * reports it repeatedly.
     */
    private var openingPublication = false
    /**
     * Only ever appended to here, so details from earlier batches still take part in matching
     * later batches.
     */
    private val mProductDetails: MutableList<ProductDetails> = ArrayList()

    // -- Module Events --

    override fun themeProperties(): List<String> {
        // Each theme constant is mapped to its key string.
        return listOf(
            ThemeColor.BRAND_PRIMARY,
            ThemeFont.MENU_DETAIL,
            ThemeFont.MENU_H2,
            ThemeFont.MENU_H1,
            ThemeFont.MODULE_CONTENT_H3,
            ThemeFont.MODULE_CONTENT_H4,
            ThemeFont.MODULE_CONTENT_BODY,
            ThemeFont.UNIVERSE_SUB_TITLE,
            ThemeFont.BUTTON_MEDIUM,
            ThemeColor.BRAND_ACCENT,
            ThemeColor.CONTENT_ELEMENT_ACCENT,
            ThemeColor.CONTENT_HEADER,
            ThemeColor.CARD_BACKGROUND,
            ThemeColor.CONTENT_TERTIARY,
            ThemeColor.CONTAINER_BACKGROUND,
            ThemeFont.MENU_BODY
        ).map { it.key }
    }

    override fun attached() {
        // The posted block runs after super.attached() below; buyButtonsAdapter is lateinit and
        // set only here, so setupButtonsFromProvisionalProducts must not run before this block
        // does.
        Handler(Looper.getMainLooper()).post {
            buyButtonsAdapter = BuyAdapter(this, moduleId)
            buyButtonsGroupContainer.adapter = buyButtonsAdapter

            buyLabel.text = Core.translate("Get access to exclusive content and always be up-to-date with the latest news")
            buySubtext.text = Core.translate("An active subscription is required to view this content")
            goToLoginLayout.setOnClickListener {
                Core.applicationCore.navigateTo(".Pages.1")
            }
            goToLoginText.text = Core.translate("Log in")
            alreadyAccountText.text = Core.translate("If you already have an account click here to login")

            gdprLink.text = Core.translate("GDPR")
            gdprLink.setOnClickListener {
                Core.applicationCore.navigateTo("Viewer:container(containerId=BuyPrivacyContainer)")
            }

            termsOfUseLink.text = Core.translate("Terms of use")
            termsOfUseLink.setOnClickListener {
                Core.applicationCore.navigateTo("Viewer:container(containerId=TermsContainer)")
            }

            // Called last so the adapter and callback targets exist before ProductHandler can
            // respond.
            loadProducts()
        }
        super.attached()
    }

    public override fun applyTheme() {
        buyLabel.applyFontTheme(module.getThemeFont(ThemeFont.MENU_H1, ThemeColor.CONTENT_HEADER))
        buySubtext.applyFontTheme(module.getThemeFont(ThemeFont.MENU_BODY, ThemeColor.CONTENT_TERTIARY))
        goToLoginText.applyFontTheme(module.getThemeFont(ThemeFont.MENU_H2, ThemeColor.CONTENT_HEADER))
        alreadyAccountText.applyFontTheme(module.getThemeFont(ThemeFont.MENU_BODY, ThemeColor.CONTENT_HEADER))
        gdprLink.applyFontTheme(module.getThemeFont(ThemeFont.MENU_DETAIL, ThemeColor.BRAND_PRIMARY))
        termsOfUseLink.applyFontTheme(module.getThemeFont(ThemeFont.MENU_DETAIL, ThemeColor.BRAND_PRIMARY))
        val brandPrimary = module.getThemeColor(ThemeColor.BRAND_PRIMARY)
        // The spinner drawable is tinted with the brand primary color through NativeMapper.
        mProgressBar!!.indeterminateDrawable?.setTint(NativeMapper.getColor(brandPrimary))
        loginButtonIcon.applyTintTheme(module.getThemeColor(ThemeColor.CONTENT_HEADER))
        loginButtonChevron.applyTintTheme(module.getThemeColor(ThemeColor.CONTENT_HEADER))
        loginButtonLayout.applyBodyAndStroke(module.getThemeColor(ThemeColor.CONTAINER_BACKGROUND), module.getThemeColor(ThemeColor.CONTENT_TERTIARY))
    }

    // -- Buy Logic --

    private fun loadProducts() {
        // Routes ProductHandler events back into this module; onProductsLoaded stores the list on
        // the singleton and then continues on the main looper.
        val productListener = object : ProductHandler.ProductHandlerCallback {
            override fun onProductsLoaded(productList: List<VLProduct>) {
                ProductHandler.getInstance().mProducts = productList
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    onNewProductsLoaded()
                }
            }
            override fun showAvailableProducts() {
                showNewAvailableProducts()
            }
            override fun setupProductButtons(productDetailsList: List<ProductDetails>) {
                setupButtonsFromProvisionalProducts(productDetailsList)
            }
            override fun setProgress(visible: Boolean) {
                setNewProgress(visible)
            }
            override fun openPublication(publicationKey: PublicationKey) {
                if (!openingPublication) {
                    openingPublication = true
                    // Replaces the current screen with the viewer spread built for this key, with
                    // "1" as the second argument to buildViewerSpread, then releases the "spread"
                    // navigation lock.
                    Core.applicationCore.navigateTo("Application:popAndNavigateTo(path='${NavigationHelper.buildViewerSpread(publicationKey.urlValue(), "1")}')")
                    Core.applicationCore.releaseLocalNavigationLock("spread")
                }
            }
        }
        ProductHandler.getInstance().setCallbackListener(productListener)
        // If the property is absent or cannot be parsed into a key, publicationKey stays null and
        // loading stops here.
        val keyFromUrl = module.getPropertyString("PublicationKey", "")
        publicationKey = PublicationKey.fromUrlValueOrNull(keyFromUrl)
        if (publicationKey != null) {
            ProductHandler.getInstance().loadProducts(publicationKey!!)
        }
    }

    /**
     * The first load creates the shared billing client; once it exists, later loads go straight to
     * processing purchases.
     */
    fun onNewProductsLoaded() {
        if (ProductHandler.mBillingClient == null) {
            ProductHandler.getInstance().setupBilling(context)
        } else {
            showNewAvailableProducts()
        }
    }

    fun showNewAvailableProducts() {
        // Runs processPurchases on the IO dispatcher in GlobalScope, so the work is not cancelled
        // with this module's lifecycle.
        GlobalScope.launch(Dispatchers.IO) {
            ProductHandler.getInstance().processPurchases()
        }
    }

    /**
     * Makes both views visible, clears the explanation text and lets the URL view handle link taps
     * through LinkMovementMethod; either view may be null and is then skipped.
     */
    private fun setupSubscriptionExplanationText(cancelExplained: TextView?, cancelUrl: TextView?) {
        cancelExplained?.let {
            it.visibility = View.VISIBLE
            it.text = ""
        }
        cancelUrl?.let {
            it.visibility = View.VISIBLE
            it.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    private fun setNewProgress(visible: Boolean) {
        mProgressBar!!.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Synchronized on this instance so concurrent batches do not interleave appends to
     * mProductDetails.
     */
    @Synchronized
    fun setupButtonsFromProvisionalProducts(productDetailsList: List<ProductDetails>) {
        for (prod in productDetailsList) {
            mProductDetails.add(prod)
        }
        val buyItemList = mutableListOf<BuyItem>()
        // Output order follows mProducts, not the arrival order of details. With products [A, B]
        // and details [B, A], the items are [A, B] and the list shown is [B, A]. A product with no
        // matching detail is left out, and break stops a second BuyItem for duplicate details.
        for (product in ProductHandler.getInstance().mProducts) {
            for (productDetails in mProductDetails) {
                if (productDetails.productId == product.productId) {
                    buyItemList.add(BuyItem(productDetails))
                    break
                }
            }
        }
        // The list is built before switching to Main; the UI thread only hides the spinner and
        // submits it.
        GlobalScope.launch(Dispatchers.Main) {
            setNewProgress(false)
            buyButtonsAdapter.submitList(buyItemList.reversed())
        }
    }

    // -- Android Billing --

    private fun launchPurchaseFlow(productDetails: BuyItem) {
        try {
            val productType = productDetails.productDetails.productType
            val productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails.productDetails)
            // Every offer token is set in turn, so the last offer wins. With offers [base, trial],
            // the trial token goes into the flow.
            if (productType == BillingClient.ProductType.SUBS) {
                val offerDetailsList = productDetails.productDetails.subscriptionOfferDetails
                offerDetailsList?.let { offerDetails ->
                    if (offerDetails.isNotEmpty()) {
                        for (offerDetail in offerDetails) {
                            val offerToken = offerDetail.offerToken
                            productDetailsParamsBuilder.setOfferToken(offerToken)
                        }
                    }
                }
            }
            val productDetailsParams = productDetailsParamsBuilder.build()
            val billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productDetailsParams)).build()
            // Needs the module context to be an Activity. If the shared client is still null,
            // nothing launches and a null result is logged.
            val billingResult = ProductHandler.mBillingClient?.launchBillingFlow(context as Activity, billingFlowParams)
            Core.log("billingResult: $billingResult")
        } catch (e: Exception) {
            setNewProgress(false)
        }
    }

    override fun onItemClicked(element: BuyItem) {
        launchPurchaseFlow(element)
    }

    override fun detachModuleConfiguration() {
        super.detachModuleConfiguration()
        // The detached flag keeps module.detach() from running twice.
        if (!this.isDetached()) {
            this.setDetached(true)
            this.module.detach()
        }
        // Resets PublicationKey for LoginContainer and for this module so a later open starts
        // without the old key; both completion callbacks are empty.
        Core.configurationCore.updateConfigurationAtId("LoginContainer", mapOf<String, Any>("PublicationKey" to "")) {}
        Core.configurationCore.updateConfigurationAtId(this.moduleId, mapOf<String, Any>("PublicationKey" to "")) {}
    }
}
