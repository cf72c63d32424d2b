/*
 * Supplies the platform-random base class with the Random held in a RandomStorage, and fails with
 * a null check if the storage yields null.
 */
package random;

import java.util.Random;

import intrinsics.Checks;

public final class StorageRandom extends AbstractPlatformRandom {

    public final RandomStorage implStorage = new RandomStorage();

    /**
     * Returns the {@link Random} held by the storage.
     */
    @Override
    public Random getImpl() {
        Object impl = implStorage.get();
        Checks.checkNotNullExpressionValue(impl, "implStorage.get()");
        return (Random) impl;
    }
}
