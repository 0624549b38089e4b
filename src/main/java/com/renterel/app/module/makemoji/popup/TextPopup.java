/*
 * Builds the text styling popup: an input button and three color pages for text, background and
 * outline, shown under a SmartTabLayout. Each page holds a free color picker and a group of five
 * preset radio buttons. ColorPagerAdapter wires both to the listener method for that page and,
 * when a TextLayerView was set, checks the preset equal to the layer's current color. The preset
 * group is made invisible with alpha 0 whenever a free color is in use, and visible again when a
 * preset is tapped.
 */
package com.renterel.app.module.makemoji.popup;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renterel.app.R;
import com.renterel.app.view.common.colorpickview.TJColorPickView;
import com.renterel.app.view.common.popup.ViewFactory;
import com.renterel.app.view.layer.TextLayerView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.ViewPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.ViewPagerItems;

/**
 * Holds no page state of its own; each createView builds a fresh view tree that reads the current
 * listener and layer.
 */
public class TextPopup implements ViewFactory {
    private Context context;
    private TextListener listener;
    /**
     * Optional. When set before a page is created, it supplies the current colors used to
     * preselect a preset; when null, the presets start unchecked.
     */
    private TextLayerView textLayer;

    public void setListener(TextListener listener) {
        this.listener = listener;
    }

    public void setTextLayer(TextLayerView textLayer) {
        this.textLayer = textLayer;
    }

    /**
     * The listener should be set before the user interacts, because every handler below calls it
     * without a null check.
     */
    @Override
    public View createView(Context context) {
        this.context = context;

        View view = LayoutInflater.from(context).inflate(R.layout.popup_make_moji_text, null);

        View btnInput = view.findViewById(R.id.btn_input);
        btnInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the caller to open text entry; this popup does not edit the text itself.
                listener.onInputClick();
            }
        });

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.vp_content);
        // Tab order fixes the page positions: 0 is text color, 1 is background and 2 is outline,
        // which is what the switch in ColorPagerAdapter relies on. Each page inflates its own
        // layout, but all three must contain the same picker and radio ids.
        ColorPagerAdapter pagerAdapter = new ColorPagerAdapter(
                ViewPagerItems.with(context)
                        .add("文字", R.layout.popup_make_moji_text_vp_textcolor)
                        .add("背景色", R.layout.popup_make_moji_text_vp_bgcolor)
                        .add("描边", R.layout.popup_make_moji_text_vp_mbcolor)
                        .create());
        viewPager.setAdapter(pagerAdapter);

        SmartTabLayout tabLayout = (SmartTabLayout) view.findViewById(R.id.tab_content);
        // Tabs take their titles from the adapter, so the tab strip and the page order stay in
        // step.
        tabLayout.setViewPager(viewPager);

        return view;
    }

    /**
     * One callback per color page plus one for the input button; colors arrive as ARGB ints,
     * either from the picker or from a preset color resource.
     */
    public interface TextListener {
        void onInputClick();
        void onTextColorPicked(int color);
        void onBackgroundColorPicked(int color);
        void onOutlineColorPicked(int color);
    }

    /**
     * Lets ViewPagerItemAdapter inflate each page, then attaches behaviour according to position.
     */
    class ColorPagerAdapter extends ViewPagerItemAdapter {
        public ColorPagerAdapter(ViewPagerItems tabs) {
            super(tabs);
        }

        /**
         * Runs whenever the pager creates a page, including when it recreates one that scrolled
         * out of its offscreen range. Listeners and preselection are therefore set up again each
         * time.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page view is inflated and added by the base class; only listeners and initial
            // state are added here.
            View view = (View) super.instantiateItem(container, position);

            // These lookups are the same on every page, so the three layouts must share these ids
            // or the casts and calls below fail.
            final TJColorPickView pickView = (TJColorPickView) view.findViewById(R.id.cp_color_pick);
            final RadioGroup colorGroup = (RadioGroup) view.findViewById(R.id.rg_pick_color);
            final RadioButton radioColor1 = (RadioButton) view.findViewById(R.id.rb_color1);
            final RadioButton radioColor2 = (RadioButton) view.findViewById(R.id.rb_color2);
            final RadioButton radioColor3 = (RadioButton) view.findViewById(R.id.rb_color3);
            final RadioButton radioColor4 = (RadioButton) view.findViewById(R.id.rb_color4);
            final RadioButton radioColor5 = (RadioButton) view.findViewById(R.id.rb_color5);
            // Pages differ only in the listener method called and the preset palette. Text uses
            // black, white, red, yellow and blue. Background and outline put the "none" color in
            // the first slot, and their second slot is black for background but white for outline.
            switch (position) {
                case 0:
                    pickView.setOnColorPickListener(new TJColorPickView.ColorPickListener() {
                        @Override
                        public void onColorChanged(int color) {
                            // A free color may match no preset, so the preset group is hidden
                            // rather than left showing a stale check.
                            colorGroup.setAlpha(0);
                            listener.onTextColorPicked(color);
                        }

                        // Nothing is needed when picking ends, since every change was already sent
                        // in onColorChanged.
                        @Override
                        public void onPickEnd() {
                        }
                    });
                    radioColor1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Alpha 1 makes the group fully visible again after the picker hid it;
                            // the RadioGroup itself moves the check to the tapped button.
                            colorGroup.setAlpha(1);
                            listener.onTextColorPicked(context.getResources().getColor(R.color.pick_color_black));
                        }
                    });
                    radioColor2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            colorGroup.setAlpha(1);
                            listener.onTextColorPicked(context.getResources().getColor(R.color.pick_color_white));
                        }
                    });
                    radioColor3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            colorGroup.setAlpha(1);
                            listener.onTextColorPicked(context.getResources().getColor(R.color.pick_color_red));
                        }
                    });
                    radioColor4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            colorGroup.setAlpha(1);
                            listener.onTextColorPicked(context.getResources().getColor(R.color.pick_color_yellow));
                        }
                    });
                    radioColor5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            colorGroup.setAlpha(1);
                            listener.onTextColorPicked(context.getResources().getColor(R.color.pick_color_blue));
                        }
                    });

                    // Preselection compares exact ARGB ints, so a color that differs from a preset
                    // only in alpha matches nothing. Example: a layer whose text color equals
                    // pick_color_red checks the third button.
                    if (textLayer != null) {
                        if (textLayer.getTextColor() == context.getResources().getColor(R.color.pick_color_black)) {
                            radioColor1.setChecked(true);
                        } else if (textLayer.getTextColor() == context.getResources().getColor(R.color.pick_color_white)) {
                            radioColor2.setChecked(true);
                        } else if (textLayer.getTextColor() == context.getResources().getColor(R.color.pick_color_red)) {
                            radioColor3.setChecked(true);
                        } else if (textLayer.getTextColor() == context.getResources().getColor(R.color.pick_color_yellow)) {
                            radioColor4.setChecked(true);
                        } else if (textLayer.getTextColor() == context.getResources().getColor(R.color.pick_color_blue)) {
                            radioColor5.setChecked(true);
                        } else {
                            // No preset matches, meaning a custom color is in use, so the group is
                            // hidden just as after a picker change.
                            colorGroup.setAlpha(0);
                        }
                    }
                    break;
                case 1:
                    // Same wiring as the text page, but every value goes to
                    // onBackgroundColorPicked.
                    pickView.setOnColorPickListener(new TJColorPickView.ColorPickListener() {
                        @Override
                        public void onColorChanged(int color) {
                            colorGroup.setAlpha(0);
                            listener.onBackgroundColorPicked(color);
                        }

                        @Override
                        public void onPickEnd() {
                        }
                    });
                    radioColor1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            colorGroup.setAlpha(1);
                            // The first background preset is the "none" color resource, sent like
                            // any other color value.
                            listener.onBackgroundColorPicked(context.getResources().getColor(R.color.pick_color_none));
                        }
                    });
                    radioColor2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            colorGroup.setAlpha(1);
                            listener.onBackgroundColorPicked(context.getResources().getColor(R.color.pick_color_black));
                        }
                    });
                    radioColor3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            colorGroup.setAlpha(1);
                            listener.onBackgroundColorPicked(context.getResources().getColor(R.color.pick_color_red));
                        }
                    });
                    radioColor4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            colorGroup.setAlpha(1);
                            listener.onBackgroundColorPicked(context.getResources().getColor(R.color.pick_color_yellow));
                        }
                    });
                    radioColor5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            colorGroup.setAlpha(1);
                            listener.onBackgroundColorPicked(context.getResources().getColor(R.color.pick_color_blue));
                        }
                    });

                    // Compared against the layer's background color, in the same slot order as the
                    // buttons above.
                    if (textLayer != null) {
                        if (textLayer.getBackgroundColor() == context.getResources().getColor(R.color.pick_color_none)) {
                            radioColor1.setChecked(true);
                        } else if (textLayer.getBackgroundColor() == context.getResources().getColor(R.color.pick_color_black)) {
                            radioColor2.setChecked(true);
                        } else if (textLayer.getBackgroundColor() == context.getResources().getColor(R.color.pick_color_red)) {
                            radioColor3.setChecked(true);
                        } else if (textLayer.getBackgroundColor() == context.getResources().getColor(R.color.pick_color_yellow)) {
                            radioColor4.setChecked(true);
                        } else if (textLayer.getBackgroundColor() == context.getResources().getColor(R.color.pick_color_blue)) {
                            radioColor5.setChecked(true);
                        } else {
                            colorGroup.setAlpha(0);
                        }
                    }
                    break;
                case 2:
                    // Outline page: the same pattern, routed to onOutlineColorPicked.
                    pickView.setOnColorPickListener(new TJColorPickView.ColorPickListener() {
                        @Override
                        public void onColorChanged(int color) {
                            colorGroup.setAlpha(0);
                            listener.onOutlineColorPicked(color);
                        }

                        @Override
                        public void onPickEnd() {
                        }
                    });
                    radioColor1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            colorGroup.setAlpha(1);
                            // As on the background page, slot one stands for no outline.
                            listener.onOutlineColorPicked(context.getResources().getColor(R.color.pick_color_none));
                        }
                    });
                    radioColor2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            colorGroup.setAlpha(1);
                            listener.onOutlineColorPicked(context.getResources().getColor(R.color.pick_color_white));
                        }
                    });
                    radioColor3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            colorGroup.setAlpha(1);
                            listener.onOutlineColorPicked(context.getResources().getColor(R.color.pick_color_red));
                        }
                    });
                    radioColor4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            colorGroup.setAlpha(1);
                            listener.onOutlineColorPicked(context.getResources().getColor(R.color.pick_color_yellow));
                        }
                    });
                    radioColor5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            colorGroup.setAlpha(1);
                            listener.onOutlineColorPicked(context.getResources().getColor(R.color.pick_color_blue));
                        }
                    });

                    // Reads the outline color. For example, a white outline checks the second
                    // button, and a custom outline hides the group.
                    if (textLayer != null) {
                        if (textLayer.getOutlineColor() == context.getResources().getColor(R.color.pick_color_none)) {
                            radioColor1.setChecked(true);
                        } else if (textLayer.getOutlineColor() == context.getResources().getColor(R.color.pick_color_white)) {
                            radioColor2.setChecked(true);
                        } else if (textLayer.getOutlineColor() == context.getResources().getColor(R.color.pick_color_red)) {
                            radioColor3.setChecked(true);
                        } else if (textLayer.getOutlineColor() == context.getResources().getColor(R.color.pick_color_yellow)) {
                            radioColor4.setChecked(true);
                        } else if (textLayer.getOutlineColor() == context.getResources().getColor(R.color.pick_color_blue)) {
                            radioColor5.setChecked(true);
                        } else {
                            colorGroup.setAlpha(0);
                        }
                    }
                    break;
            }
            // Returns the same view the base class created, with only listeners and checked state
            // added.
            return view;
        }
    }
}
