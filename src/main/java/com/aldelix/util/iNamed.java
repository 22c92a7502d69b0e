package com.aldelix.util;

/**
 * Something with a name that can be changed.
 */
public interface iNamed {
   String getName();

   void setName(String name);
}
