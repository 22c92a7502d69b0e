package com.aldelix.model;

import java.util.Enumeration;

/**
 * A node of a tree of elements (e.g. a testcase holding pages holding transactions) that can
 * change and tells its listeners about the changes.
 */
public interface iComposite {
   /**
    * @return the number of children
    */
   int getCompositeSize();

   /**
    * @return the children, in order
    */
   @SuppressWarnings("rawtypes")
   Enumeration getChildren();

   /**
    * @return the child at the position
    */
   iComposite childAt(int index);

   /**
    * @return the position of the child, or -1
    */
   int indexOf(iComposite element);

   /**
    * Appends a child.
    */
   void add(iComposite element);

   /**
    * Inserts a child at the position.
    */
   void add(iComposite element, int index);

   /**
    * Removes a child.
    */
   void remove(iComposite element);

   /**
    * Removes the child at the position.
    */
   void remove(int index);

   void addCompositeListener(iCompositeListener listener);

   void removeCompositeListener(iCompositeListener listener);
}
