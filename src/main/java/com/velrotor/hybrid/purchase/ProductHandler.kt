/*
 * Runs Play Billing for one issue at a time through one shared instance. loadProducts records the
 * issue's key and hands its two products, a subscription and the single issue, to the callback.
 * setupBilling connects a client kept in the companion. processPurchases then asks the store for
 * owned subscriptions and one-time purchases: it opens the issue when one matches mProducts, and
 * otherwise queries store details so the callback can build buttons. A purchase finished in the
 * store's flow reaches purchasesUpdatedListener and takes the same open-or-stop path, and each
 * outcome that doesn't open turns the callback's progress off.
 */
package com.velrotor.hybrid.purchase

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.velrotor.core.Core
import com.velrotor.core.publication.PublicationKey

/**
 * Play Billing for the Buy module: the products of an issue (a subscription to its title and the
 * single issue), their store details, and the purchases the store says are owned. Without a store
 * on the device the billing client never connects, so nothing is offered and nothing is owned.
 */
class ProductHandler private constructor() {

    /**
     * The screen side of the flow; each call goes through a null-safe call, so nothing is reported
     * while no callback is set.
     */
    interface ProductHandlerCallback {
        fun onProductsLoaded(productList: List<VLProduct>)
        fun showAvailableProducts()
        fun setupProductButtons(productDetailsList: List<ProductDetails>)
        fun setProgress(visible: Boolean)
        fun openPublication(publicationKey: PublicationKey)
    }

    interface OnRegistrationFinishedListener {
        fun onRegistrationFinished(didRegister: Boolean)
    }

    /**
     * Products that count as owned in ownsProductOf; this class never assigns it, so while it
     * stays empty no purchase opens the issue.
     */
    var mProducts: List<VLProduct> = emptyList()
    private var callback: ProductHandlerCallback? = null
    /**
     * Set by loadProducts; while it is null, neither a finished purchase nor processPurchases
     * opens anything.
     */
    private var publicationKey: PublicationKey? = null

    private val purchasesUpdatedListener = PurchasesUpdatedListener { result, purchases ->
        val key = publicationKey
        // Only a successful update with a key and a PURCHASED product of mProducts opens the
        // issue; a null purchase list counts as empty, and a pending or cancelled purchase just
        // stops the progress.
        if (result.responseCode == BillingClient.BillingResponseCode.OK && key != null && ownsProductOf(purchases.orEmpty())) {
            callback?.openPublication(key)
        } else {
            callback?.setProgress(false)
        }
    }

    fun setCallbackListener(callback: ProductHandlerCallback) {
        this.callback = callback
    }

    fun loadProducts(publicationKey: PublicationKey) {
        this.publicationKey = publicationKey
        // Progress goes on here; in this class only the failure paths turn it off.
        callback?.setProgress(true)
        callback?.onProductsLoaded(productsOf(publicationKey))
    }

    fun setupBilling(context: Context) {
        val client = BillingClient.newBuilder(context)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        // Stored before connecting, so processPurchases can start queries on it;
        // registerOwnedProducts also waits for isReady.
        mBillingClient = client
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                Core.log("ProductHandler billing setup: ${result.responseCode} ${result.debugMessage}")
                // Only a successful setup lets the screen show products; any other code, such as a
                // device without a store, ends the progress.
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    callback?.showAvailableProducts()
                } else {
                    callback?.setProgress(false)
                }
            }

            // No reconnection is attempted, and the stored client stays in place.
            override fun onBillingServiceDisconnected() {
                Core.log("ProductHandler billing service disconnected")
                callback?.setProgress(false)
            }
        })
    }

    /** Opens the issue when a product of it is owned; otherwise offers the products the store knows. */
    fun processPurchases() {
        // Does nothing until setupBilling has run.
        val client = mBillingClient ?: return
        queryOwned(client) { owned ->
            val key = publicationKey
            if (key != null && ownsProductOf(owned)) {
                callback?.openPublication(key)
            } else {
                // Details are asked for mProducts, so an empty list sends no query and the
                // callback hears nothing further.
                queryDetails(client, mProducts)
            }
        }
    }

    /**
     * Reports whether the store owns any of the given products, or the issue's two products when
     * none are given.
     */
    fun registerOwnedProducts(activity: Activity, publicationKey: PublicationKey, products: List<VLProduct>?, listener: OnRegistrationFinishedListener) {
        val client = mBillingClient
        // Answers false at once, without querying, when there is no client or it hasn't finished
        // connecting.
        if (client == null || !client.isReady) {
            listener.onRegistrationFinished(false)
            return
        }
        val wanted = products ?: productsOf(publicationKey)
        // Unlike ownsProductOf, a purchase counts here in any state, pending included.
        queryOwned(client) { owned ->
            listener.onRegistrationFinished(owned.any { purchase -> purchase.products.any { id -> wanted.any { it.productId == id } } })
        }
    }

    /**
     * For customer demo and catalog 7 the ids are demo followed by SUBSCRIPTION_POSTFIX, and
     * demo_7.
     */
    private fun productsOf(publicationKey: PublicationKey) = listOf(
        VLProduct(publicationKey.customer + VLProduct.SUBSCRIPTION_POSTFIX, VLProduct.SUBSCRIPTION),
        VLProduct("${publicationKey.customer}_${publicationKey.catalog}", VLProduct.SINGLEISSUE)
    )

    private fun ownsProductOf(purchases: List<Purchase>) = purchases.any { purchase ->
        purchase.purchaseState == Purchase.PurchaseState.PURCHASED && purchase.products.any { id -> mProducts.any { it.productId == id } }
    }

    private fun queryOwned(client: BillingClient, result: (List<Purchase>) -> Unit) {
        // Asks for subscriptions first and for one-time products only after that answer, then
        // calls result once with both lists joined; both billing results are ignored, so a failed
        // query adds whatever list it returned.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()) { _, subscriptions ->
            client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()) { _, oneTime ->
                result(subscriptions + oneTime)
            }
        }
    }

    private fun queryDetails(client: BillingClient, products: List<VLProduct>) {
        // Sends one details query per product type: SUBSCRIPTION products as SUBS, every other
        // type as INAPP. With both types present, setupProductButtons is called twice, each time
        // with one type's details, in whatever order the answers come.
        products.groupBy { if (it.type == VLProduct.SUBSCRIPTION) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP }
            .forEach { (type, ofType) ->
                val query = ofType.map { QueryProductDetailsParams.Product.newBuilder().setProductId(it.productId).setProductType(type).build() }
                client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(query).build()) { result, details ->
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        callback?.setupProductButtons(details)
                    } else {
                        callback?.setProgress(false)
                    }
                }
            }
    }

    companion object {
        /**
         * Shared by the whole process; each setupBilling call replaces it.
         */
        var mBillingClient: BillingClient? = null
        /**
         * Built eagerly with the companion, so getInstance always returns this one object.
         */
        private val instance = ProductHandler()

        fun getInstance(): ProductHandler = instance
    }
}
