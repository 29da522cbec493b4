package eu.lanvolia.gbtlib.gp.grammar;

import java.util.ArrayList;

/**
 * A node of a derivation tree: the list of its child nodes, with its data and its parent.
 * A node equals only itself, so indexOf and remove find the very node, not a look-alike.
 */
public class TreeNode<T> extends ArrayList<TreeNode<T>> {

	private static final long serialVersionUID = 5120327816483164213L;
	private T data;
	private TreeNode<T> parent;

	public TreeNode(TreeNode<T> parent, T data) {
		this.parent = parent;
		this.data = data;
	}

	/**
	 * Copies the whole subtree; the data objects are shared. The copy has no parent until it is
	 * attached, and each copied child has the copy of its own parent.
	 */
	public TreeNode(TreeNode<T> copy) {
		this(null, copy.data);
		for (TreeNode<T> child : copy) {
			TreeNode<T> childCopy = new TreeNode<T>(child);
			childCopy.parent = this;
			add(childCopy);
		}
	}

	public T getData() {
		return data;
	}

	public TreeNode<T> getParent() {
		return parent;
	}

	public void setParent(TreeNode<T> parent) {
		this.parent = parent;
	}

	/**
	 * @return the last child
	 */
	public TreeNode<T> getEnd() {
		return get(size() - 1);
	}

	/**
	 * @return the number of ancestors: 0 for a root
	 */
	public int getDepth() {
		int depth = 0;
		for (TreeNode<T> node = parent; node != null; node = node.parent) {
			depth++;
		}
		return depth;
	}

	@Override
	public Object clone() {
		return new TreeNode<T>(this);
	}

	@Override
	public boolean equals(Object o) {
		return this == o;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}
}
