/*
 * Shows the list of modules in a pull-to-refresh grid. Each cell shows a rendered preview, a
 * loading overlay, a download-status icon and a current-choice marker. Pulling from the end calls
 * listener.onRefresh, and the owner ends the spinner with finishRefresh. setModules swaps in a new
 * list and redraws. Previews come from a FacePreviewLoader keyed by FaceActivity.lastEditTime, the
 * loading state comes from ModuleManager.isTitleSelected, and the marker is shown when the title
 * equals FaceActivity.currentModuleId.
 */
package com.renterel.app.view.module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.renterel.app.R;
import com.renterel.app.activity.FaceActivity;
import com.renterel.app.data.ModuleManager;
import com.renterel.app.data.source.local.model.ModuleInfo;
import com.renterel.app.util.LogReporter;
import com.renterel.app.util.RequestGate;

import java.util.List;

public class ModuleGridView {

    public interface ModuleClickListener {
        public void onModuleClick(ModuleInfo moduleInfo);
        public void onRefresh();
    }

    private Context context;
    private List<ModuleInfo> modules;
    private ModuleGridAdapter adapter;
    private ModuleClickListener listener;

    private PullToRefreshGridView gridView;

    public ModuleGridView(Context context, List<ModuleInfo> modules, ModuleClickListener listener) {
        this.context = context;
        this.modules = modules;
        this.listener = listener;
    }

    public View createView() {
        View view = LayoutInflater.from(context).inflate(R.layout.popup_face_pullgridview, null);
        gridView = view.findViewById(R.id.grid_content);
        // The grid cannot be scrolled while a refresh is in progress, and refreshing is triggered
        // only by pulling past the end.
        gridView.setScrollingWhileRefreshingEnabled(false);
        gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        adapter = new ModuleGridAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> gridViewPull) {
                listener.onRefresh();
            }
        });
        return view;
    }

    /**
     * gridView and adapter exist only after createView, so this method and setModules must not be
     * called before it.
     */
    public void finishRefresh() {
        gridView.onRefreshComplete();
    }

    public void setModules(List<ModuleInfo> modules) {
        this.modules = modules;
        adapter.notifyDataSetChanged();
    }

    class ModuleGridAdapter extends BaseAdapter {

        /**
         * One loader per adapter, so its caches last as long as the adapter does.
         */
        FacePreviewLoader imageLoader = new FacePreviewLoader();

        Bitmap un;
        Bitmap yet;

        /**
         * The two status icons are decoded once and shared by all cells.
         */
        ModuleGridAdapter() {
            un = BitmapFactory.decodeResource(context.getResources(), R.mipmap.face_module_choice_download_icon);
            yet = BitmapFactory.decodeResource(context.getResources(), R.mipmap.face_choice_icon);
        }

        @Override
        public int getCount() {
            return modules.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position - 1;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            LogReporter.recordEvent("getView" + position);
            // Recycled views are reused, so every state below sets both its on and off appearance.
            // Otherwise a stale overlay or icon would remain from another module.
            if (view == null)
                view = LayoutInflater.from(context).inflate(R.layout.item_popup_face_choice_module, null);

            ImageView iv = view.findViewById(R.id.iv_module);
            // Passing lastEditTime as part of the key makes previews re-render after the face is
            // edited.
            imageLoader.loadFaceImage(modules.get(position).getTitle(), iv, FaceActivity.lastEditTime);

            // a module that is still loading shows the loading overlay and takes no clicks
            if (ModuleManager.getInstance().isTitleSelected(modules.get(position).getTitle())) {
                view.findViewById(R.id.rl_loading).setVisibility(View.VISIBLE);
                ImageView loading = view.findViewById(R.id.iv_loading);
                Glide.with(context).load(R.mipmap.loading).asGif().into(loading);
                // A module that is still loading gets its click handler removed, so recycled cells
                // cannot keep an old one.
                view.setOnClickListener(null);
            } else {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Taps for which RequestGate.tryStart(100) returns true are ignored.
                        if (RequestGate.tryStart(100))
                            return;
                        if (listener != null) {
                            listener.onModuleClick(modules.get(position));
                        }
                    }
                });
                view.findViewById(R.id.rl_loading).setVisibility(View.GONE);
                ImageView loading = view.findViewById(R.id.iv_loading);
                // Clears the animated loading image, which the GIF branch loaded into this same
                // view.
                loading.setImageBitmap(null);
            }
            // A status of false shows the download icon.
            if (!modules.get(position).getStatus())
            {
                ImageView unImageView = view.findViewById(R.id.iv_status);
                unImageView.setImageBitmap(un);
            }
            else
            {
                ImageView unImageView = view.findViewById(R.id.iv_status);
                unImageView.setImageBitmap(null);
            }

            if (modules.get(position).getTitle().equals(FaceActivity.currentModuleId)) {
                ImageView yetImageView = view.findViewById(R.id.iv_choice);
                yetImageView.setImageBitmap(yet);
            }
            else
            {
                ImageView yetImageView = view.findViewById(R.id.iv_choice);
                yetImageView.setImageBitmap(null);
            }

            return view;
        }
    }
}
