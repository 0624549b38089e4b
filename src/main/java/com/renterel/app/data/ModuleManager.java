/*
 * Process-wide module registry built by init on the application context. It caches all module rows
 * and, alongside them, the subset whose status is true. A module's face definition is parsed from
 * an XML file named after its title in the face directory. It also keeps an in-memory list of
 * selected titles that is never stored. loadActiveFace takes the first visible module, records its
 * title in FaceActivity.currentModuleId and returns its parsed face, or null when none is visible.
 */
package com.renterel.app.data;

import android.content.Context;

import com.renterel.app.activity.FaceActivity;
import com.renterel.app.data.source.local.facade.ModuleLocalDataSource;
import com.renterel.app.data.source.local.model.ModuleInfo;
import com.renterel.app.util.FaceFileUtil;
import com.renterel.app.xml.FaceXmlReader;
import com.renterel.app.xml.model.TJFace;

import java.util.ArrayList;
import java.util.List;

public class ModuleManager {
	private static ModuleManager instance;

	private List<ModuleInfo> modules;
	private List<ModuleInfo> visibleModules;
	private List<String> selectedTitles = new ArrayList<String>();

	private Context context;
	private ModuleLocalDataSource localSource;

	private ModuleManager(Context context) {
		this.context = context;
		localSource = new ModuleLocalDataSource(context);
	}

	public static ModuleManager getInstance() {
		return instance;
	}

	public static void init(Context context) {
		instance = new ModuleManager(context.getApplicationContext());
	}

	// ===========================================================
	// Public
	// ===========================================================

	public ModuleInfo setModuleStatus(String moduleTitle, boolean status) {
		return localSource.setModuleStatus(moduleTitle, status);
	}

	public void saveModule(ModuleInfo module) {
		localSource.saveModule(module);
	}

	public void saveModules(List<ModuleInfo> modules) {
		localSource.saveModules(modules);
	}

	public void deleteModule(String moduleTitle) {
		localSource.deleteModule(moduleTitle);
	}

	public List<ModuleInfo> getModules() {
		// Filled once, so later calls return the same lists even after database writes, until
		// reloadModules runs. visibleModules is built only on this first load.
		if (modules == null) {
			modules = localSource.loadModules();

			visibleModules = new ArrayList<ModuleInfo>();
			for (ModuleInfo module : modules) {
				if (module.getStatus()) {
					visibleModules.add(module);
				}
			}
		}
		return modules;
	}

	public List<ModuleInfo> reloadModules() {
		modules = localSource.loadModules();

		// The existing visible list is cleared and refilled rather than replaced, so a reference
		// handed out earlier by getVisibleModules sees the new contents.
		if (visibleModules != null) {
			visibleModules.clear();
		} else {
			visibleModules = new ArrayList<ModuleInfo>();
		}

		for (ModuleInfo module : modules) {
			if (module.getStatus()) {
				visibleModules.add(module);
			}
		}
		return modules;
	}

	public List<ModuleInfo> getVisibleModules() {
		// Hits the database on every call.
		reloadModules();
		return visibleModules;
	}

	public ModuleInfo findModule(String title) {
		return localSource.findModule(title);
	}

	public boolean hasModule(String title) {
		return localSource.hasModule(title);
	}

	public TJFace loadModuleFace(ModuleInfo module) {
		// The path is the face directory followed directly by the title and ".xml". For example,
		// title "m1" gives faceDir + "m1.xml"; no separator is added.
		String faceFile = FaceFileUtil.getFaceDir(context) + module.getTitle() + ".xml";
		return FaceXmlReader.parseFace(faceFile);
	}

	public void addSelectedTitle(String title) {
		// Duplicates are kept, and removeSelectedTitle drops only the first match.
		selectedTitles.add(title);
	}

	public void removeSelectedTitle(String title) {
		selectedTitles.remove(title);
	}

	public void clearSelectedTitles() {
		selectedTitles.clear();
	}

	public boolean isTitleSelected(String title) {
		for (String item : selectedTitles) {
			if (item.equals(title)) {
				return true;
			}
		}
		return false;
	}

	public TJFace loadActiveFace() {
		// Ensures visibleModules exists. After an earlier load it may hold that load's contents
		// rather than the current database state.
		getModules();
		for (ModuleInfo module : visibleModules) {

			if (module.getStatus()) {
				FaceActivity.currentModuleId = module.getTitle();
				String faceFile = FaceFileUtil.getFaceDir(context) + module.getTitle() + ".xml";
				TJFace face = FaceXmlReader.parseFace(faceFile);
				return face;
			}
		}

		return null;
	}
}
