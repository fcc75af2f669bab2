/*
 * Sells one in-app product through the Play Billing Library and records its ownership in shared
 * preferences. onCreate builds the billing client, starts its connection and then wires up the buy
 * and restore buttons. Both buttons check that the client is ready before they do anything. A
 * purchase first queries the product details and launches the billing flow, and its result comes
 * back through the client's purchases listener. That listener and the restore query both send each
 * purchase to handlePurchase, which grants the entitlement and acknowledges any purchase not yet
 * acknowledged.
 */
package io.awesome.gagtube.activities

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import butterknife.ButterKnife
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetailsParams
import io.awesome.gagtube.R

class PurchaseActivity : AppCompatActivity() {

    /**
     * Set once by setupBillingClient during onCreate and read by every other method, so none of
     * them may run before onCreate has called it.
     */
    private lateinit var billingClient: BillingClient
    /**
     * The whole list goes into the details query, but initiatePurchase only looks for the first
     * entry when it picks what to buy.
     */
    private val skuList = listOf("netube_remove_ads") // Define your SKU IDs here

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = ContextCompat.getColor(this, R.color.youtube_primary_color)
        setContentView(R.layout.activity_purchase)
        ButterKnife.bind(this)

        // Initialize the billing client
        setupBillingClient()

        // Set up your back button
        findViewById<ImageButton>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }
        // startConnection in setupBillingClient returns at once, so a tap before setup finishes
        // gets the not-ready toast instead of a purchase.
        findViewById<Button>(R.id.purchaseButton).setOnClickListener {
            initiatePurchase()
        }
        findViewById<Button>(R.id.restorePurchase).setOnClickListener {
            restorePurchases()
        }
    }

    /**
     * Queries the in-app purchases the client already knows for this account and passes each one
     * to handlePurchase. A restore therefore grants and acknowledges exactly as a new purchase
     * does, and items that are not in the PURCHASED state are ignored there.
     */
    private fun restorePurchases() {
        if (!billingClient.isReady) {
            Toast.makeText(this, "Billing Client not ready", Toast.LENGTH_LONG).show()
            return
        }

        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { billingResult, purchasesList ->
            if (billingResult.responseCode == BillingResponseCode.OK) {
                for (purchase in purchasesList) {
                    handlePurchase(purchase)
                }
            } else {
                Toast.makeText(this, "Could not restore purchases: " + billingResult.responseCode, Toast.LENGTH_LONG).show()
            }
        }
    }
    /**
     * This listener receives the outcome of every flow launched by initiatePurchase. A cancelled
     * flow shows nothing. Any other failure shows the debug message, and so does an OK code that
     * comes with a null purchase list, because it falls through to the last branch.
     */
    private fun setupBillingClient() {
        billingClient = BillingClient.newBuilder(this)
            .setListener { billingResult, purchases ->
                // Handle purchase updates
                if (billingResult.responseCode == BillingResponseCode.OK && purchases != null) {
                    for (purchase in purchases) {
                        handlePurchase(purchase)
                    }
                } else if (billingResult.responseCode == BillingResponseCode.USER_CANCELED) {
                    // User cancelled; nothing to report
                } else {
                    // Handle other errors
                    Toast.makeText(this, "Error: " + billingResult.debugMessage, Toast.LENGTH_LONG).show()
                }
            }
            .enablePendingPurchases()
            .build()

        // Both callbacks here only print and change no state, so readiness is known only through
        // isReady, which the buy and restore paths check.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    // Billing client is ready.
                    println("dest")
                }
            }

            override fun onBillingServiceDisconnected() {
                println("dest2")
            }
        })
    }

    /**
     * Purchasing takes two async steps: the details query must succeed and contain the product,
     * because the flow parameters are built from the returned SkuDetails.
     */
    private fun initiatePurchase() {
        if (!billingClient.isReady) {
            Toast.makeText(this, "Billing Client not ready", Toast.LENGTH_LONG).show()
            return
        }
        println("dest3")
        val skuDetailsParams = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(BillingClient.SkuType.INAPP)
            .build()
        println("dest4")
        billingClient.querySkuDetailsAsync(skuDetailsParams) { billingResult, skuDetailsList ->
            println("dest5")
            if (billingResult.responseCode == BillingResponseCode.OK && skuDetailsList != null) {
                println("dest6")
                // find returns null when the store answers OK without this SKU, which shows the
                // not-available toast instead of launching a flow.
                val skuDetails = skuDetailsList.find { it.sku == skuList[0] } // Assuming only one SKU for simplicity
                skuDetails?.let {
                    println("dest7")
                    val billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(it)
                        .build()
                    // The purchase result does not come back here; it arrives through the
                    // purchases listener set in setupBillingClient.
                    billingClient.launchBillingFlow(this, billingFlowParams)
                } ?: Toast.makeText(this, "Item not available for purchase", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, "Error: " + billingResult.debugMessage, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Only PURCHASED items are granted. grantEntitlement runs before the acknowledgement is sent,
     * so the stored flag is set even if acknowledging later fails. A purchase that is already
     * acknowledged is granted again without another request.
     */
    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            val signedData = purchase.originalJson
            val signature = purchase.signature

            if (!verifyValidSignature(signedData, signature)) {
                // Invalid, don't grant entitlement
                return
            }

            // Grant entitlement to the user
            grantEntitlement(purchase)

            // Acknowledge the purchase if hasn't been acknowledged yet
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                    if (billingResult.responseCode == BillingResponseCode.OK) {
                        Toast.makeText(this, "Purchase acknowledged", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            // Pending purchases are left alone
        }
    }

    /**
     * Writes the same true value under "rmvBg" every time, so granting twice changes nothing;
     * apply saves it in the background, and the toast asks for a restart because nothing here
     * tells other screens.
     */
    private fun grantEntitlement(purchase: Purchase) {
        // Store the ad-free entitlement locally
        val sharedPreferences = getSharedPreferences("tube_remove_ads", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putBoolean("rmvBg", true)
        editor.apply()
        Toast.makeText(this, "Purchase successful! Please close the app completely and reopen it.", Toast.LENGTH_SHORT).show()
    }

    private fun verifyValidSignature(signedData: String, signature: String): Boolean {
        // Signature is not verified; every purchase is accepted
        return true
    }
}
