/*
 * Builds the grid of face thumbnails and marks one of them, reports taps by position and handles
 * long-press deletion and editing. createView must run before clearSelection or setSelectedName,
 * because both redraw through the adapter it creates. The marked cell is selectedName when it is
 * set and FaceActivity.currentFileName otherwise. A long press opens an edit popup: delete asks
 * for confirmation and refuses to remove the last face in FaceManager, and edit opens
 * MatteOptimizationActivity only for names starting with "show".
 */
package com.renterel.app.view.face;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.renterel.app.R;
import com.renterel.app.activity.FaceActivity;
import com.renterel.app.activity.MatteOptimizationActivity;
import com.renterel.app.data.FaceManager;
import com.renterel.app.data.source.local.model.FaceInfo;
import com.renterel.app.util.DialogUtils;
import com.renterel.app.util.FaceFileUtil;
import com.renterel.app.util.RequestGate;
import com.renterel.app.util.ToastUtils;
import com.welrodor.xcommon.utils.ToastUtil;

import java.util.List;

public class FaceGridPopup {

    public interface FaceSelectListener {
        void onItemChosen(int position);
        void onFaceDeleted(String faceName);
    }

    private Activity activity;
    /**
     * This is the list passed in by the owner, and each cell is indexed into it by position.
     */
    private List<FaceInfo> faces;
    private FaceSelectListener listener;
    private FaceGridAdapter adapter;
    /**
     * When null, the marker follows FaceActivity.currentFileName instead.
     */
    private String selectedName;

    public FaceGridPopup(Activity activity, List<FaceInfo> faces, FaceSelectListener listener) {
        this.activity = activity;
        this.faces = faces;
        this.listener = listener;
    }

    public View createView() {
        View view = LayoutInflater.from(activity).inflate(R.layout.popup_face_gridview, null);
        GridView gridView = view.findViewById(R.id.grid_content);
        adapter = new FaceGridAdapter();
        gridView.setAdapter(adapter);
        return view;
    }

    /**
     * Redraws all cells so that the fallback marker takes effect.
     */
    public void clearSelection() {
        selectedName = null;
        adapter.notifyDataSetChanged();
    }

    public void setSelectedName(String s) {
        selectedName = s;
        adapter.notifyDataSetChanged();
    }

    class FaceGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return faces.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem is not used by this class. Cells read faces by position directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final FaceInfo faceInfo = faces.get(i);

            // A fresh view is inflated every time and the recycled one is ignored, so a marker
            // never carries over and iv_choice needs no reset.
            view = LayoutInflater.from(activity).inflate(R.layout.item_popup_face_choice_face, null);

            ImageView iv = view.findViewById(R.id.iv_face);
            // Loads the thumbnail through Glide from a file URI built from the face directory and
            // the stored file name.
            Glide.with(activity).load("file://" + FaceFileUtil.getFaceDir() + faceInfo.getFileName()).into(iv);

            // without an explicit selection the current face is marked
            if (selectedName == null) {
                if (faceInfo.getFileName().equals(FaceActivity.currentFileName)) {
                    ImageView checkImageView = view.findViewById(R.id.iv_choice);
                    checkImageView.setImageResource(R.mipmap.face_choice_icon);
                }
            } else {
                if (faceInfo.getFileName().equals(selectedName)) {
                    ImageView checkImageView = view.findViewById(R.id.iv_choice);
                    checkImageView.setImageResource(R.mipmap.face_choice_icon);
                }
            }

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    DialogUtils.showFaceEditPopup(activity, new DialogUtils.Action() {
                        @Override
                        public void run() {
                            DialogUtils.showConfirmDialog(activity, activity.getString(R.string.dialog_msg_delete), new DialogUtils.Action() {
                                @Override
                                public void run() {
                                    // Checks the size of FaceManager's list, not the grid's. With
                                    // a single face left, only a toast appears.
                                    if (FaceManager.getInstance().getFaces().size() <= 1) {
                                        ToastUtil.show(activity, activity.getString(R.string.alert_cannot_delete_last));
                                    } else {
                                        FaceManager.getInstance().removeFace(faceInfo);
                                        // The listener is notified after removal, so its fallback
                                        // to the first face sees only the remaining faces.
                                        listener.onFaceDeleted(faceInfo.getFileName());
                                    }
                                }
                            });
                        }
                    }, new DialogUtils.Action() {
                        @Override
                        public void run() {
                            String fileName = faceInfo.getFileName();
                            // Only faces whose file name starts with "show" open the editor, with
                            // the name passed as the face_title extra. Any other face shows a tip
                            // instead.
                            if (fileName.startsWith("show")) {
                                Intent intent = new Intent(activity, MatteOptimizationActivity.class);
                                intent.putExtra("face_title", fileName);
                                activity.startActivity(intent);
                            } else
                                ToastUtils.showToast(activity.getString(R.string.edit_default_face_tip));
                        }
                    });
                    // Returning true consumes the long press, so the cell's click handler does not
                    // also fire.
                    return true;
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Taps for which RequestGate.tryStart(100) returns true are dropped.
                        if (RequestGate.tryStart(100))
                            return;
                        listener.onItemChosen(i);
                    }
                }
            });

            return view;
        }
    }
}
