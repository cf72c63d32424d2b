/*
 * Wraps another resource and delays its recycling until the wrapper is unlocked. A recycle call
 * while locked only marks the wrapper, and unlock then completes it; a recycle after unlock
 * recycles the inner resource at once. Wrappers come from a thread-safe pool of 20 through obtain
 * and go back to the pool once the inner resource is recycled.
 */
package com.bumptech.glide.load.engine;

import androidx.core.util.Pools.Pool;

import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.util.pool.FactoryPools;
import com.bumptech.glide.util.pool.StateVerifier;

/**
 * Wraps a resource so that it is only recycled once it has been unlocked.
 */
public final class LockedResource<Type> implements Resource<Type>, FactoryPools.Poolable {
    public static final Pool POOL = FactoryPools.threadSafe(20, new FactoryPools.Factory<LockedResource<?>>() {
        @Override
        public LockedResource<?> create() {
            return new LockedResource();
        }
    });
    public boolean isLocked;
    public boolean isRecycled;
    public Resource<Type> resource;
    public final StateVerifier stateVerifier = StateVerifier.newInstance();

    public static <Type> LockedResource<Type> obtain(Resource<Type> toWrap) {
        // Every wrapper taken from the pool is initialised locked, so recycle cannot reach the
        // inner resource until unlock is called.
        LockedResource<Type> result = (LockedResource)Preconditions.checkNotNull((LockedResource)POOL.acquire());
        result.init(toWrap);
        return result;
    }

    @Override
    public StateVerifier getVerifier() {
        return stateVerifier;
    }

    @Override
    public Class<Type> getResourceClass() {
        return resource.getResourceClass();
    }

    @Override
    public Type get() {
        return resource.get();
    }

    @Override
    public int getSize() {
        return resource.getSize();
    }

    @Override
    public synchronized void recycle() {
        stateVerifier.throwIfRecycled();
        isRecycled = true;
        // Trace: recycle while locked sets only isRecycled; a later unlock clears isLocked, sees
        // isRecycled, and calls recycle again, which now recycles and releases.
        if(!isLocked) {
            resource.recycle();
            release();
        }

    }

    public final void init(Resource<Type> resource) {
        isRecycled = false;
        isLocked = true;
        this.resource = resource;
    }

    public final void release() {
        // The inner resource is cleared before pooling so the idle wrapper holds no reference to
        // it.
        resource = null;
        POOL.release(this);
    }

    public synchronized void unlock() {
        stateVerifier.throwIfRecycled();
        if(!isLocked) {
            throw new IllegalStateException("Already unlocked");
        } else {
            isLocked = false;
            if(isRecycled) {
                // This completes a recycle that arrived while the wrapper was still locked.
                recycle();
            }

        }
    }
}
