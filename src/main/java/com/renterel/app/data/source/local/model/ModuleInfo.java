/*
 * Holds one template module row and defines identity by title alone. List lookups, removals and
 * hash sets therefore treat rows with the same title as one module, whatever their btid, sort,
 * status or type.
 */
package com.renterel.app.data.source.local.model;

/**
 * A template module, named by its title. Row of Table_Module; status is false until the full
 * template is on disk. Two infos with one title are equal.
 */
public class ModuleInfo {
	private String title;
	private String btid;
	private String sort;
	private boolean status;
	private int type;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBtid() {
		return btid;
	}

	public void setBtid(String btid) {
		this.btid = btid;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public int getDBStatus() {
		return status ? 1 : 0;
	}

	public void setDBStatus(int status) {
		this.status = status != 0;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ModuleInfo)) {
			return false;
		}
		String other = ((ModuleInfo) o).title;
		// Two null titles count as equal; hashCode returns 0 for null, so equal infos still share
		// a hash.
		return title == null ? other == null : title.equals(other);
	}

	@Override
	public int hashCode() {
		return title == null ? 0 : title.hashCode();
	}
}
