package com.mitanix.dimelosdk.main;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import common.TypefaceBinder;
import imageloading.ImageLoader;

/**
 * Shows an image full screen under a title bar. Extras: dataURL, fileName,
 * navigationBarTitleFont (a TypefaceBinder), navigationBarTitleColor, navigationBarItemTintColor.
 */
public class AttachmentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        float density = getResources().getDisplayMetrics().density;

        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TypedValue primary = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.colorPrimary, primary, true)) {
            bar.setBackgroundColor(primary.data);
        }

        ImageView back = new ImageView(this);
        int padding = Math.round(12 * density);
        back.setPadding(padding, padding, padding, padding);
        back.setImageResource(R.drawable.default_back_icon);
        back.setColorFilter(extras.getInt("navigationBarItemTintColor", Color.WHITE), PorterDuff.Mode.SRC_IN);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bar.addView(back, new LinearLayout.LayoutParams(Math.round(48 * density), Math.round(48 * density)));

        TextView title = new TextView(this);
        title.setText(extras.getString("fileName"));
        title.setTextColor(extras.getInt("navigationBarTitleColor", Color.WHITE));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        IBinder font = extras.getBinder("navigationBarTitleFont");
        if (font instanceof TypefaceBinder) {
            Typeface typeface = ((TypefaceBinder) font).getTypeface();
            if (typeface != null) {
                title.setTypeface(typeface);
            }
        }
        bar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(Color.BLACK);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Math.round(56 * density)));
        root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        ImageLoader.with(this).loadUrl(extras.getString("dataURL") + "?jwt=" + ChatSdk.getInstance().getJwt()).asBitmap().into(image);
    }
}
