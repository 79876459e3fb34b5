/*
 * Presents two cursors as one: indexes below the left cursor's column count go to the left cursor,
 * and higher indexes address right columns in the right cursor's order. Movement is the left
 * cursor's, inherited from CursorWrapper; right values come from a ContentQueryMap built over the
 * right cursor, not from the right cursor's position. Each typed getter looks up the map with the
 * current left row's join value and falls back to 0, null or true (for isNull) when nothing
 * matches. requery refreshes the map and both cursors.
 */
package com.lorrolin;

import android.content.ContentQueryMap;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;

// Wraps a left cursor and appends the columns of a right cursor. Right rows are
// looked up in a cache keyed by the join field; a left row without a matching
// right row yields null/zero values for the right columns.
// Column names are addressed with the LEFT or RIGHT prefix.

public class LeftJoin extends CursorWrapper  {
	public static final String LEFT = "L@";
	public static final String RIGHT = "R@";
	
	/**
	 * Left column count taken at construction; right column i has combined index _base_column + i.
	 */
	private int _base_column;
	/**
	 * Index of the join column in the left cursor, found once in the constructor.
	 */
	private int _left_field;
	private Cursor _right;
	/**
	 * Right rows keyed by right_field, with the true flag asking the map to keep itself updated;
	 * being a map, it holds one row per key, so right rows with equal keys collapse into one.
	 */
	private ContentQueryMap _cache;
	
	public LeftJoin(Cursor left, Cursor right, String left_field, String right_field) {
		super(left);
		_left_field = left.getColumnIndex(left_field);
		_base_column = left.getColumnCount();
		_right = right;
		_cache = new ContentQueryMap(right,right_field,true,null);
	}

	@Override
	public int getColumnCount() {
		return super.getColumnCount() + _right.getColumnCount();
	}
	
	@Override
	public int getColumnIndex(String columnName) {
		// Names without a prefix give -1 even when the left cursor has such a column. Example:
		// left columns _id, name, time and right columns _id, label give R@label = 1 + 3 = 4 and
		// L@name = 1.
		int ix = -1;
		if ( columnName != null ) {
			if ( columnName.startsWith(LEFT) ) {
				ix = super.getColumnIndex(columnName.substring(LEFT.length()));
			} else if ( columnName.startsWith(RIGHT) ) {
				ix = _right.getColumnIndex(columnName.substring(RIGHT.length()));
				if ( ix != -1 ) ix += _base_column;
			}
		}
		return ix;
	}
	
	@Override
	public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
		// An unprefixed name returns -1 here instead of throwing; an unknown prefixed name still
		// throws from the cursor that was asked.
		int ix = -1;
		if ( columnName != null ) {
			if ( columnName.startsWith(LEFT) ) {
				ix = super.getColumnIndexOrThrow(columnName.substring(LEFT.length()));				
			} else if ( columnName.startsWith(RIGHT) ) {
				ix = _right.getColumnIndexOrThrow(columnName.substring(RIGHT.length())) + _base_column;				
			}
		}
		return ix;
	}
	
	@Override
	public String getColumnName(int columnIndex) {
		String name = null;
		if(columnIndex >= 0) {
			if (columnIndex < _base_column) {
				name = super.getColumnName(columnIndex);
			} else {
				int ix = columnIndex - _base_column;
				if (ix < _right.getColumnCount())
					name = _right.getColumnName(ix);
			}
		}
		return name;
	}
	
	@Override
	public String[] getColumnNames() {
		// Every name carries L@ or R@, so names from this array can be passed back to
		// getColumnIndex.
		int base_column_count = super.getColumnCount();
		int right_column_count = _right.getColumnCount();
		String[] names = new String[base_column_count+right_column_count];
		int ix = 0;
		for(int i=0; i<base_column_count;i++,ix++) {
			names[ix] = LEFT+super.getColumnName(i);
		}
		for(int i=0; i<right_column_count;i++,ix++) {
			names[ix] = RIGHT+_right.getColumnName(i);
		}
		return names;
	}
	
	@Override
	public double getDouble(int columnIndex) {
		double value = 0;
		if(columnIndex >= 0) { 
			if (columnIndex < _base_column) {
				value = super.getDouble(columnIndex);
			} else {
				// The right row is found by the current left row's join value read as a string.
				// With no match or a null value, the method returns 0.
				ContentValues r = _cache.getValues(super.getString(_left_field));
				if ( r != null ) {
					int ix = columnIndex - _base_column;
					// The null check matters because getAsDouble returns null for a missing or
					// null value, and unboxing that into a double would throw a
					// NullPointerException.
					if(ix < _right.getColumnCount() && r.get(_right.getColumnName(ix)) != null)
						value = r.getAsDouble(_right.getColumnName(ix));
				}
			}
		} 
		return value;
	}
	
	@Override
	public float getFloat(int columnIndex) {
		float value = 0;
		if(columnIndex >= 0) { 
			if (columnIndex < _base_column) {
				value = super.getFloat(columnIndex);
			} else {
				ContentValues r = _cache.getValues(super.getString(_left_field));
				if ( r != null ) {
					int ix = columnIndex - _base_column;
					if(ix < _right.getColumnCount() && r.get(_right.getColumnName(ix)) != null)
						value = r.getAsFloat(_right.getColumnName(ix));
				}
			}
		} 
		return value;
	}
	
	@Override
	public int getInt(int columnIndex) {
		int value = 0;
		if(columnIndex >= 0) { 
			if (columnIndex < _base_column) {
				value = super.getInt(columnIndex);
			} else {
				ContentValues r = _cache.getValues(super.getString(_left_field));
				if ( r != null ) {
					int ix = columnIndex - _base_column;
					// Same guard as getDouble: a missing or null right value leaves 0 instead of
					// failing on unboxing.
					if(ix < _right.getColumnCount() && r.get(_right.getColumnName(ix)) != null)
						value = r.getAsInteger(_right.getColumnName(ix));
				}
			}
		} 
		return value;
	}
	
	@Override
	public long getLong(int columnIndex) {
		long value = 0;
		if(columnIndex >= 0) { 
			if (columnIndex < _base_column) {
				value = super.getLong(columnIndex);
			} else {
				ContentValues r = _cache.getValues(super.getString(_left_field));
				if ( r != null ) {
					int ix = columnIndex - _base_column;
					if(ix < _right.getColumnCount() && r.get(_right.getColumnName(ix)) != null)
						value = r.getAsLong(_right.getColumnName(ix));
				}
			}
		} 
		return value;
	}
	
	@Override
	public short getShort(int columnIndex) {
		short value = 0;
		if(columnIndex >= 0) { 
			if (columnIndex < _base_column) {
				value = super.getShort(columnIndex);
			} else {
				ContentValues r = _cache.getValues(super.getString(_left_field));
				if ( r != null ) {
					int ix = columnIndex - _base_column;
					if(ix < _right.getColumnCount() && r.get(_right.getColumnName(ix)) != null)
						value = r.getAsShort(_right.getColumnName(ix));
				}
			}
		} 
		return value;
	}
	
	@Override
	public String getString(int columnIndex) {
		String str=null;
		if(columnIndex >= 0) { 
			if (columnIndex < _base_column) {
				str = super.getString(columnIndex);
			} else {
				ContentValues r = _cache.getValues(super.getString(_left_field));
				if ( r != null ) {
					int ix = columnIndex - _base_column;
					// A reference result needs no null guard; a missing right value simply returns
					// null.
					if(ix < _right.getColumnCount())
						str = r.getAsString(_right.getColumnName(ix));
				}
			}
		} 
		return str;
	}
	
	@Override
	public byte[] getBlob(int columnIndex) {
		byte[] data=null;
		if(columnIndex >= 0) { 
			if (columnIndex < _base_column) {
				data = super.getBlob(columnIndex);
			} else {
				ContentValues r = _cache.getValues(super.getString(_left_field));
				if ( r != null ) {
					int ix = columnIndex - _base_column;
					if(ix < _right.getColumnCount())
						data = r.getAsByteArray(_right.getColumnName(ix));
				}
			}
		} 
		return data;
	}
	
	@Override
	public boolean isNull(int columnIndex) {
		// Starts true, so a missing right row or an index past the right columns reads as null.
		boolean is_null = true;
		if(columnIndex >= 0) { 
			if (columnIndex < _base_column) {
				is_null = super.isNull(columnIndex);
			} else {
				ContentValues r = _cache.getValues(super.getString(_left_field));
				if ( r != null ) {
					int ix = columnIndex - _base_column;
					if(ix < _right.getColumnCount())
						is_null = (r.get(_right.getColumnName(ix)) == null);
				}
			}
		} 
		return is_null;
	}
	
	@Override
	public boolean requery() {
		// The map is refreshed first; the result is true only when both cursors requery, and if
		// the left one fails the right is not requeried because && stops early.
		_cache.requery();
		return super.requery() && _right.requery();
	}
}
