/*
 * Screen the home fbBtn opens; it declares nothing beyond BaseActivity.
 */
package com.dorvibex.zdownloader;

import base.BaseActivity;

public class Fbnew extends BaseActivity {
}
