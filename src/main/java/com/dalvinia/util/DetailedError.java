/*
 * Holds the parts of one user message, copies the details array when it is stored and when it is
 * read, and joins the non-empty parts with ": " in toString.
 */
package com.dalvinia.util;

import java.io.Serializable;

/**
 * A message for the user with its parts kept apart: a short title, what happened, why, what to do
 * about it, and optional detail lines.
 */
public class DetailedError implements Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * Used for a null or missing details array, so toString and getDetails never see null.
    */
   private static final String[] NO_DETAILS = new String[0];

   public DetailedError(final String title, final String description, final String reason,
         final String solution) {
      this(title, description, reason, solution, NO_DETAILS);
   }

   public DetailedError(final String title, final String description, final String reason,
         final String solution, final String[] details) {
      _title = title;
      _description = description;
      _reason = reason;
      _solution = solution;
      // The clone keeps later changes by the caller out of this error; the strings themselves are
      // shared.
      _details = details == null ? NO_DETAILS : details.clone();
   }

   public String getTitle() {
      return _title;
   }

   public String getDescription() {
      return _description;
   }

   public String getReason() {
      return _reason;
   }

   public String getSolution() {
      return _solution;
   }

   public String[] getDetails() {
      // A copy, so changes to the result leave this error unchanged.
      return _details.clone();
   }

   @Override
   public String toString() {
      final StringBuilder builder = new StringBuilder();
      append(builder, _title);
      append(builder, _description);
      append(builder, _reason);
      append(builder, _solution);
      for (final String detail : _details) {
         append(builder, detail);
      }
      return builder.toString();
   }

   /**
    * Skips null and empty parts and puts ": " only between parts, e.g. title "Save failed", null
    * description and reason "Disk full" give "Save failed: Disk full".
    */
   private static void append(final StringBuilder builder, final String part) {
      if (part != null && !part.isEmpty()) {
         if (builder.length() > 0) {
            builder.append(": ");
         }
         builder.append(part);
      }
   }

   private final String _title;

   private final String _description;

   private final String _reason;

   private final String _solution;

   private final String[] _details;
}
