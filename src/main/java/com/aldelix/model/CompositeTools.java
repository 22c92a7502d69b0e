package com.aldelix.model;

import java.util.Enumeration;

/**
 * Helpers for composite trees.
 */
public class CompositeTools {
   private CompositeTools() {
   }

   /**
    * Counts the nodes at a depth below a node: depth 1 counts the children, depth 2 the children
    * of the children, and so on.
    *
    * @param tree the node
    * @param depth the depth (0 counts the node itself)
    * @return the number of nodes
    */
   @SuppressWarnings("rawtypes")
   public static int getChildCount(final iComposite tree, final int depth) {
      if (depth <= 0) {
         return 1;
      }
      if (depth == 1) {
         return tree.getCompositeSize();
      }
      int count = 0;
      for (final Enumeration children = tree.getChildren(); children.hasMoreElements();) {
         final Object child = children.nextElement();
         if (child instanceof iComposite) {
            count += getChildCount((iComposite) child, depth - 1);
         }
      }
      return count;
   }
}
