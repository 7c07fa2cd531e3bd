package com.syrefen.burung.merpati.dara;

/** Field type only: the activities keep a cache handle that is always null. */
public interface CacheHandle {
}
