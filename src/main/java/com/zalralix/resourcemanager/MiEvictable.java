/*
 * Lets the allocation service free a registered resource when handles run short.
 */
package com.zalralix.resourcemanager;

interface MiEvictable {

	void evict();

}
