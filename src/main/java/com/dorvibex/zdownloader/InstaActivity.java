/*
 * Screen that viewed Instagram post links reach; no members beyond BaseActivity.
 */
package com.dorvibex.zdownloader;

import base.BaseActivity;

public class InstaActivity extends BaseActivity {
}
