package com.dalvinia.util;

import java.lang.reflect.Method;

/**
 * A {@link MethodDispatcher} that serializes its use: one call is sent at a time, and targets are
 * added or removed between calls.
 */
public class SynchronizedMethodDispatcher extends MethodDispatcher {
   public SynchronizedMethodDispatcher(final Class<?> type) {
      super(type);
   }

   @Override
   public synchronized void addTarget(final Object target) {
      super.addTarget(target);
   }

   @Override
   public synchronized void removeTarget(final Object target) {
      super.removeTarget(target);
   }

   @Override
   protected synchronized Object dispatch(final Method method, final Object[] args) {
      return super.dispatch(method, args);
   }
}
