package random;

import java.io.Serializable;

import intrinsics.ConstructorMarker;
import platform.Platforms;

/**
 * Base class for pseudorandom number generators.
 */
public abstract class AbstractRandom {

    /**
     * Shared instance whose calls all go to the platform's default generator.
     */
    public static final Default DEFAULT = new Default(null);

    /**
     * The default random number generator, provided by the platform.
     */
    public static final AbstractRandom defaultRandom = Platforms.IMPLEMENTATIONS.defaultPlatformRandom();

    public static final AbstractRandom getDefaultRandom() {
        return defaultRandom;
    }

    /**
     * Returns the next pseudorandom int number.
     */
    public abstract int nextInt();

    /**
     * Returns the next pseudorandom number represented by the specified number of bits.
     */
    public abstract int nextBits(int bitCount);

    /**
     * Holds no state of its own; every call is forwarded to defaultRandom.
     */
    public static final class Default extends AbstractRandom implements Serializable {
        public Default(ConstructorMarker marker) {
            this();
        }

        /**
         * Serializes as a marker object, so no generator state is ever written out.
         */
        private final Object writeReplace() {
            return SerializedDefault.INSTANCE;
        }

        @Override
        public int nextInt() {
            return AbstractRandom.getDefaultRandom().nextInt();
        }

        @Override
        public int nextBits(int bitCount) {
            return AbstractRandom.getDefaultRandom().nextBits(bitCount);
        }

        /**
         * Both constructors build the same stateless object; the marker argument is ignored.
         */
        public Default() {}

        public static final class SerializedDefault implements Serializable {
            public static final SerializedDefault INSTANCE = new SerializedDefault();

            /**
             * Deserializing yields the shared DEFAULT instance, not a new copy.
             */
            private final Object readResolve() {
                return AbstractRandom.DEFAULT;
            }
        }
    }
}
