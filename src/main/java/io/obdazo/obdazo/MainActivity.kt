/*
 * Lists inbox SMS messages that contain a link whose host is on a bundled blocklist. The scan
 * button goes through scanMessagePermission, which either scans at once or asks for READ_SMS. The
 * answer comes back in onRequestPermissionsResult, which scans on grant or keeps offering a retry.
 * scanMessages pulls hosts from each body with extractDomains and checks them against badDomains,
 * which onCreate loads first, then replaces the ListView contents with the matches.
 */
package io.obdazo.obdazo

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import io.obdazo.obdazo.util.checkSelfPermissionCompat
import io.obdazo.obdazo.util.requestPermissionsCompat
import io.obdazo.obdazo.util.showSnackbar
import java.net.MalformedURLException
import java.net.URL
import java.text.DateFormat
import java.util.Date

/**
 * Request code used by both READ_SMS requests so onRequestPermissionsResult can recognise the
 * reply.
 */
const val PERMISSION_REQUEST_READ_SMS = 0

class MainActivity : AppCompatActivity() {

    private var apiURL: String = "https://indicators.example/api/indicators/fetch/"
    private var TAG: String = "MainActivity"
    private lateinit var layout : View
    private lateinit var badDomains : Set<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        layout = findViewById(R.id.main_layout)
        // Loaded before the button listener exists, since scanMessages reads this lateinit set.
        badDomains = resources.getStringArray(R.array.badDomains).toSet()

        val button = findViewById<Button>(R.id.scan_button)

        button.setOnClickListener {
            scanMessagePermission()
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when(requestCode){
            PERMISSION_REQUEST_READ_SMS -> {
                // An empty result array, which Android returns when the request is interrupted, is
                // treated as a denial.
                if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    scanMessages()
                } else {
                    // The indefinite snackbar stays until OK is tapped, which requests READ_SMS
                    // again with the same code, so every denial ends up back here.
                    layout.showSnackbar(
                            R.string.sms_access_required,
                            Snackbar.LENGTH_INDEFINITE,
                            android.R.string.ok
                    ) {
                        requestPermissionsCompat(
                                arrayOf(
                                        Manifest.permission.READ_SMS
                                ),
                                PERMISSION_REQUEST_READ_SMS
                        )
                    }
                }
            }
        }
    }

    fun scanMessagePermission(){
        if (checkSelfPermissionCompat(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            scanMessages()
        } else {
            requestPermissionsCompat(
                arrayOf(
                        Manifest.permission.READ_SMS
                ),
                PERMISSION_REQUEST_READ_SMS
            )
        }
    }

    /**
     * Returns the host of each regex match in order of appearance, keeping repeats; a body without
     * links gives an empty list.
     */
    private fun extractDomains(body: String): List<String>{
        val domainList = mutableListOf<String>()
        Log.d(TAG, "Extracting URLs from: $body")

        // Matches http(s) URLs in the message text
        val urlRegex = "((http[s]?):\\/)\\/?((\\/\\w+)*\\/)([\\w\\-\\.]+[^#?\\s]+)".toRegex()
        val urlMatches = urlRegex.findAll(body)
        for (urlMatch in urlMatches){
            try{
                val url = URL(urlMatch.value)
                val domain = url.host
                domainList.add(domain)
            } catch (ex: MalformedURLException){
                Log.e(TAG, "Could not parse url ${urlMatch.value}")
            }

        }
        return domainList.toList()
    }

    private fun scanMessages(){

        val lv = findViewById<ListView>(R.id.sms_list_view)
        val smsMessageList = mutableListOf<String>()
        val projection = arrayOf("_id", "address", "person", "body", "date", "type")
        // Queries the inbox only; a null cursor stops the scan with an exception.
        val cursor = this.contentResolver.query(Uri.parse("content://sms/inbox"), projection, null, null, null)?: throw NullPointerException("Could not read SMS messages")

        if (cursor.moveToFirst()){
            do {
                val address = cursor.getString(cursor.getColumnIndexOrThrow("address")).toString()
                val message = cursor.getString(cursor.getColumnIndexOrThrow("body")).toString()
                // The date column holds epoch milliseconds, formatted in the default locale's date
                // style.
                val date = Date(cursor.getLong(cursor.getColumnIndexOrThrow("date")))
                val dateStr = DateFormat.getDateInstance().format(date)
                val domains = extractDomains(message)

                // A message is added once per matching host, so a body with two flagged links is
                // listed twice.
                for (domain in domains){
                    if (badDomains.contains(domain)){
                        Log.w(TAG, "Found matching domain $domain")

                        smsMessageList.add("From: $address  - $dateStr\n\n$message")
                    }
                }

            } while (cursor.moveToNext())
        }
        cursor.close()

        // Gives the list one placeholder row so a scan with no matches still shows a result.
        if (smsMessageList.isEmpty()){
            smsMessageList.add("No matching SMS messages found")
        }

        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, smsMessageList.toList())

        lv.adapter = adapter
    }
}
