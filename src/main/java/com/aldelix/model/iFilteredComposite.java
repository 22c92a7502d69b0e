package com.aldelix.model;

import java.util.List;

/**
 * A composite that hides some of its children: positions in {@link iComposite} count the visible
 * children only, while the methods here work on all children.
 */
public interface iFilteredComposite {
   /**
    * Puts a child back at a position among all children.
    */
   void storeElement(int unfiltered_index, iComposite element);

   /**
    * Takes out the child at a position among all children.
    *
    * @return the child taken out
    */
   iComposite unstoreElement(int unfiltered_index);

   /**
    * Takes out a child, visible or not.
    *
    * @return whether the composite held it
    */
   boolean unstoreElement(iComposite element);

   /**
    * @param filtered true for the visible children only, false for all
    * @return the children
    */
   List<? extends iComposite> getAllElements(boolean filtered);
}
