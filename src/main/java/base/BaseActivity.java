package base;

import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    // Common setup of every screen, called after setContentView: the status bar takes the theme's dark primary colour
    protected void applyCommonSetup() {
        TypedValue colorPrimaryDark = new TypedValue();
        // Passing true follows references, so data holds the colour value itself, not a resource
        // id.
        getTheme().resolveAttribute(android.R.attr.colorPrimaryDark, colorPrimaryDark, true);
        getWindow().setStatusBarColor(colorPrimaryDark.data);
    }
}
