package WelneTo;

/** A folder node of a virtual folder tree, standing for a folder on disk. */
class FolderNode extends FileNode {
	private final Folder folder;

	FolderNode(Folder folder) {
		this.folder = folder;
	}

	public Folder getFolder() {
		return folder;
	}

	/** Puts a node under this folder. */
	public void add(FileNode child) {
		child.setParent(this);
	}

	@Override
	public String getName() {
		return folder.getName();
	}

	@Override
	public String getSuffix() {
		return "/";
	}

	@Override
	public int getKind() {
		return 1;
	}

	@Override
	public Folder getOwnerFolder() {
		return folder;
	}
}
