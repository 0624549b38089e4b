/*
 * Overlays a guide layout on an activity's content view and takes it off again when that overlay
 * is tapped.
 */
package com.renterel.app.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renterel.app.R;

public class GuideDialog {
    public void show(final Activity activity) {
        final ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        // Inflated with no parent, so layout params declared on the layout's root are dropped and
        // addView applies the container's defaults.
        final View guildLayout = LayoutInflater.from(activity).inflate(R.layout.guide_activity_face, null);
        root.addView(guildLayout);
        guildLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each show() call adds its own overlay, and each tap removes only the overlay
                // that was tapped.
                root.removeView(guildLayout);
            }
        });
    }
}
