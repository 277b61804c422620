/*
 * Screen the home waBusiBtn opens; nothing declared beyond BaseActivity.
 */
package com.dorvibex.zdownloader;

import base.BaseActivity;

public class WABusiActivity extends BaseActivity {
}
