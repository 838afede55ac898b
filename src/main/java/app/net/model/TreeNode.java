/*
 * Works like PathNode: a collapsed expandable node with a name, whose getChildNode hands back the
 * stored child list itself, null included, cast to List<BaseNode>.
 */
package app.net.model;

import java.util.List;

import com.didichuxing.doraemonkit.widget.brvah.entity.node.BaseExpandNode;
import com.didichuxing.doraemonkit.widget.brvah.entity.node.BaseNode;

public class TreeNode<T extends BaseNode> extends BaseExpandNode {

    public List<T> children;
    public String name;

    public TreeNode(String name, List<T> childrens) {
        this.name = name;
        this.children = childrens;
        setExpanded(false);
    }

    @Override
    public List<BaseNode> getChildNode() {
        return (List<BaseNode>) this.children;
    }

    public String getName() {
        return name;
    }
}
