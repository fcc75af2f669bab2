/*
 * Drives the purchase screen under Robolectric against the billing stub, seeding the shared
 * BillingClient.heldPurchases list to decide what a purchase or restore returns. Each test then
 * checks the remove-ads preference flag, whether each purchase was acknowledged and the latest
 * toast.
 */
package io.awesome.gagtube.activities

import android.content.Context
import android.widget.Button
import android.widget.ImageButton
import androidx.core.content.ContextCompat
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import io.awesome.gagtube.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PurchaseActivityTest {
    private val activity by lazy { Robolectric.buildActivity(PurchaseActivity::class.java).setup().get() }

    /**
     * False until the activity writes the flag, so it stays false when nothing was granted.
     */
    private fun removeAds() =
        activity.getSharedPreferences("tube_remove_ads", Context.MODE_PRIVATE).getBoolean("rmvBg", false)

    /**
     * heldPurchases lives in a companion object and outlives each test, so it must be emptied
     * before every test.
     */
    @Before
    fun emptyStore() = BillingClient.heldPurchases.clear()

    @Test
    fun startsInStatusBarColourAndBackCloses() {
        assertEquals(ContextCompat.getColor(activity, R.color.youtube_primary_color), activity.window.statusBarColor)
        activity.findViewById<ImageButton>(R.id.backButton).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun buyingGrantsOnlyWhenPaid() {
        val buy = activity.findViewById<Button>(R.id.purchaseButton)
        // With an empty store, launchBillingFlow reports USER_CANCELED with no purchases, so no
        // flag and no toast are expected.
        buy.performClick()
        assertFalse(removeAds())
        assertNull(ShadowToast.getTextOfLatestToast())

        val paid = Purchase("token", Purchase.PurchaseState.PURCHASED)
        BillingClient.heldPurchases.add(paid)
        buy.performClick()
        assertTrue(removeAds())
        assertTrue(paid.isAcknowledged)
        assertEquals("Purchase acknowledged", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun restoringLeavesPendingAndGrantsPurchased() {
        val restore = activity.findViewById<Button>(R.id.restorePurchase)
        val pending = Purchase("pending", Purchase.PurchaseState.PENDING)
        BillingClient.heldPurchases.add(pending)
        // A PENDING purchase alone must neither grant the flag nor be acknowledged.
        restore.performClick()
        assertFalse(removeAds())
        assertFalse(pending.isAcknowledged)

        val purchased = Purchase("purchased", Purchase.PurchaseState.PURCHASED)
        BillingClient.heldPurchases.add(purchased)
        restore.performClick()
        assertTrue(removeAds())
        assertTrue(purchased.isAcknowledged)
        // The pending purchase stays unacknowledged on the second restore, because the stub
        // acknowledges only the token it is given.
        assertFalse(pending.isAcknowledged)
    }
}
