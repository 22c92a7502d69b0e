package com.aldelix.process;

import java.util.EventObject;

/**
 * News from a {@link Process}: its phase (a number the process defines), how far it is, and an
 * optional message.
 */
public class ProcessEvent extends EventObject {
   private static final long serialVersionUID = 1L;

   /**
    * @param source the process
    * @param type the phase or kind of the event
    * @param percent_done the progress, 0 to 100
    */
   public ProcessEvent(final Object source, final int type, final int percent_done) {
      this(source, type, percent_done, null);
   }

   /**
    * @param source the process
    * @param type the phase or kind of the event
    * @param percent_done the progress, 0 to 100
    * @param message a text for the user, or null
    */
   public ProcessEvent(final Object source, final int type, final int percent_done, final String message) {
      super(source);
      _type = type;
      _percent_done = percent_done;
      _message = message;
   }

   public int getType() {
      return _type;
   }

   public int getPercentDone() {
      return _percent_done;
   }

   /**
    * @return the text for the user, or null
    */
   public String getMessage() {
      return _message;
   }

   public void setMessage(final String message) {
      _message = message;
   }

   @Override
   public String toString() {
      return "ProcessEvent[type=" + _type + ", " + _percent_done + "%" + (_message == null ? "" : ", " + _message) + "]";
   }

   private final int _type;

   private final int _percent_done;

   private String _message;
}
