/*
 * Shows a bottom popup for choosing face images from a grid, and, when FaceActivity.hasSecondFace
 * is set, lets the user fill two face slots, swap them and see both previews. showPopup inflates
 * the layout, binds the slot controls, embeds the grid built by createFaceGrid and anchors the
 * window to the bottom of the activity_face view. Grid taps and deletions are turned into listener
 * calls that read and pass the static FaceActivity.currentFileName and secondFileName, and the
 * grid marker is then set through gridPopup. The showing flag stops a second window from opening
 * until dismissPopup clears it. setListener must be called before the user can interact, because
 * the callbacks call the listener without a null check.
 */
package com.renterel.app.view.face;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.renterel.app.R;
import com.renterel.app.activity.FaceActivity;
import com.renterel.app.data.FaceManager;
import com.renterel.app.data.source.local.model.FaceInfo;
import com.renterel.app.util.AppInstallChecker;
import com.renterel.app.util.RequestGate;

import java.util.List;

public class FaceChoicePopup {

    private Activity activity;
    /**
     * Null until createFaceGrid runs, which is why the highlight helpers check it before use.
     */
    private FaceGridPopup gridPopup;

    RadioButton face1Button;
    RadioButton face2Button;

    ImageView face1Preview;
    ImageView face2Preview;

    private PopupWindow popupWindow;

    public interface FaceChoiceListener {
        public void onHidePopup();
        public void onAddFace();
        public void onFaceSelected(String faceName);
        public void onDoubleFaceSelected(String faceName1, String faceName2);
    }

    private FaceChoiceListener listener;
    /**
     * Set only after the window is shown and cleared by dismissPopup, so repeated showPopup calls
     * do nothing while a window is open.
     */
    private boolean showing;

    public void setListener(FaceChoiceListener listener) {
        this.listener = listener;
    }

    public FaceChoicePopup(Activity activity) {
        this.activity = activity;
    }

    public View createFaceGrid() {
        final FaceManager manager = FaceManager.getInstance();
        final List<FaceInfo> faces = manager.reloadFaces();

        gridPopup = new FaceGridPopup(activity, faces, new FaceGridPopup.FaceSelectListener() {
            @Override
            public void onItemChosen(int position) {
                // An unchecked second radio button means the tap sets the single (first) face.
                // This relies on face2Button having been assigned in showPopup before the grid is
                // created.
                if (!face2Button.isChecked()) {
                    listener.onFaceSelected(faces.get(position).getFileName());
                    // Clearing the explicit selection makes the grid fall back to marking
                    // FaceActivity.currentFileName.
                    clearGridSelection();
                } else {
                    // Slot one keeps the current face and the tapped face goes into slot two. The
                    // grid marker follows the tapped face because slot two is the one being
                    // edited.
                    listener.onDoubleFaceSelected(FaceActivity.currentFileName, faces.get(position).getFileName());
                    highlightFace(faces.get(position).getFileName());
                }

                manager.addFace(faces.get(position));

                // Refreshes the two slot previews from the static bitmaps. This has no effect in
                // single-face mode.
                updatePreviews();
            }

            @Override
            public void onFaceDeleted(String fileName) {
                // fall back to the first remaining face in every slot that used the deleted one
                if (fileName.equals(FaceActivity.currentFileName) &
                        fileName.equals(FaceActivity.secondFileName)) {
                    // The grid deletes only when FaceManager holds more than one face, so index 0
                    // exists after removal. For example, with faces [a, b, c], deleting a that
                    // filled both slots calls onDoubleFaceSelected(b, b).
                    String f = FaceManager.getInstance().getFaces().get(0).getFileName();
                    listener.onDoubleFaceSelected(f, f);
                } else if (fileName.equals(FaceActivity.currentFileName)) {
                    listener.onFaceSelected(FaceManager.getInstance().getFaces().get(0).getFileName());
                } else if (fileName.equals(FaceActivity.secondFileName)) {
                    String f = FaceManager.getInstance().getFaces().get(0).getFileName();
                    // Only slot two used the deleted face, so slot one keeps its current name.
                    listener.onDoubleFaceSelected(FaceActivity.currentFileName, f);
                }
                clearGridSelection();
            }
        });

        return gridPopup.createView();
    }

    public void showPopup() {
        if (!showing) {
            View view = LayoutInflater.from(activity).inflate(R.layout.popup_face_choice, null);

            View doubleFaceView = view.findViewById(R.id.v_double_face);

            // Looked up even in single-face mode, because the grid's tap callback reads its
            // checked state.
            face2Button = view.findViewById(R.id.rb_face2);

            // In single-face mode face1Button and both previews stay unbound. updatePreviews
            // checks the same flag so that it never touches them.
            if (!FaceActivity.hasSecondFace) {
                doubleFaceView.setVisibility(View.GONE);
            } else {
                face1Preview = view.findViewById(R.id.iv_face_pre1);
                face2Preview = view.findViewById(R.id.iv_face_pre2);

                updatePreviews();

                face1Button = view.findViewById(R.id.rb_face1);
                face1Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        highlightFace(FaceActivity.currentFileName);
                    }
                });
                face2Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        highlightFace(FaceActivity.secondFileName);
                    }
                });

                View swap = view.findViewById(R.id.btn_swap);
                swap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When RequestGate.tryStart(100) returns true, the tap is ignored.
                        if (RequestGate.tryStart(100))
                            return;
                        // The listener receives the two current names in reversed order. The grid
                        // marker is then set from FaceActivity.secondFileName as read after the
                        // call if slot two is active, and is cleared otherwise.
                        listener.onDoubleFaceSelected(FaceActivity.secondFileName, FaceActivity.currentFileName);
                        if (face2Button.isChecked())
                            highlightFace(FaceActivity.secondFileName);
                        else
                            clearGridSelection();
                        updatePreviews();
                    }
                });
            }


            FrameLayout layout = view.findViewById(R.id.contentLayout);

            // The grid is built only after face2Button is assigned, because its tap handler reads
            // that button.
            layout.addView(createFaceGrid());

            int h = (int) activity.getResources().getDimension(R.dimen.face_bottom_height);

            // The window spans the full width at the height taken from the dimension resource, and
            // is created with focusable set to false.
            popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, h, false);
            popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Touches outside do not close the window, so the close button is the only way to
            // dismiss it here.
            popupWindow.setOutsideTouchable(false);
            popupWindow.setAnimationStyle(R.style.common_pop_button_anim);
            popupWindow.showAtLocation((View) activity.findViewById(R.id.activity_face), Gravity.BOTTOM, 0, 0);

            ImageView closeBtn = view.findViewById(R.id.hideFacePopBtn);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The window is dismissed before the listener hears about it, so showing is
                    // already false during onHidePopup.
                    dismissPopup();
                    listener.onHidePopup();
                }
            });

            ImageView addBtn = view.findViewById(R.id.btn_add_face);
            addBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onAddFace();
                }
            });
            // The add and close button images are chosen from two resource sets according to
            // AppInstallChecker.isChinese().
            if (AppInstallChecker.isChinese()) {
                addBtn.setImageResource(R.mipmap.face_btn_add_face);
                closeBtn.setImageResource(R.mipmap.face_btn_close_pop_face);
            } else {
                addBtn.setImageResource(R.mipmap.face_btn_add_face_en);
                closeBtn.setImageResource(R.mipmap.face_btn_close_pop_face_en);
            }
            showing = true;
        }
    }

    /**
     * Reads FaceActivity.mainFaceBitmap and altFaceBitmap for slots one and two.
     */
    private void updatePreviews() {
        if (FaceActivity.hasSecondFace)
        {
            face1Preview.setImageBitmap(FaceActivity.mainFaceBitmap);
            face2Preview.setImageBitmap(FaceActivity.altFaceBitmap);
        }
    }

    /**
     * The flag is cleared even if no window exists. A repeated call finds popupWindow null and
     * does nothing else.
     */
    public void dismissPopup() {
        showing = false;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    private void clearGridSelection() {
        if (gridPopup != null) {
            gridPopup.clearSelection();
        }
    }

    private void highlightFace(String s) {
        if (gridPopup != null) {
            gridPopup.setSelectedName(s);
        }
    }
}
