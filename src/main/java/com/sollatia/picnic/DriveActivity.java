/*
 * Declares an activity that adds no members of its own and inherits everything from BaseActivity.
 */
package com.sollatia.picnic;

public class DriveActivity extends BaseActivity{
}
