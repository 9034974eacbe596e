/*
 * Ternary tree node with parent and child links; the constructor leaves splitChar at its default.
 */
package WelneTo;

class TernaryNode
{
	public TernaryNode left;
	public TernaryNode right;
	public TernaryNode parent;
	public char splitChar;
	
	TernaryNode(TernaryNode parent, TernaryNode left, TernaryNode right)
	{
		this.left = left;
		this.right = right;
		this.parent = parent;
	}
}
