/*
 * Stand-in for the AppIntro library, written from ActivityIntro's calls (not the library's code).
 * Only the slide factory ActivityIntro calls is here, under the short name it uses.
 */
package com.github.paolorotolo.appintro;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A plain slide: an optional image, a title and a description in white on a coloured background.
 */
public class h extends Fragment {
    private static final String TITLE = "title";
    private static final String DESCRIPTION = "description";
    private static final String IMAGE_DRAWABLE = "imageDrawable";
    private static final String BG_COLOR = "bgColor";

    /** Makes a slide; imageDrawable 0 means no image. */
    public static h a(CharSequence title, CharSequence description, int imageDrawable, int bgColor) {
        Bundle args = new Bundle();
        args.putCharSequence(TITLE, title);
        args.putCharSequence(DESCRIPTION, description);
        args.putInt(IMAGE_DRAWABLE, imageDrawable);
        args.putInt(BG_COLOR, bgColor);
        h slide = new h();
        slide.setArguments(args);
        return slide;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(args.getInt(BG_COLOR));
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(getContext());
        title.setText(args.getCharSequence(TITLE));
        title.setTextColor(Color.WHITE);
        title.setTextSize(24);
        title.setGravity(Gravity.CENTER);
        layout.addView(title);

        if (args.getInt(IMAGE_DRAWABLE) != 0) {
            ImageView image = new ImageView(getContext());
            image.setImageResource(args.getInt(IMAGE_DRAWABLE));
            layout.addView(image);
        }

        TextView description = new TextView(getContext());
        description.setText(args.getCharSequence(DESCRIPTION));
        description.setTextColor(Color.WHITE);
        description.setTextSize(16);
        description.setGravity(Gravity.CENTER);
        layout.addView(description);
        return layout;
    }
}
