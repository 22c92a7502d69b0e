package com.dalvinia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * A set of named settings with typed getters and setters, which can be loaded from and saved to
 * a properties file (its source file).
 */
public class PropertyMap implements Serializable, Cloneable {
   private static final long serialVersionUID = 1L;

   /**
    * Creates an empty map without a source file.
    */
   public PropertyMap() {
   }

   /**
    * Creates a map holding the same settings and the same source file as the other.
    */
   public PropertyMap(final PropertyMap other) {
      importProperties(other);
      _source_file = other._source_file;
   }

   /**
    * Copies every setting of the other map into this one (the source file is not copied).
    */
   public void importProperties(final PropertyMap other) {
      synchronized (other._properties) {
         _properties.putAll(other._properties);
      }
   }

   /**
    * @return a copy with the same settings and source file
    */
   @Override
   public PropertyMap clone() {
      try {
         final PropertyMap copy = (PropertyMap) super.clone();
         copy._properties = (Properties) _properties.clone();
         return copy;
      } catch (final CloneNotSupportedException e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * Replaces the settings with those of the file, which becomes the source file.
    */
   public void load(final File file) throws IOException {
      final Properties loaded = new Properties();
      try (InputStream in = new FileInputStream(file)) {
         loaded.load(in);
      }
      _properties.clear();
      _properties.putAll(loaded);
      _source_file = file;
   }

   /**
    * Saves the settings to the source file.
    *
    * @throws FileNotFoundException when there is no source file
    */
   public void save() throws IOException {
      final File file = getSourceFile();
      if (file == null) {
         throw new FileNotFoundException("no source file to save the settings to");
      }
      save(file, null);
   }

   /**
    * Saves the settings to the file, which becomes the source file.
    *
    * @param comment a comment written at the top of the file, or null
    */
   public void save(final File file, final String comment) throws IOException {
      try (OutputStream out = new FileOutputStream(file)) {
         _properties.store(out, comment);
      }
      _source_file = file;
   }

   /**
    * @return the file the settings were loaded from or saved to, or null
    */
   public File getSourceFile() throws IOException {
      return _source_file;
   }

   public void setSourceFile(final File file) {
      _source_file = file;
   }

   /**
    * Deletes the source file.
    *
    * @return whether a source file existed and was deleted
    */
   public boolean deleteFile() {
      return _source_file != null && _source_file.delete();
   }

   /**
    * @return the names of the settings
    */
   public Enumeration<?> enumerateKeys() {
      return _properties.propertyNames();
   }

   /**
    * Removes a setting.
    */
   public void clearProperty(final String key) {
      _properties.remove(key);
   }

   /**
    * Removes every setting.
    */
   public void clear() {
      _properties.clear();
   }

   /**
    * @return the setting, or null when absent
    */
   public String getString(final String key) {
      return _properties.getProperty(key);
   }

   /**
    * @return the setting, or the default when absent
    */
   public String getString(final String key, final String default_value) {
      return _properties.getProperty(key, default_value);
   }

   /**
    * Sets a setting; null removes it.
    */
   public void setString(final String key, final String value) {
      if (value == null) {
         _properties.remove(key);
      } else {
         _properties.setProperty(key, value);
      }
   }

   public boolean getBoolean(final String key, final boolean default_value) {
      final String value = getString(key);
      return value == null ? default_value : Boolean.parseBoolean(value.trim());
   }

   /**
    * @throws NoSuchElementException when the setting is absent
    */
   public boolean getBoolean(final String key) {
      return Boolean.parseBoolean(getRequired(key));
   }

   public void setBoolean(final String key, final boolean value) {
      setString(key, Boolean.toString(value));
   }

   /**
    * @return the setting, or the default when absent or not a whole number
    */
   public int getInt(final String key, final int default_value) {
      final String value = getString(key);
      if (value == null) {
         return default_value;
      }
      try {
         return Integer.parseInt(value.trim());
      } catch (final NumberFormatException e) {
         return default_value;
      }
   }

   /**
    * @throws NoSuchElementException when the setting is absent or not a whole number
    */
   public int getInt(final String key) {
      try {
         return Integer.parseInt(getRequired(key));
      } catch (final NumberFormatException e) {
         throw new NoSuchElementException(key + " is not a whole number");
      }
   }

   public void setInt(final String key, final int value) {
      setString(key, Integer.toString(value));
   }

   /**
    * @return the setting, or the default when absent or not a whole number
    */
   public long getLong(final String key, final long default_value) {
      final String value = getString(key);
      if (value == null) {
         return default_value;
      }
      try {
         return Long.parseLong(value.trim());
      } catch (final NumberFormatException e) {
         return default_value;
      }
   }

   /**
    * @throws NoSuchElementException when the setting is absent or not a whole number
    */
   public long getLong(final String key) {
      try {
         return Long.parseLong(getRequired(key));
      } catch (final NumberFormatException e) {
         throw new NoSuchElementException(key + " is not a whole number");
      }
   }

   public void setLong(final String key, final long value) {
      setString(key, Long.toString(value));
   }

   /**
    * @return the setting, or the default when absent or not a number
    */
   public float getFloat(final String key, final float default_value) {
      final String value = getString(key);
      if (value == null) {
         return default_value;
      }
      try {
         return Float.parseFloat(value.trim());
      } catch (final NumberFormatException e) {
         return default_value;
      }
   }

   /**
    * @throws NoSuchElementException when the setting is absent or not a number
    */
   public float getFloat(final String key) {
      try {
         return Float.parseFloat(getRequired(key));
      } catch (final NumberFormatException e) {
         throw new NoSuchElementException(key + " is not a number");
      }
   }

   public void setFloat(final String key, final float value) {
      setString(key, Float.toString(value));
   }

   private String getRequired(final String key) {
      final String value = getString(key);
      if (value == null) {
         throw new NoSuchElementException(key);
      }
      return value.trim();
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + _properties;
   }

   private Properties _properties = new Properties();

   private File _source_file;
}
