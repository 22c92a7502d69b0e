package com.dalvinia.util;

import com.aldelix.util.Debug;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends each call of an interface to every registered target. {@link #getImplementation}
 * gives an object implementing the interface; calling a method on it calls the same method on
 * each target in the order they were added. A method with a result returns the result of the last
 * target (or false, zero or null when there is none). An exception thrown by a target is logged
 * and the other targets still get the call.
 * <p>
 * This dispatcher is meant for use by one thread at a time; see
 * {@link ConcurrentMethodDispatcher} and {@link SynchronizedMethodDispatcher}.
 */
public class MethodDispatcher {
   /**
    * @param type the interface the targets implement
    */
   public MethodDispatcher(final Class<?> type) {
      if (!type.isInterface()) {
         throw new IllegalArgumentException(type + " is not an interface");
      }
      _type = type;
      _implementation = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
            new Handler());
   }

   /**
    * @return the object that forwards each call of the interface to the targets of the dispatcher
    */
   public static Object getImplementation(final MethodDispatcher dispatcher) {
      return dispatcher._implementation;
   }

   /**
    * @return the interface of the targets
    */
   public Class<?> getType() {
      return _type;
   }

   /**
    * Adds a target (once: a target already added is not added again).
    */
   public void addTarget(final Object target) {
      if (!_type.isInstance(target)) {
         throw new IllegalArgumentException(target + " does not implement " + _type.getName());
      }
      if (!_targets.contains(target)) {
         _targets.add(target);
      }
   }

   /**
    * Removes a target.
    */
   public void removeTarget(final Object target) {
      _targets.remove(target);
   }

   /**
    * @return the targets at this moment
    */
   protected Object[] getTargets() {
      return _targets.toArray();
   }

   /**
    * Calls the method on each target.
    */
   protected Object dispatch(final Method method, final Object[] args) {
      Object result = defaultResult(method.getReturnType());
      for (final Object target : getTargets()) {
         try {
            result = method.invoke(target, args);
         } catch (final InvocationTargetException e) {
            Debug.log.out("MethodDispatcher - " + _type.getSimpleName() + "." + method.getName()
                  + "() failed in " + target, e.getCause());
         } catch (final IllegalAccessException e) {
            Debug.log.out("MethodDispatcher - cannot call " + method + " on " + target, e);
         }
      }
      return result;
   }

   private static Object defaultResult(final Class<?> type) {
      if (!type.isPrimitive() || type == void.class) {
         return null;
      }
      if (type == boolean.class) {
         return Boolean.FALSE;
      }
      if (type == char.class) {
         return Character.valueOf((char) 0);
      }
      if (type == byte.class) {
         return Byte.valueOf((byte) 0);
      }
      if (type == short.class) {
         return Short.valueOf((short) 0);
      }
      if (type == int.class) {
         return Integer.valueOf(0);
      }
      if (type == long.class) {
         return Long.valueOf(0L);
      }
      if (type == float.class) {
         return Float.valueOf(0f);
      }
      return Double.valueOf(0d);
   }

   private class Handler implements InvocationHandler {
      @Override
      public Object invoke(final Object proxy, final Method method, final Object[] args) {
         if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
            case "equals":
               return Boolean.valueOf(proxy == args[0]);
            case "hashCode":
               return Integer.valueOf(System.identityHashCode(proxy));
            default:
               return "MethodDispatcher(" + _type.getName() + ")";
            }
         }
         return dispatch(method, args);
      }
   }

   private final Class<?> _type;

   private final Object _implementation;

   private final List<Object> _targets = createTargetList();

   /**
    * @return the list that holds the targets
    */
   protected List<Object> createTargetList() {
      return new ArrayList<Object>();
   }
}
