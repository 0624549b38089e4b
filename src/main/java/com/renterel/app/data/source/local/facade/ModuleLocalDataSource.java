/*
 * Wrapper over ModuleDao in which each synchronized method opens a fresh DAO on the stored
 * context, performs its query or write, and closes the database before returning. This instance's
 * lock is held for the whole call. That keeps a read followed by a write, as in setModuleStatus,
 * from interleaving with other calls through the same instance.
 */
package com.renterel.app.data.source.local.facade;

import android.content.Context;

import com.renterel.app.data.source.local.dao.ModuleDao;
import com.renterel.app.data.source.local.model.ModuleInfo;

import java.util.List;

public class ModuleLocalDataSource {
	private Context context;

	public ModuleLocalDataSource(Context context) {
		this.context = context;
	}

	/**
	 * Read-modify-write under one lock. The row is loaded by title, its status is changed, and the
	 * whole row is rewritten with REPLACE. Returns the updated object, or null with nothing written
	 * when no row has this title.
	 */
	public synchronized ModuleInfo setModuleStatus(String moduleTitle, boolean status) {
		ModuleDao moduleDao = new ModuleDao(context);
		try {
			ModuleInfo module = moduleDao.queryModule(moduleTitle);
			if (module != null) {
				module.setStatus(status);
				moduleDao.insertModule(module);
			}
			return module;
		} finally {
			// Closed in finally, so the database is released even when the query or the insert
			// throws.
			moduleDao.close();
		}
	}

	public synchronized void saveModule(ModuleInfo module) {
		ModuleDao moduleDao = new ModuleDao(context);
		moduleDao.insertModule(module);
		moduleDao.close();
	}

	public synchronized void saveModules(List<ModuleInfo> modules) {
		ModuleDao moduleDao = new ModuleDao(context);
		moduleDao.insertModules(modules);
		moduleDao.close();
	}

	public synchronized void deleteModule(String moduleTitle) {
		ModuleDao moduleDao = new ModuleDao(context);
		moduleDao.deleteModule(moduleTitle);
		moduleDao.close();
	}

	public synchronized List<ModuleInfo> loadModules() {
		ModuleDao moduleDao = new ModuleDao(context);
		List<ModuleInfo> modules = moduleDao.queryAllModules();
		moduleDao.close();
		return modules;
	}

	public synchronized ModuleInfo findModule(String title) {
		ModuleDao moduleDao = new ModuleDao(context);
		ModuleInfo module = moduleDao.queryModule(title);
		moduleDao.close();
		return module;
	}

	public synchronized boolean hasModule(String title) {
		ModuleDao moduleDao = new ModuleDao(context);
		// Delegates to existsModule, which checks for a row without building a ModuleInfo, unlike
		// findModule.
		boolean exists = moduleDao.existsModule(title);
		moduleDao.close();
		return exists;
	}
}
