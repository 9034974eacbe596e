/*
 * Value object for one entry in a file list: name, group, owner, directory, link target, an
 * integer mode and a parent link, with Unix-style permission strings derived from bits of the
 * mode.
 */
package WelneTo;

// Represents an entry in a file list.
public class FileEntry {
	private String name = "";
	private String group = "";
	private String owner = "";
	private String directory = "";
	private String linkTarget = "";
	/**
	 * 65535 sets every bit from 1 to 32768, so each permission check below is true and a default
	 * entry reports -rw-r--r-- and drwxr-xr-x.
	 */
	private int mode = 65535;
	private FileEntry parentFile = null;

	public FileEntry() {
		}
	
	public FileEntry(String n, String g, String o, String d, int m) {
		name = n;
		group = g;
		owner = o;
		directory = d;
		mode = m;
		linkTarget = "";
	}

	public String getName() {
		return name;
	}

	public String getGroup() {
		return group;
	}

	public String getOwner() {
		return owner;
	}

	public String getDirectory() {
		// An unset or empty directory reads as the root "/".
		return (StringUtils.isNullOrEmpty(directory) ? "/" : directory);
	}

	public String getLinkTarget() {
		return linkTarget;
	}

	public String getBaseName() {
		return name;
	}

	public void setOwner(String o) {
		owner = o;
	}

	public void setDirectory(String d) {
		directory = d;
	}

	public void setLinkTarget(String l) {
		linkTarget = l;
	}

	public FileEntry copy() {
		// The duplicate points at the same parent object as this entry, not at a copy of it.
		FileEntry dup = new FileEntry(name, group, owner, directory, mode);
		dup.linkTarget = linkTarget;
		dup.parentFile = parentFile;
		return dup;
	}

	public boolean isExecutableByOwner() {
		return ((mode & 1) == 1);
	}

	public boolean isWritableByOwner() {
		return ((mode & 2) == 2);
	}

	public boolean isOwnerReadable() {
		return ((mode & 256) == 256);
	}

	public boolean isOwnerWritable() {
		return ((mode & 512) == 512);
	}

	public boolean isGroupWritable() {
		return ((mode & 1024) == 1024);
	}

	public String getFilePermissions() {
		// Read-only only when bits 256, 512 and 1024 are all clear; any one of them set gives the
		// writable string.
		if (!isOwnerReadable() && !isGroupWritable() && !isOwnerWritable()) {
			return "-r--r--r--";
		} else {
			return "-rw-r--r--";
		}
	}

	public String getDirectoryPermissions() {
		// Read-only only when bits 1 and 2 are both clear.
		if (!isExecutableByOwner() && !isWritableByOwner()) {
			return "dr-xr-xr-x";
		} else {
			return "drwxr-xr-x";
		}
	}

	public void setParentFile(FileEntry p) {
		parentFile = p;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return this.copy();
	}
}
