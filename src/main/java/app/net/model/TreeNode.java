package app.net.model;

import java.util.List;

import tree.ExpandableNode;
import tree.Node;

public class TreeNode<T extends Node> extends ExpandableNode {

    public List<T> children;
    public String name;

    /**
     * The caller's list is stored as given, not copied. Every new node starts collapsed.
     */
    public TreeNode(String name, List<T> childrens) {
        this.name = name;
        this.children = childrens;
        setExpanded(false);
    }

    @Override
    public List<Node> getChildren() {
        // Unchecked cast that returns the same list object.
        return (List<Node>) this.children;
    }

    public String getName() {
        return name;
    }
}
