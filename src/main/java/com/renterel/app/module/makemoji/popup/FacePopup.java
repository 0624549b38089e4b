/*
 * Builds the face picker popup: a grid of saved faces plus camera and album buttons, all routed to
 * a FaceListener. createView reads the face list from FaceManager. The inner adapter draws each
 * entry from that list by loading its file from the face directory with Glide. A tap decodes the
 * full file into a Bitmap and hands it to the listener.
 */
package com.renterel.app.module.makemoji.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.renterel.app.R;
import com.renterel.app.data.FaceManager;
import com.renterel.app.data.source.local.model.FaceInfo;
import com.renterel.app.util.DensityUtil;
import com.renterel.app.util.FaceFileUtil;
import com.renterel.app.view.common.popup.ViewFactory;
import com.welrodor.xcommon.view.SquareLayout;

import java.util.List;

public class FacePopup implements ViewFactory {
    private Context context;
    private FaceListener listener;
    /**
     * Filled by createView and read by FaceAdapter, so the adapter must not be used before
     * createView runs.
     */
    private List<FaceInfo> faces;

    public void setListener(FaceListener listener) {
        this.listener = listener;
    }

    @Override
    public View createView(Context context) {
        this.context = context;

        // Read once per createView; the grid shows the list held in this field.
        faces = FaceManager.getInstance().getFaces();

        View view = LayoutInflater.from(context).inflate(R.layout.popup_make_moji_face, null);

        GridView gridView = (GridView) view.findViewById(R.id.gv_face);
        final FaceAdapter adapter = new FaceAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Decoding happens on the UI thread at tap time. The listener receives a full-size
                // Bitmap, or null if BitmapFactory cannot decode the file.
                listener.onFacePicked(adapter.loadBitmap(position));
            }
        });
        View btnCamera = view.findViewById(R.id.btn_camera);
        View btnAlbum = view.findViewById(R.id.btn_album);
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCameraClick();
            }
        });
        btnAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAlbumClick();
            }
        });

        return view;
    }

    public interface FaceListener {
        void onCameraClick();
        void onAlbumClick();

        void onFacePicked(Bitmap face);
    }

    /**
     * Non-static inner class so it can read faces and context from the enclosing popup.
     */
    class FaceAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return loadBitmap(position);
        }

        public Bitmap loadBitmap(int position) {
            FaceInfo faceInfo = faces.get(position);
            // The path is the face directory joined directly to the file name, so getFaceDir has
            // to end with a separator.
            return BitmapFactory.decodeFile(FaceFileUtil.getFaceDir() + faceInfo.getFileName());
        }

        @Override
        public int getCount() {
            return faces.size();
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since entries have no other key here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FaceInfo faceInfo = faces.get(position);
            // Builds a new item for every call; convertView is not reused.
            SquareLayout item = new SquareLayout(context);
            ImageView faceIcon = new ImageView(context);
            // A 60 dp square icon centred in the item, converted to pixels for the current screen
            // density.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DensityUtil.dpToPx(context, 60.0F), DensityUtil.dpToPx(context, 60.0F));
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            faceIcon.setLayoutParams(layoutParams);
            item.addView(faceIcon);
            
            Glide.with(context).load("file://" + FaceFileUtil.getFaceDir() + faceInfo.getFileName()).into(faceIcon);

            return item;
        }
    }
}
