package com.dalvinia.process;

/**
 * The scheduling priority classes of a Windows process, with their Win32 values.
 */
public enum PriorityClass {
   IDLE_PRIORITY_CLASS(0x00000040),
   BELOW_NORMAL_PRIORITY_CLASS(0x00004000),
   NORMAL_PRIORITY_CLASS(0x00000020),
   ABOVE_NORMAL_PRIORITY_CLASS(0x00008000),
   HIGH_PRIORITY_CLASS(0x00000080),
   REALTIME_PRIORITY_CLASS(0x00000100);

   PriorityClass(final int value) {
      _value = value;
   }

   /**
    * @return the Win32 value
    */
   public int getValue() {
      return _value;
   }

   /**
    * @return the class of a Win32 value
    * @throws IllegalArgumentException for an unknown value
    */
   public static PriorityClass fromValue(final int value) {
      for (final PriorityClass priority : values()) {
         if (priority._value == value) {
            return priority;
         }
      }
      throw new IllegalArgumentException("unknown priority class 0x" + Integer.toHexString(value));
   }

   private final int _value;
}
