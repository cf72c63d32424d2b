/*
 * Looks for already transformed resources in the disk cache and starts fetching the first one that
 * can be loaded. startNext walks each pair of source key and registered resource class, builds a
 * ResourceCacheKey for it, and asks the disk cache for a file. On a hit, it tries that file's
 * model loaders until one gives load data with a known load path. The indexes keep their values
 * between calls, so a later call resumes where the previous one stopped. Fetch results reach the
 * callback tagged as resource disk cache data.
 */
package com.bumptech.glide.load.engine;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;

import java.io.File;
import java.util.List;

public class ResourceCacheGenerator
        implements DataFetcherGenerator, DataFetcher.DataCallback<Object> {

    public final DataFetcherGenerator.FetcherReadyCallback cb;

    public final DecodeHelper<?> helper;

    /**
     * Starting at -1 lets the first increment in startNext select resource class 0.
     */
    public int resourceClassIndex = -1;

    public int sourceIdIndex;

    public Key sourceKey;

    public List<ModelLoader<File, ?>> modelLoaders;

    public int modelLoaderIndex;

    public volatile ModelLoader.LoadData<?> loadData;

    public File cacheFile;

    public ResourceCacheKey cacheKey;

    public ResourceCacheGenerator(DecodeHelper<?> helper, FetcherReadyCallback cb) {
        this.helper = helper;
        this.cb = cb;
    }

    public final boolean hasNextModelLoader() {
        return modelLoaderIndex < modelLoaders.size();
    }

    @Override
    public boolean startNext() {
        List<Key> sortedSourceIds = helper.getCacheKeys();
        if (sortedSourceIds.isEmpty()) {
            return false;
        }

        List<Class<?>> resourceClasses = helper.getRegisteredResourceClasses();
        if (resourceClasses.isEmpty()) {
            // With no resource classes, a File transcode ends the search quietly instead of
            // failing.
            if (File.class.equals(helper.getTranscodeClass())) {
                return false;
            }
            throw new IllegalStateException("Failed to find any load path from "
                    + helper.getModelClass() + " to " + helper.getTranscodeClass());
        }
        boolean started = false;
        // This loop runs while there is no cache file with untried loaders. Example: with 2 source
        // keys and 3 classes it visits (0,0), (0,1), (0,2), (1,0) and onward until a file is found
        // or all 6 pairs miss.
        while (modelLoaders == null || !hasNextModelLoader()) {
            resourceClassIndex++;
            if (resourceClassIndex >= resourceClasses.size()) {
                sourceIdIndex++;
                if (sourceIdIndex >= sortedSourceIds.size()) {
                    return false;
                }
                resourceClassIndex = 0;
            }

            Key sourceId = sortedSourceIds.get(sourceIdIndex);
            Class<?> resourceClass = resourceClasses.get(resourceClassIndex);
            Transformation<?> transformation = helper.getTransformation(resourceClass);
            cacheKey =
                    new ResourceCacheKey(
                            helper.getArrayPool(),
                            sourceId,
                            helper.getSignature(),
                            helper.getWidth(),
                            helper.getHeight(),
                            transformation,
                            resourceClass,
                            helper.getOptions());
            cacheFile = helper.getDiskCache().get(cacheKey);
            // A miss leaves modelLoaders as it was, so the loop keeps moving to the next pair.
            if (cacheFile != null) {
                this.sourceKey = sourceId;
                modelLoaders = helper.getModelLoaders(cacheFile);
                modelLoaderIndex = 0;
            }
        }

        // Clearing loadData first keeps cancel from reaching an earlier attempt's fetcher.
        loadData = null;
        while (!started && hasNextModelLoader()) {
            // The index advances before the result is checked, so a loader that gives unusable
            // data is not tried again on a later call.
            ModelLoader<File, ?> modelLoader = modelLoaders.get(modelLoaderIndex++);
            loadData =
                    modelLoader.buildLoadData(
                            cacheFile, helper.getWidth(), helper.getHeight(), helper.getOptions());
            if (loadData != null && helper.hasLoadPath(loadData.fetcher.getDataClass())) {
                started = true;
                // The fetcher reports back through onDataReady or onLoadFailed on this generator.
                loadData.fetcher.loadData(helper.getPriority(), this);
            }
        }

        return started;
    }

    @Override
    public void onDataReady(Object data) {
        // sourceKey is the source id that led to the cache hit, while cacheKey names the
        // transformed entry that was read.
        cb.onDataFetcherReady(
                sourceKey, data, loadData.fetcher, DataSource.RESOURCE_DISK_CACHE, cacheKey);
    }

    @Override
    public void onLoadFailed(Exception e) {
        cb.onDataFetcherFailed(cacheKey, e, loadData.fetcher, DataSource.RESOURCE_DISK_CACHE);
    }

    @Override
    public void cancel() {
        // The volatile field is read once, so the null check and the cancel act on the same value
        // even if the field changes in between.
        ModelLoader.LoadData<?> local = loadData;
        if (local != null) {
            local.fetcher.cancel();
        }
    }
}
