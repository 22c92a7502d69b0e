package com.dalvinia.realbrowsers;

/**
 * These are different message types supported by RBI.  Used to delineate specific event processors.
 */
public enum RBIMessageType
{
   BrowserEvent("be")
   ;

   private String _path;

   private RBIMessageType(String path)
   {
      _path = path;
   }

   public String getPath()
   {
      return _path;
   }

   /**
    * Returns null when no type uses this path, including when path is null, so callers must check
    * the result.
    */
   public static RBIMessageType getTypeForPath(String path)
   {
      for (RBIMessageType type : RBIMessageType.values())
      {
         if (type.getPath().equals(path))
            return type;
      }
      return null;
   }
}
