package com.dalvinia.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Utility class for representing and manipulating version numbers.
 * The version is represented internally as an ordered array of 
 * integer-or-string components.
 */
public class Version implements Comparable<Version> {

	private static final long serialVersionUID = 490446108449872276L;

	/**
	 * One version component. Numeric text also gets its integer value, so "01" and "1" compare and
	 * hash as equal.
	 */
	public static class IntegerOrString implements Comparable<IntegerOrString> {
		
		public final String string;
		public final Integer integer;

		public IntegerOrString(Integer i) { 
			if(i==null) {
				throw new NullPointerException();
			} else {
				integer = i;
				string = i.toString();
			}
		}
				
		public IntegerOrString(String s) {
			string = s;
			Integer i = null;
			try { i = Integer.valueOf(s); } catch(NumberFormatException e) {}
			integer = i; 
		}
		
		/**
		 * Numeric components sort before non-numeric ones, e.g. 5 before "beta". Two non-numeric
		 * components compare lexically.
		 */
		@Override
		public int compareTo(IntegerOrString that) {
			if((this.integer != null) && (that.integer != null)) return this.integer.compareTo(that.integer);
			if(this.integer!= null) return -1;
			if(that.integer!= null) return 1;
			return this.string.compareTo(that.string);
		}
		
		public String toString() { return string; }
		
		public boolean equals(Object that) {
			boolean result = that instanceof IntegerOrString;
			if(result)
				result = this.compareTo((IntegerOrString )that)==0;
			return result;
			
		}

		public int hashCode() {
			if(integer==null)
				return string.hashCode();
			return integer;
		}

	}
	
	private IntegerOrString[] _elements;
	
	/**
	 * Construct a version from a string representation.
	 * A version is in the form <em>a</em>.<em>b</em>.<em>c</em>...,
	 * where the variables <em>a</em>, <em>b</em>, and <em>c</em> represent integer
	 * or string values. 
	 * @param value A version in string form.
	 */
	public Version(String value) {
		_elements = buildComponentsFromString(value);
	}
	
	private Version(IntegerOrString[] values) {
		_elements = values;
	}
	
	public Version(Integer...values) {
		_elements = new IntegerOrString[values.length];
		for(int i=0; i<values.length; i++)
			_elements[i] = new IntegerOrString(values[i]);
	}
	
	/**
	 * Treats the input as a specialized representation of a two
	 * element version (e.g. X.Y).
	 */
	public static Version fromFixedPrecisionInteger(int version) {
		// e.g. 23456 gives 2.3: the ten-thousands digit, then the thousands digit. The lower
		// digits are dropped.
		return new Version(Integer.valueOf(version / 10000), Integer.valueOf((version/1000)%10));
	}
	
	/**
	 * StringTokenizer skips empty tokens, so "1..2" gives two components and "" gives none.
	 */
	private static IntegerOrString[] buildComponentsFromString(String value) {
		StringTokenizer t = new StringTokenizer(value, ".");
		List<Comparable<?>> parts = new ArrayList<Comparable<?>>();
		while(t.hasMoreTokens()) { 
			String token = t.nextToken();
			parts.add(new IntegerOrString(token));
		}
		return parts.toArray(new IntegerOrString[parts.size()]);
	}

	public boolean isAllNumeric() {
		for(IntegerOrString comparable : _elements)
			if(comparable.integer==null) return false;
		return true;
	}
	
	/**
	 * Compare this version to another version.
	 */
	public int compareTo(Version that) {
		// Missing trailing components count as 0, so 1.2 equals 1.2.0 and is less than 1.2.1.
		for(int idx=0; idx<Math.max(this.getComponents().size(), that.getComponents().size()); idx++) { 
			int x = this.getComponent(idx).compareTo(that.getComponent(idx));
			if(x!=0) {
				return x;
			}
		}
		return 0;
	}
	
	public IntegerOrString getComponent(int i) {
		return i < this.getComponents().size()
			? this.getComponents().get(i)
			: new IntegerOrString(0);
	}
	
	/**
	 * A read-only view over the internal array.
	 */
	public List<IntegerOrString> getComponents() {
		return Collections.unmodifiableList(Arrays.asList(_elements));		
	}
	
	public boolean equals(Object obj) { return obj instanceof Version && compareTo((Version)obj)==0; }
	
	/**
	 * A plain sum, so a trailing 0 adds nothing and versions that are equal by padding share a
	 * hash.
	 */
	public int hashCode() { 
		int result=0;
		for(int i=0; i<getComponents().size(); i++) { 
			result += this.getComponents().get(i).hashCode();
		}
		return result;
	}
	
	public String toString() {
		if(_elements.length==0) return "";
		StringBuilder b = new StringBuilder();
		b.append(_elements[0]);
		for(int idx=1; idx<_elements.length;idx++) 
			b.append('.').append(_elements[idx]);
		return b.toString();
	}

	/**
	 * Returns exactly n components, padding with 0 or truncating. n must not be negative.
	 */
	public Version take(int n) {
		IntegerOrString[] elements = new IntegerOrString[n];
		Arrays.fill(elements, new IntegerOrString(0));
		for(int i=0; i<n && i < _elements.length; i++)
			elements[i] = _elements[i];
		return new Version(elements);
	}

	/**
	 * Whether both versions have the same major and minor components; missing components count as 0.
	 */
	public boolean matchesMajorMinor(Version that) {
		return this.take(2).equals(that.take(2));
	}
	
}
