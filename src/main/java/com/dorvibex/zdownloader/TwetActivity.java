/*
 * Screen for tweatBtn and viewed status links; it declares no own members.
 */
package com.dorvibex.zdownloader;

import base.BaseActivity;

public class TwetActivity extends BaseActivity {
}
