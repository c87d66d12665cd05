/*
 * Robolectric tests that drive MainActivity through its views. Before each test, a stub SMS
 * provider is registered, and the activity is built only afterwards. Messages are inserted into
 * the provider, the scan button is clicked, and the list view's adapter items are read back as
 * strings. The tests cover the empty start, rows for matching links, the permission request and
 * its retry from the snackbar, and a snackbar without an action.
 */
package io.obdazo.obdazo

import android.Manifest.permission.READ_SMS
import android.content.ContentValues
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Looper
import android.support.design.widget.Snackbar
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import io.obdazo.obdazo.stubs.SmsProvider
import io.obdazo.obdazo.util.showSnackbar
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.DateFormat
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    @Before
    fun registerSmsProvider() {
        Robolectric.setupContentProvider(SmsProvider::class.java, "sms")
    }

    /**
     * The date defaults to 0, the epoch, which the expected rows format with day(0).
     */
    private fun receive(address: String, body: String, date: Long = 0) {
        activity.contentResolver.insert(Uri.parse("content://sms/inbox"), ContentValues().apply {
            put("address", address)
            put("body", body)
            put("date", date)
        })
    }

    private fun scan() = activity.findViewById<Button>(R.id.scan_button).performClick()

    /**
     * Returns null while the list has no adapter, which the tests read as nothing listed yet;
     * otherwise it returns the adapter's items in order.
     */
    private fun rows() = activity.findViewById<ListView>(R.id.sms_list_view).adapter
            ?.let { adapter -> List(adapter.count) { adapter.getItem(it) } }

    @Test
    fun startShowsScanButtonAndEmptyList() {
        assertEquals("Scan SMS", activity.findViewById<Button>(R.id.scan_button).text)
        assertEquals(null, rows())
    }

    @Test
    fun scanListsEachBlocklistedLink() {
        // Granting before scanning makes the click read the provider instead of requesting the
        // permission.
        shadowOf(activity.application).grantPermissions(READ_SMS)
        receive("+100", "See http://ok.example/a and https://www.bad.example/b")
        scan()
        // Only the first message is stored, and it yields no row, so the list holds just the
        // placeholder text.
        assertEquals(listOf("No matching SMS messages found"), rows())

        // The date is 400 days in milliseconds.
        receive("+200", "Win at https://bad.example/prize", 86_400_000L * 400)
        receive("+300", "Two: https://phish.test https://malware.example/y now")
        scan()
        val day = { time: Long -> DateFormat.getDateInstance().format(Date(time)) }
        val second = "From: +200  - ${day(86_400_000L * 400)}\n\nWin at https://bad.example/prize"
        val third = "From: +300  - ${day(0)}\n\nTwo: https://phish.test https://malware.example/y now"
        // Rows follow insertion order, and the third message, which has two links, is listed
        // twice.
        assertEquals(listOf(second, third, third), rows())
    }

    @Test
    fun permissionIsAskedAndADenialAsksAgainFromTheSnackbar() {
        scan()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(PERMISSION_REQUEST_READ_SMS, request.requestCode)
        assertArrayEquals(arrayOf(READ_SMS), request.requestedPermissions)

        activity.onRequestPermissionsResult(PERMISSION_REQUEST_READ_SMS, arrayOf(READ_SMS), intArrayOf(PERMISSION_DENIED))
        // Advancing the main looper lets the snackbar that was posted after the denial appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertEquals(activity.getString(R.string.sms_access_required),
                activity.findViewById<TextView>(R.id.snackbar_text).text.toString())
        activity.findViewById<Button>(R.id.snackbar_action).performClick()
        // A new request object shows that the snackbar action asked for the permission again.
        assertNotSame(request, shadowOf(activity).lastRequestedPermission)
        assertArrayEquals(arrayOf(READ_SMS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertEquals(null, rows())

        // The provider is empty in this test, so the scan that follows the granted result shows
        // only the placeholder row.
        shadowOf(activity.application).grantPermissions(READ_SMS)
        activity.onRequestPermissionsResult(PERMISSION_REQUEST_READ_SMS, arrayOf(READ_SMS), intArrayOf(PERMISSION_GRANTED))
        assertEquals(listOf("No matching SMS messages found"), rows())
    }

    @Test
    fun snackbarWithoutActionTextShowsNoAction() {
        // No action text is passed, so the snackbar is expected to hide its action view.
        activity.findViewById<View>(R.id.main_layout).showSnackbar(R.string.scan, Snackbar.LENGTH_SHORT)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Scan SMS", activity.findViewById<TextView>(R.id.snackbar_text).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.snackbar_action).visibility)
    }
}
