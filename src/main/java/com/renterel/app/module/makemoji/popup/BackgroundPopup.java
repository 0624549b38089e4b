/*
 * Builds the background picker popup view: an album button plus white and no-background options,
 * each with a check mark. The caller sets the current background with setSelectedBg and a listener
 * before createView. The view then shows the matching check mark and forwards each choice to the
 * listener, updating the marks itself for white or none.
 */
package com.renterel.app.module.makemoji.popup;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import com.renterel.app.R;
import com.renterel.app.view.common.popup.ViewFactory;

public class BackgroundPopup implements ViewFactory {
    private Context context;
    private BackgroundListener listener;
    /**
     * -1 means white is current, 0 means no background, and any other value shows neither check
     * mark.
     */
    private int selectedBg;

    public void setSelectedBg(int bg) {
        this.selectedBg = bg;
    }

    public void setListener(BackgroundListener listener) {
        this.listener = listener;
    }

    @Override
    public View createView(Context context) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.popup_make_moji_bg, null);

        final View btnAlbum = view.findViewById(R.id.btn_album);
        final View btnWhite = view.findViewById(R.id.btn_white);
        final View btnNone = view.findViewById(R.id.btn_none);
        final View pickWhite = view.findViewById(R.id.iv_pick_white);
        final View pickNone = view.findViewById(R.id.iv_pick_none);

        // setup bg
        switch (selectedBg) {
            // Color.WHITE is 0xFFFFFFFF, which as an int is -1, and Color.TRANSPARENT is 0, so
            // these cases match the values this popup passes to onBackgroundPicked.
            case -1:
                pickWhite.setVisibility(View.VISIBLE);
                pickNone.setVisibility(View.GONE);
                break;
            case 0:
                pickWhite.setVisibility(View.GONE);
                pickNone.setVisibility(View.VISIBLE);
                break;
            // Any other value leaves both marks hidden.
            default:
                pickWhite.setVisibility(View.GONE);
                pickNone.setVisibility(View.GONE);
                break;
        }

        // The listener must be set before the user taps, since each handler calls it without a
        // null check. The album button does not touch the check marks; the caller decides what
        // follows.
        btnAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAlbumClick();
            }
        });
        btnWhite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks are updated before notifying, so the popup shows the choice while it stays
                // open.
                pickWhite.setVisibility(View.VISIBLE);
                pickNone.setVisibility(View.GONE);

                listener.onBackgroundPicked(Color.WHITE);
            }
        });
        btnNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickWhite.setVisibility(View.GONE);
                pickNone.setVisibility(View.VISIBLE);

                listener.onBackgroundPicked(Color.TRANSPARENT);
            }
        });

        return view;
    }

    public interface BackgroundListener {
        void onAlbumClick();
        void onBackgroundPicked(int color);
    }
}
