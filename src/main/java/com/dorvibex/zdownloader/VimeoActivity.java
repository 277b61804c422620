/*
 * Screen the home vimeoBtn opens; its body declares no members.
 */
package com.dorvibex.zdownloader;

import base.BaseActivity;

public class VimeoActivity extends BaseActivity {
}
