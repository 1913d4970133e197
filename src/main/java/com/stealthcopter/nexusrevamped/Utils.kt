/*
 * Helpers for launching outside activities. An app's store page is opened through the market
 * scheme, with a web URL as the fallback when no store app handles it. Other helpers open a URL or
 * show a long toast. A missing handler ends in a toast rather than an exception.
 */
package com.stealthcopter.nexusrevamped

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

fun launchAppStore(context: Activity, pkg: String) {
    // The browser is tried only when no app accepted the market URI.
    if (!launchAppStoreApp(context, pkg)) {
        launchAppStoreBrowser(context, pkg)
    }
}

private fun launchAppStoreApp(context: Activity, pkg: String): Boolean {
    val appStoreURI = "market://details?id=$pkg"
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(appStoreURI))
    try {
        context.startActivity(intent)
    } catch (ignore: ActivityNotFoundException) {
        // False tells launchAppStore to fall back to the browser.
        return false
    }
    return true
}

private fun launchAppStoreBrowser(context: Activity, pkg: String) {
    launchBrowser(context, "https://market.android.com/details?id=$pkg")
}

fun launchBrowser(context: Activity, url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        toastMessage(context, "No suitable application found")
    }
}

fun toastMessage(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}
