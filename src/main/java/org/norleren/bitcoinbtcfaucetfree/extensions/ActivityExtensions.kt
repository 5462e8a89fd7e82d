package org.norleren.bitcoinbtcfaucetfree.extensions

import android.support.annotation.IdRes
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View

fun AppCompatActivity.onClick(@IdRes viewId: Int, onClick: (View) -> Unit) {
    findViewById<View>(viewId).setOnClickListener(onClick)
}

/**
 * @param id The id of the toolbar
 * @param title The title of the activity, set to null to use the default
 * @param upNavigation If true, an arrow to navigate to the parent activity is displayed instead of a
 * menu
 * @return The support action bar
 */
fun AppCompatActivity.setupToolbar(@IdRes id: Int, title: String? = null, upNavigation: Boolean = false): ActionBar {
    // The toolbar must be installed first, or supportActionBar stays null and the title and
    // up-arrow calls do nothing.
    setSupportActionBar(findViewById<Toolbar>(id))
    if (title != null) {
        supportActionBar?.title = title
    }
    supportActionBar?.setDisplayHomeAsUpEnabled(upNavigation)
    // Throws if no action bar was set, e.g. when the id does not resolve to a Toolbar.
    return supportActionBar!!
}
