package com.aldelix.param;

/**
 * Thrown when a user variable is asked for that has no value.
 */
public class MissingVariableError extends OutOfDataError {
   private static final long serialVersionUID = 1L;

   /**
    * @param name the name of the missing variable
    */
   public MissingVariableError(final String name) {
      super("no value for variable " + name);
      _name = name;
   }

   public String getVariableName() {
      return _name;
   }

   private final String _name;
}
