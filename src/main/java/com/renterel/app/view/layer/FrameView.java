/*
 * Draws the selection frame around a layer: a bordered box with delete, text and move buttons on
 * its corners, passing button actions to a FrameActionListener. The border is inset by half a
 * button on every side, so each corner button sits centred on a border corner. updateFromLayer
 * sizes the frame to the layer plus one button, centres it on the shared anchor point moved by the
 * layer's offset and copies the layer's rotation. The view must already have layout params from a
 * parent before updateFromLayer runs.
 */
package com.renterel.app.view.layer;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renterel.app.R;
import com.renterel.app.util.DensityUtil;

import java.util.LinkedList;

// 遮罩边框layout
public class FrameView extends RelativeLayout {
    private ImageView deleteButton;
    private ImageView moveButton;
    private ImageView textButton;
    /**
     * buttonSize and minSize hold dp here and become pixels in initLayout.
     */
    private int buttonSize = 24;
    private int minSize = 50;
    private LayerFrameLayout.FrameActionListener actionListener;
    private LinkedList<View> buttons = new LinkedList<>();
    /**
     * Point the frame is centred on before the layer offset is added; the caller's Point object
     * itself is kept, not a copy.
     */
    private Point anchor;

    public FrameView(Context context, Point anchor) {
        super(context);
        this.anchor = anchor;
        initLayout();
    }

    public void setOnBtnClickListener(LayerFrameLayout.FrameActionListener actionListener) {
        this.actionListener = actionListener;
    }

    private void initLayout() {
        buttonSize = DensityUtil.dpToPx(getContext(), buttonSize);
        minSize = DensityUtil.dpToPx(getContext(), minSize);

        FrameLayout border = new FrameLayout(getContext());
        RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.setMargins(buttonSize / 2, buttonSize / 2, buttonSize / 2, buttonSize / 2);
        border.setLayoutParams(params);
        border.setBackgroundResource(R.drawable.choose_layer_boader);
        // The border is added before the buttons, so the buttons draw over it.
        addView(border);

        addDeleteButton();
        addTextButton();
        addMoveButton();
    }

    private void addTextButton() {
        textButton = new ImageView(getContext());
        textButton.setImageResource(R.mipmap.layer_text_style_icon);
        LayoutParams params = new LayoutParams(buttonSize, buttonSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);

        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textButton.setLayoutParams(params);
        addView(textButton);

        textButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(actionListener != null) {
                    actionListener.onTextClick();
                }
            }
        });

        buttons.add(textButton);
    }

    private void addDeleteButton() {
        deleteButton = new ImageView(getContext());
        deleteButton.setImageResource(R.mipmap.layer_delete_icon);
        LayoutParams params = new LayoutParams(buttonSize, buttonSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        deleteButton.setLayoutParams(params);
        addView(deleteButton);

        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(actionListener != null) {
                    actionListener.onDeleteClick();
                }
            }
        });

        buttons.add(deleteButton);
    }

    private void addMoveButton() {
        moveButton = new ImageView(getContext());
        moveButton.setImageResource(R.mipmap.layer_move_icon);
        LayoutParams params = new LayoutParams(buttonSize, buttonSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);

        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        moveButton.setLayoutParams(params);
        addView(moveButton);

        moveButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(actionListener != null) {
                    actionListener.onMoveStart();
                }
                // Returning false leaves the touch unconsumed, so onMoveStart is only a notice and
                // the event carries on to the button's own handling and its ancestors.
                return false;
            }
        });

        buttons.add(moveButton);
    }

    private void resize(int layerWidth, int layerHeight) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // One buttonSize is added so that, with half a button inset on each side, the border
        // matches the layer's size.
        int newWidth = buttonSize + layerWidth;
        int newHeight = buttonSize + layerHeight;

        if(newWidth < minSize) {
            newWidth = minSize;
        }

        // Each side is at least minSize: at 2x density a 200 by 30 px layer gives 248 by 78,
        // raised to 248 by 100.
        if(newHeight < minSize) {
            newHeight = minSize;
        }

        params.width = newWidth;
        params.height = newHeight;
        setLayoutParams(params);
    }

    public void updateFromLayer(LayerView layerView) {
        resize(layerView.getLayerWidth(), layerView.getLayerHeight());
        Point layerOffset = layerView.getOffsetPoint();
        // Subtracting half the size centres the frame: anchor (540, 800), offset (10, -20) and
        // size 248 by 100 give x 426 and y 730.
        float posX = anchor.x + layerOffset.x - getLayoutParams().width / 2;
        float posY = anchor.y + layerOffset.y - getLayoutParams().height / 2;
        setX(posX);
        setY(posY);
        // With the default pivot the frame turns about its own centre.
        setRotation(layerView.getRotation());
        // Only text layers get the text-style button.
        if(layerView instanceof TextLayerView) {
            textButton.setVisibility(VISIBLE);
        }
        else {
            textButton.setVisibility(GONE);
        }
    }
}
