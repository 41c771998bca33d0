/*
 * Empty activity screen that adds nothing beyond what AppCompatActivity supplies.
 */
package com.sollatia.picnic;

import android.support.v7.app.AppCompatActivity;

public class AccountsActivity extends AppCompatActivity {
}
