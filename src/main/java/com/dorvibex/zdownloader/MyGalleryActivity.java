/*
 * Screen the home galBtn opens; it adds no members to BaseActivity.
 */
package com.dorvibex.zdownloader;

import base.BaseActivity;

public class MyGalleryActivity extends BaseActivity {
}
