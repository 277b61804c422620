/*
 * Screen the home tokBtn opens; it inherits everything from BaseActivity.
 */
package com.dorvibex.zdownloader;

import base.BaseActivity;

public class TikActivity extends BaseActivity {
}
