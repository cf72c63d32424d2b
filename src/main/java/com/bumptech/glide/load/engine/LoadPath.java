/*
 * Holds an ordered, non-empty list of decode paths for one data type and tries them one at a time
 * until one returns a resource. load borrows a throwable list from the pool and passes it to
 * loadWithExceptionList, which records each path's GlideException; the list goes back to the pool
 * afterwards. If no path gives a result, one GlideException with a copy of the collected causes is
 * thrown.
 */
package com.bumptech.glide.load.engine;

import androidx.core.util.Pools.Pool;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataRewinder;
import com.bumptech.glide.util.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tries each {@link DecodePath} in order until one of them decodes the data.
 *
 * @param <DataType> The type of data we're expecting to decode.
 * @param <ResourceType> The type of resource we're expecting to decode the data into.
 * @param <Transcode> The type of data we're ultimately expecting to return from the load.
 */
public class LoadPath<DataType, ResourceType, Transcode> {

    public final Class dataClass;

    /**
     * Built once from the three class names, for example "Failed
     * LoadPath{InputStream->Bitmap->Drawable}", and used as the message when every path fails.
     */
    public final String failureMessage;

    public final List<? extends DecodePath<DataType, ResourceType, Transcode>> decoders;

    public final Pool listPool;

    public LoadPath(
            Class<DataType> dataClass,
            Class<ResourceType> resourceClass,
            Class<Transcode> transcodeClass,
            List<? extends DecodePath<DataType, ResourceType, Transcode>> decoders,
            Pool listPool) {
        this.dataClass = dataClass;
        this.listPool = listPool;
        // The decoder list must not be empty; checkNotEmpty is applied to it here, at
        // construction.
        this.decoders = (List) Preconditions.checkNotEmpty(decoders);
        this.failureMessage = "Failed LoadPath{"
                + dataClass.getSimpleName() + "->"
                + resourceClass.getSimpleName() + "->"
                + transcodeClass.getSimpleName() + "}";
    }

    public Resource<Transcode> load(
            DataRewinder<DataType> rewinder,
            Options options,
            int width,
            int height,
            DecodePath.DecodeCallback<ResourceType> decodeCallbacks)
            throws GlideException {
        // The list belongs to the pool, so it is released in finally whether loading returns or
        // throws, and must not be kept after load ends.
        List<Throwable> throwables = (List) Preconditions.checkNotNull(listPool.acquire());
        try {
            return loadWithExceptionList(rewinder, options, width, height, decodeCallbacks, throwables);
        } finally {
            listPool.release(throwables);
        }
    }

    public final Resource<Transcode> loadWithExceptionList(
            DataRewinder<DataType> rewinder,
            Options options,
            int width,
            int height,
            DecodePath.DecodeCallback<ResourceType> decodeCallbacks,
            List<Throwable> exceptions)
            throws GlideException {
        Resource<Transcode> result = null;

        int size = decoders.size();
        // Paths are tried in list order. A thrown GlideException is recorded and the next path is
        // tried, while a null result with no exception also moves on but records nothing.
        for (int i = 0; i < size; i++) {
            DecodePath<DataType, ResourceType, Transcode> decoder = decoders.get(i);
            try {
                result = decoder.decode(
                        rewinder, width, height, options, decodeCallbacks);
            } catch (GlideException e) {
                exceptions.add(e);
            }

            if (result != null) {
                break;
            }
        }

        if (result == null) {
            // The causes are copied into a new list because the pooled list is released as soon as
            // this exception leaves load.
            throw new GlideException(failureMessage, new ArrayList<>(exceptions));
        }

        return result;
    }

    @Override
    public String toString() {
        return "LoadPath{"
                + "decodePaths=" + Arrays.toString(decoders.toArray())
                + '}';
    }
}
