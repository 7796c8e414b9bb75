/*
 * Resolves a FontRequest into a Typeface through the androidx font-provider API, caching successes
 * in a 16-entry LRU keyed by request identifier and style. Both entry points check the cache
 * first. The synchronous path then fetches on the caller's thread when the timeout is -1, or on a
 * shared background executor bounded by the timeout. The asynchronous path merges concurrent
 * requests for the same key, so only the first starts a fetch. fetchFont runs the provider query,
 * maps its status through toStatusCode and builds the Typeface, handing the outcome back as a
 * FontResult.
 */
package font.loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Process;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;

import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * 字体拉取辅助类：
 * 1. 从资源提供器获取字体
 * 2. 用缓存容器存放已获取的字体
 * 3. 实现字体的同步/异步拉取
 * 4. 把字体拉取放到一个指定线程池中执行
 */
class FontFetcher {
	
	/**
	 * 提取字体请求结果的描述类
	 */
    static final class FontResult {
    	
    	/**
    	 * RESULT_OK always comes with a typeface from the first constructor; the second
    	 * constructor always leaves typeface null.
    	 */
    	final int statusCode;
        final Typeface typeface;

        @SuppressLint("WrongConstant")
		FontResult(Typeface typeface) {
            this.typeface = typeface;
            this.statusCode = FontRequestCallback.RESULT_OK;
        }

        FontResult(int statusCode) {
            this.typeface = null;
            this.statusCode = statusCode;
        }

        @SuppressLint("WrongConstant")
		boolean isSuccess() {
            return this.statusCode == FontRequestCallback.RESULT_OK;
        }
    }
	
    // 字体缓存对象
    static final LruCache<String, Typeface> typefaceCache = new LruCache<>(16);
    /**
     * Shared by the synchronous path and by the asynchronous path when the caller passes no
     * executor.
     */
    private static final ExecutorService fetchExecutor = ExecutorUtils.createExecutor("fonts-androidx", Process.THREAD_PRIORITY_BACKGROUND, 10000);
    /**
     * Guards pendingCallbacks across requester threads and completion callbacks.
     */
    static final Object lock = new Object();
    
    
    // 静态回调对象集合
    static final SimpleArrayMap<String, ArrayList<Consumer<FontResult>>> pendingCallbacks = new SimpleArrayMap<>();
    
    /**
     * Returns the typeface, or null on failure, after the callback has already received the
     * matching FontResult.
     */
    static Typeface fetchFontSynchronously(final Context context, final FontRequest request, 
    		final FontCallback callback, final int fontStyle, 
    		final int timeout) {
    	
    	// Identifier "abc" with style 1 gives key "abc-1".
    	final String key = buildCacheKey(request, fontStyle);
    	final Typeface cachedTypeface = typefaceCache.get(key);
        if (cachedTypeface != null) {
            // A cache hit answers synchronously, before any executor work.
            callback.onTypefaceResult(new FontResult(cachedTypeface));
            return cachedTypeface;
        }

        // 超时为-1时在当前线程直接拉取
        if (timeout == -1) {
            FontResult result = fetchFont(key, context, request, fontStyle);
            callback.onTypefaceResult(result);
            return result.typeface;
        }

        Callable<FontResult> fetcher = new Callable<FontResult>() {
            @Override
            public FontResult call() {
                return fetchFont(key, context, request, fontStyle);
            }
        };
        
        try {
        	
            // Blocks the caller while fetchFont runs on the shared executor, with the timeout
            // passed through to ExecutorUtils.
            FontResult result = ExecutorUtils.submit(fetchExecutor, fetcher, timeout);
            
            callback.onTypefaceResult(result);
            
            return result.typeface;
            
        } catch (InterruptedException e) {
            // An interrupted wait is reported as a load error and yields null.
            callback.onTypefaceResult(new FontResult(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR));
            
            return null;
        }
    }
    
    /**
     * Returns the cached typeface on a hit. Otherwise it returns null, and the result arrives only
     * through the callback.
     */
    static Typeface fetchFontAsync(final Context context, final FontRequest request, 
    		final int fontStyle, Executor executor, final FontCallback callback) {
    	
    	// Create a unique key for the query
        final String key = buildCacheKey(request, fontStyle);
    	
    	// 在拉取字体之前，需要从缓存中提取相关的字体
        final Typeface cachedTypeface = typefaceCache.get(key);
        
        if (cachedTypeface != null) {
            callback.onTypefaceResult(new FontResult(cachedTypeface));
            return cachedTypeface;
        }

        Consumer<FontResult> listener = new Consumer<FontResult>() {
            @Override
            public void accept(FontResult result) {
                callback.onTypefaceResult(result);
            }
        };

        // 下面的代码是用来维护一个回调对象的静态集合
        synchronized (lock) {
            // A key already pending just gains another listener. Two calls for "abc-1" before the
            // first fetch ends start one fetch, and both callbacks get the same FontResult.
            ArrayList<Consumer<FontResult>> callbacks = pendingCallbacks.get(key);
            if (callbacks != null) {
                callbacks.add(listener);
                return null;
            }

            callbacks = new ArrayList<>();
            callbacks.add(listener);
            pendingCallbacks.put(key, callbacks);
        }

        Callable<FontResult> fetcher = new Callable<FontResult>() {
            @Override
            public FontResult call() {
                return fetchFont(key, context, request, fontStyle);
            }
        };

        // 异步拉取字体
        ExecutorUtils.execute(executor!=null?executor:FontFetcher.fetchExecutor, fetcher,
                new Consumer<FontResult>() {
                    @Override
                    public void accept(FontResult result) {
                        ArrayList<Consumer<FontResult>> callbacks;
                        synchronized (lock) {
                            // Removing the key under the lock means a request arriving after this
                            // point starts a fresh fetch instead of joining a finished one.
                            callbacks = pendingCallbacks.get(key);
                            if (callbacks == null) {
                                return;
                            }
                            pendingCallbacks.remove(key);
                        }
                        // Listeners run after the lock is released, so other threads can register
                        // new requests while they run.
                        for (int i = 0; i < callbacks.size(); i++) {
                            callbacks.get(i).accept(result);
                        }
                    }
                });
        return null;
    }
    
    private static String buildCacheKey(FontRequest request, int fontStyle) {
        return request.getIdentifier() + "-" + fontStyle;
    }
    
    // 将提供器返回的状态转换为结果码
    @SuppressLint("WrongConstant")
	private static int toStatusCode(FontsContractCompat.FontFamilyResult result) {
    	
    	// Under STATUS_OK the first font with a non-OK code decides the result: codes [OK, 3] give
    	// 3, and [OK, -1] gives a load error. An empty font array counts as not found.
    	switch (result.getStatusCode()) {
            case FontsContractCompat.FontFamilyResult.STATUS_OK:
                FontsContractCompat.FontInfo[] fonts = result.getFonts();
                if (fonts == null || fonts.length == 0) {
                    return FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND;
                }
                
                for (FontsContractCompat.FontInfo font : fonts) {
                    int resultCode = font.getResultCode();
                    if (resultCode != FontsContractCompat.Columns.RESULT_CODE_OK) {
                        if (resultCode < 0) {
                            return FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;
                        }
                        return resultCode;
                    }
                }
                
                return FontRequestCallback.RESULT_OK;
            case FontsContractCompat.FontFamilyResult.STATUS_WRONG_CERTIFICATES:
                return FontRequestCallback.FAIL_REASON_WRONG_CERTIFICATES;
            default:
                return FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;
        }
    }
   
    static FontResult fetchFont(String key, Context context, FontRequest request, 
    		int fontStyle) {
    	
    	// 从缓存中提取字体
        Typeface typeface = typefaceCache.get(key);
        
        // Another fetch for the same key may have filled the cache after the caller checked it.
        if (typeface != null) {
            return new FontResult(typeface);
        }
        
        try {
            
        	// 从资源提供器中获取字体
        	FontsContractCompat.FontFamilyResult result = FontsContractCompat.fetchFonts(context, null, request);
            // Any status other than RESULT_OK returns early, before a Typeface is built.
            int resultCode = toStatusCode(result);
            
            if (resultCode != FontRequestCallback.RESULT_OK) {
                return new FontResult(resultCode);
            }
            
            // Both this call and fetchFonts get a null cancellation signal, so neither can be
            // cancelled from here.
            typeface = TypefaceCompat.createFromFontInfo(context, null, result.getFonts(), fontStyle);
            
            if (typeface == null) {
                return 
                new FontResult(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
            }
            
            // Only successes are cached, so a failed key is fetched again on the next request.
            typefaceCache.put(key, typeface);
            
            return new FontResult(typeface);
            
        } catch (PackageManager.NameNotFoundException e) {
            // A missing provider package is reported with its own code rather than as a load
            // error.
            return new FontResult(FontRequestCallback.FAIL_REASON_PROVIDER_NOT_FOUND);
        }
    }
}
