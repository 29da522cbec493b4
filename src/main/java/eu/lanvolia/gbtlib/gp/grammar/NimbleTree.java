package eu.lanvolia.gbtlib.gp.grammar;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

/**
 * A derivation tree, grown node by node from a cursor, the current node.
 */
public class NimbleTree<T> implements Serializable {

	private static final long serialVersionUID = -3129573421893842106L;
	private TreeNode<T> root;
	private TreeNode<T> currentNode;
	/**
	 * The depth of the deepest node that addChild has added
	 */
	private int depth = 0;

	public NimbleTree() {
	}

	public NimbleTree(T rootData) {
		root = new TreeNode<T>(null, rootData);
		currentNode = root;
	}

	public TreeNode<T> getRoot() {
		return root;
	}

	public void setRoot(TreeNode<T> root) {
		this.root = root;
	}

	public TreeNode<T> getCurrentNode() {
		return currentNode;
	}

	public void setCurrentNode(TreeNode<T> currentNode) {
		this.currentNode = currentNode;
	}

	/**
	 * Appends a child to the current node; the cursor stays where it is.
	 */
	public void addChild(T data) {
		TreeNode<T> child = new TreeNode<T>(currentNode, data);
		currentNode.add(child);
		depth = Math.max(depth, child.getDepth());
	}

	/**
	 * @return the depth that the tree has reached: 0 while it holds only its root
	 */
	public int getDepth() {
		return depth;
	}

	/**
	 * @return the nodes of the subtree rooted at from, in pre-order
	 */
	public ArrayList<TreeNode<T>> depthFirstTraversal(TreeNode<T> from) {
		ArrayList<TreeNode<T>> nodes = new ArrayList<TreeNode<T>>();
		Deque<TreeNode<T>> stack = new ArrayDeque<TreeNode<T>>();
		stack.push(from);
		while (!stack.isEmpty()) {
			TreeNode<T> node = stack.pop();
			nodes.add(node);
			for (int i = node.size() - 1; i >= 0; i--) {
				stack.push(node.get(i));
			}
		}
		return nodes;
	}
}
