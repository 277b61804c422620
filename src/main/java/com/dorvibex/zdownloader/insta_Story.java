/*
 * Screen a shared story link starts, receiving the link as its "url" extra.
 */
package com.dorvibex.zdownloader;

import base.BaseActivity;

public class insta_Story extends BaseActivity {
}
