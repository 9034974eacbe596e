package WelneTo;

/** A node of a virtual folder tree. */
abstract class FileNode {
	private FileNode parent;

	public abstract String getName();

	public abstract String getSuffix();

	/** 1 folder, 2 named leaf. */
	public abstract int getKind();

	public abstract Folder getOwnerFolder();

	public FileNode getParent() {
		return parent;
	}

	void setParent(FileNode parent) {
		this.parent = parent;
	}
}
