package com.velrotor.hybrid.spread;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import androidx.collection.LruCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class GlyphCache {

    private static final String TAG = "GlyphCache";
    /**
     * Capacity counts glyph lists rather than bytes, so the default of 6 holds at most six pages.
     */
    private static final int DEFAULT_MEM_CACHE_SIZE = 6;
    private LruCache<String, List<Glyph>> mMemoryCache;
    private GlyphCacheParams mCacheParams;

	public GlyphCache(GlyphCacheParams glyphCacheParams) {

        init(glyphCacheParams);
    }

    /**
     * Creates or retrieves an instance of the Glyph cache.
     *
     * @param fragmentManager The associated FragmentManager.
     * @param cacheParams Cache parameters used when a new cache is created.
     * @return GlyphCache.
     */
    public static GlyphCache getInstance(FragmentManager fragmentManager, GlyphCacheParams cacheParams) {

        final RetainFragment mRetainFragment = findOrCreateRetainFragment(fragmentManager);

        // The retained fragment outlives configuration changes, so the cache built first is reused
        // and later cacheParams are ignored.
        GlyphCache cache = (GlyphCache) mRetainFragment.getObject();
        if (cache == null) {
            cache = new GlyphCache(cacheParams);
            mRetainFragment.setObject(cache);
        }
        return cache;

    }

    /**
     * Initializes the Glyph cache.
     * @param glyphCacheParams Glyph cache parameters.
     */
    private void init(GlyphCacheParams glyphCacheParams) {

        // Every non-null list weighs 1, so memCacheSize is the page count kept before the least
        // recently used page is evicted.
        mCacheParams = glyphCacheParams;

        // Set up memory cache.
        mMemoryCache = new LruCache<String, List<Glyph>>(mCacheParams.memCacheSize) {
            /**
             * Measure item size in the units of the cache (number of Lists of Glyphs)
             *
             * @param key The value of the glyphs to be stored in the Cache
             * @param value List of glyphs.
             * @return size of the glyphs.
             */
            @Override
            protected int sizeOf(String key, List<Glyph> value) {
                // The cache size will be measured in a number of List of Glyphs (1 item total).
                return value != null ? 1 : 0;
            }
        };
    }

    /**
     * Adds glyphs to the memory cache at a given key.
     *
     * @param key  Unique identifier for the glyphs to store.
     * @param value List of glyphs.
     */
    public void addGlyphsToCache(String key, List<Glyph> value) {

        // Add glyphs to memory cache.
        if (key != null && value != null) {
            if (mMemoryCache != null) {
                mMemoryCache.put(key, value);
            }
        }
    }

    /**
     * Synchronized so the check, disk read and put run as one step per cache; a page already in
     * memory is never reread.
     */
    public synchronized void loadGlyphsToCache(String page, Context context){
        List<Glyph> glyphs = getGlyphsFromMemCache(page);
        if (glyphs == null){
            List<Glyph> glyphsFromDisk = getGlyphs(page, context);
            if(glyphsFromDisk !=null) {
                addGlyphsToCache(page, glyphsFromDisk);
            }
        }
    }

    public static List<Glyph> getGlyphs(String page, Context context)  {
        List<Glyph> glyphs = null;
        FileInputStream reader = null;
        File file = new File(context.getFilesDir(), page);
        // A missing or empty file has length 0 and yields null, which loadGlyphsToCache skips.
        if (file.length() == 0)
            return null;
        try {
            reader = new FileInputStream(new File(context.getFilesDir(), page));
        } catch (FileNotFoundException e) {
        }finally {
            glyphs = loadVectorData(new BufferedReader(new InputStreamReader(reader), 2024));
            IOUtils.closeQuietly(reader);
        }
        return glyphs;
    }

    private static List<Glyph> loadVectorData(Reader reader) {
        // Held on the Glyph class, so parsing is serialized across every cache instance.
        synchronized (Glyph.class) {
            List<Glyph> glyphs = new ArrayList<>();

            int[] offsets = new int[4];
            char[] buffer = new char[30];

            try {
                // The size header must be read first; content parsing is told its length.
                String sizeinfo = PageParser.readSizeInformation(reader, buffer);
                try {
                    // A malformed header number does not stop the content from being parsed.
                    PageParser.parseOffSetAndSize(offsets, sizeinfo);
                } catch (NumberFormatException e) {

                }

                PageParser.parseContent(reader, glyphs, sizeinfo.length());

            } catch (IOException e) {
                // A read failure yields null rather than a partial list, so half-parsed pages
                // never reach the cache.
                glyphs = null;
            } finally {
                try {
                    if (reader != null)
                        reader.close();
                } catch (IOException e) {
                }
            }


            return glyphs;
        }
    }

    /**
     * Get list of glyphs from memory cache given a key.
     *
     * @param id The unique identifier for the glyphs.
     * @return The glyphs stored in the cache if found, null otherwise.
     */
    public List<Glyph> getGlyphsFromMemCache(String id) {
        if (mMemoryCache != null) {
            // A hit marks the page as most recently used, delaying its eviction.
            return mMemoryCache.get(id);
        }
        return null;
    }

    public void clearCache() {
        if (mMemoryCache != null)
            mMemoryCache.evictAll();
    }



    /**
     * Create a non-UI fragment which is able to store the cache when configuration changes.
     */
    private static RetainFragment findOrCreateRetainFragment(FragmentManager mfragmentManager) {
        RetainFragment mRetainFragment = (RetainFragment) mfragmentManager.findFragmentByTag(TAG);
        if (mRetainFragment == null) {
            mRetainFragment = new RetainFragment();
            // Permits adding after the activity state is saved; the commit itself runs
            // asynchronously.
            mfragmentManager.beginTransaction().add(mRetainFragment, TAG).commitAllowingStateLoss();
        }
        return mRetainFragment;
    }



    /**
     * A small utility class which inherits from Fragment.
     * Which is able to store the cache when configuration changes (i.e screen rotates).
     */
    public static class RetainFragment extends Fragment {
        private Object mObject;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Keeps this fragment, and the cache held in mObject, across activity recreation.
            setRetainInstance(true);

        }

        public Object getObject() {
            return mObject;
        }

        public void setObject(Object object) {
            mObject = object;
        }
    }


    /**
     * A holder class that contains cache parameters.
     */
    public static class GlyphCacheParams {
        public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
    }
}
