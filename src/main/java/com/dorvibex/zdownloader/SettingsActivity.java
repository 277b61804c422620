/*
 * Screen the home settings button opens; it declares no members itself.
 */
package com.dorvibex.zdownloader;

import base.BaseActivity;

public class SettingsActivity extends BaseActivity {
}
