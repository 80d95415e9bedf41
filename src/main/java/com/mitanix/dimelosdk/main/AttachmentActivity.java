/*
 * Shows one image full screen under a title bar. It reads the title, colours and font from the
 * intent extras and makes the back arrow close the screen. It then loads the image from dataURL
 * after passing that url through ChatSdk.withJwt. Both colours fall back to white when the extras
 * don't set them.
 */
package com.mitanix.dimelosdk.main;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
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
        // The launching intent must carry extras, because every read below uses this bundle.
        Bundle extras = getIntent().getExtras();
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.dsdk_activity_attachment);

        ImageView back = findViewById(R.id.dsdk_attachment_back);
        // SRC_IN paints the tint over the icon's opaque pixels and keeps its shape.
        back.setColorFilter(extras.getInt("navigationBarItemTintColor", Color.WHITE), PorterDuff.Mode.SRC_IN);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView title = findViewById(R.id.dsdk_attachment_title);
        title.setText(extras.getString("fileName"));
        title.setTextColor(extras.getInt("navigationBarTitleColor", Color.WHITE));
        // The font comes as a binder. Any other kind of binder, or a TypefaceBinder with no
        // typeface, leaves the layout's default font.
        IBinder font = extras.getBinder("navigationBarTitleFont");
        if (font instanceof TypefaceBinder) {
            Typeface typeface = ((TypefaceBinder) font).getTypeface();
            if (typeface != null) {
                title.setTypeface(typeface);
            }
        }

        ImageView image = findViewById(R.id.dsdk_attachment_full_image);
        ImageLoader.with(this).loadUrl(ChatSdk.getInstance().withJwt(extras.getString("dataURL"))).asBitmap().into(image);
    }
}
