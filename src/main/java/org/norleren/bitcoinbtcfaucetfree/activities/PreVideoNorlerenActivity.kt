/*
 * Declares an activity that adds nothing to what AppCompatActivity provides.
 */
package org.norleren.bitcoinbtcfaucetfree.activities

import android.support.v7.app.AppCompatActivity

class PreVideoNorlerenActivity : AppCompatActivity()
