package com.torbera.JavaOne.cache;

import java.io.Serializable;

/**
 *
 *Basic interface for anything that needs to be cachable. Allows for the ability to
 *assign unique keys to these objects, so they can be stored in a hashtable (or any
 *map), ArrayList or Vector and sorted.
 */
public interface Cacheable extends Serializable
{
	/**
	 * Entries with equal keys occupy one slot in a cache; a put with an existing key replaces the
	 * stored object.
	 */
	public String getCacheKey();
}
