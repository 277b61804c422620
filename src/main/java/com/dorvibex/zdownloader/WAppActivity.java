/*
 * Screen the home wsBtn opens; it adds nothing to BaseActivity.
 */
package com.dorvibex.zdownloader;

import base.BaseActivity;

public class WAppActivity extends BaseActivity {
}
