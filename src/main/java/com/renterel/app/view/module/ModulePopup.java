/*
 * Holds the module list behind the module grid and forwards module clicks and refresh requests to
 * ModuleListener when one is set. createView fills the list from ModuleManager only when no
 * network is available. Otherwise the list starts empty and grows through addModule and
 * addModules. Those methods skip entries already present according to ModuleInfo.equals, and they
 * redraw only when the grid view exists.
 */
package com.renterel.app.view.module;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.renterel.app.common.AppContext;
import com.renterel.app.data.ModuleManager;
import com.renterel.app.data.source.local.model.ModuleInfo;
import com.renterel.app.util.NetworkChecker;

import java.util.ArrayList;
import java.util.List;

public class ModulePopup {

    public interface ModuleListener {
        public void onModuleSelected(ModuleInfo moduleInfo);
        public void onRefresh();
    }

    private Context context;
    private List<ModuleInfo> modules = new ArrayList<>();
    private ModuleGridView gridView;
    private ModuleListener listener;

    public ModulePopup(Activity activity) {
        context = activity;
    }

    public void setListener(ModuleListener listener) {
        this.listener = listener;
    }

    public View createView() {
        if (!NetworkChecker.isNetworkAvailable(AppContext.appContext)) {
            // When offline, the locally stored modules are shown. When online, the list is left as
            // it is for later additions.
            modules = ModuleManager.getInstance().reloadModules();
        }
        gridView = new ModuleGridView(context, modules, new ModuleGridView.ModuleClickListener() {
            @Override
            public void onModuleClick(ModuleInfo moduleInfo) {
                if(listener != null)
                    listener.onModuleSelected(moduleInfo);
            }

            @Override
            public void onRefresh() {
                if (listener != null)
                    listener.onRefresh();
            }
        });
        return gridView.createView();
    }

    public void addModules(List<ModuleInfo> moduleInfoList) {
        for (ModuleInfo moduleInfo : moduleInfoList) {
            // contains relies on ModuleInfo.equals, so an equal module that is already listed is
            // not added twice.
            if (!modules.contains(moduleInfo))
                modules.add(moduleInfo);
        }
        if (gridView != null)
            gridView.setModules(modules);
    }

    public void addModule(ModuleInfo moduleInfo) {
        if (!modules.contains(moduleInfo))
            modules.add(moduleInfo);
        if (gridView != null)
            gridView.setModules(modules);
    }

    public void refreshGrid() {
        if (gridView != null)
            gridView.setModules(modules);
    }

    public void finishRefresh() {
        if (gridView != null)
            gridView.finishRefresh();
    }
}
