/*
 * Menu screen for Instagram features: after the layout and the common status-bar setup, its
 * profile button starts InstaProfile with the profile title string as the "title" extra, which the
 * profile screen shows as its heading.
 */
package com.dorvibex.zdownloader;

import android.content.Intent;
import android.os.Bundle;

import base.BaseActivity;

public class insta_Features extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_insta_features);
        applyCommonSetup();
        findViewById(R.id.profileBtn).setOnClickListener(view -> {
            Intent intent = new Intent(this, InstaProfile.class);
            intent.putExtra("title", getString(R.string.insta_profile));
            startActivity(intent);
        });
    }
}
