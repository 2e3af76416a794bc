package com.welvera.osgi.fw.services.topology;

/**
 * A place of the installation (a zone, a room) in the locations tree. Its name is a translation key
 * or the text given by the installer.
 */
public class Location {

	private Long id;

	private String name;

	private Long parentId;

	/**
	 * @param id
	 *            the id of the location.
	 * @param name
	 *            the name of the location.
	 * @param parentId
	 *            the id of the parent location, -1 for the root.
	 */
	public Location(final Long id, final String name, final Long parentId) {
		this.id = id;
		this.name = name;
		this.parentId = parentId;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the id of the parent location, -1 for the root.
	 */
	public Long getParentId() {
		return parentId;
	}

	@Override
	public String toString() {
		return "Location [id=" + id + ", name=" + name + ", parentId=" + parentId + "]";
	}
}
