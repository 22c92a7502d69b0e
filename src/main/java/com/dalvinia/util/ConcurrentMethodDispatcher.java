package com.dalvinia.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A {@link MethodDispatcher} that any number of threads may use at once: targets can be added and
 * removed while calls are being sent, and a call goes to the targets present when it started.
 */
public class ConcurrentMethodDispatcher extends MethodDispatcher {
   public ConcurrentMethodDispatcher(final Class<?> type) {
      super(type);
   }

   @Override
   protected List<Object> createTargetList() {
      return new CopyOnWriteArrayList<Object>();
   }

   @Override
   public void addTarget(final Object target) {
      synchronized (this) {
         super.addTarget(target);
      }
   }
}
