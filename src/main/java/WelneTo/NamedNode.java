/*
 * File node with a plain name, an empty suffix and a fixed kind, whose owner folder comes from its
 * parent.
 */
package WelneTo;

class NamedNode extends FileNode {
	public String name = "";
	public NamedNode(String n) {
		name = n;
		}
	
	@Override
	public String getName() {
		return name;
		}
	@Override
	public String getSuffix() {
		return "";
		}
	@Override
	public int getKind() {
		return 2;
		}
	
	@Override
	public Folder getOwnerFolder() {
		// The parent must be a FolderNode or null; any other type throws ClassCastException.
		FolderNode fileFolder = (FolderNode)getParent();
		Folder folder = null;
		if (fileFolder!=null) {
			folder = fileFolder.getFolder();
			return folder;
			}
		return null;
		}

}
