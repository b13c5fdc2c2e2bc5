/*
 * Loads images for views. Each Item names a local file, up to two web URLs, an optional target
 * size and a callback. loadDrawable decodes the local file on the caller's thread when it can.
 * Otherwise it hands the item to a three-thread pool that downloads and decodes it. Either way the
 * result reaches the item's ViewCallback through a Handler. While scrolling is set, items are also
 * queued in syncItems, and syncLoading later cancels pool work and reloads that queue.
 */
package com.calroza.adsdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载图片类
 *
 */
public class AsyncImageLoader {	
	/** 缓存 **/
	private LruCache<String, Drawable> cache = new LruCache<String, Drawable>(10);
	/**
	 * Replaced by syncLoading and cleanTask, which drop its running and queued tasks.
	 */
	private ExecutorService executor;
	/** 线程池核心池的大小 **/
	private int threadCount = 3;
	private Context context;
	
	boolean scrolling = false; //标注view是否在滚动中
	
	/**
	 * Items queued while scrolling, newest at the end, and trimmed by addSyncLoading.
	 */
	private List<Item> syncItems;
	
	public AsyncImageLoader(Context context){
		this.context = context;
		this.executor = Executors.newFixedThreadPool(threadCount);
		syncItems = new ArrayList<AsyncImageLoader.Item>();
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this loader, so
	 * imageLoaded runs on that thread. The loader must therefore be created on a thread with a
	 * Looper, normally the UI thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Item item=(Item) msg.obj;
			BitmapDrawable bitmapDrawable=item.bitmapDrawable;
			item.viewCallback.imageLoaded(bitmapDrawable);  
		};
	};
	
	public void loadDrawable(Item item,int index) {
		if(item == null || item.localPath == null)
			return;
		
		Bitmap bitmap = null;
		
		// Items marked isQueueing skip the synchronous read and always go to the pool.
		if(!item.isQueueing)
			bitmap = readImageFromLocalPath(item.localPath, item.width, item.height);
		
		// A bitmap 10 px or smaller on either side counts as a failed load and is retried in the
		// background.
		if (bitmap == null || bitmap.getWidth() <= 10 || bitmap.getHeight() <= 10) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					item.bitmapDrawable = decodeOrDownload(item);
					handler.sendMessage(handler.obtainMessage(0, item));
				}
			});
		} else {
			item.bitmapDrawable=new BitmapDrawable(bitmap);
			// Even a synchronous result is posted through the handler, so imageLoaded never runs
			// inside loadDrawable itself.
			handler.sendMessage(handler.obtainMessage(0, item));
		}
		
		// The item is queued for syncLoading even though a load was already started above.
		if(scrolling)
			addSyncLoading(item,index);
	}

	/**
	 * Runs on a pool thread. It tries the local file, then downloads webPath into localPath and
	 * decodes again. If the result is still 10 px or smaller on a side and webPath2 is set, it
	 * downloads that over the same file and decodes once more. Null is returned when nothing
	 * decodes, and the callback then receives null.
	 */
	private BitmapDrawable decodeOrDownload(Item item) {
		if(item == null || item.localPath == null)
			return null;
		
		boolean downLoadSuccess;
		Bitmap bitmap = readImageFromLocalPath(item.localPath, item.width, item.height);
		
		if (bitmap == null) {
			downLoadSuccess = NetUtils.downloadFile(item.webPath,item.localPath, null);
			if (downLoadSuccess)
				bitmap = readImageFromLocalPath(item.localPath, item.width, item.height);
			if (bitmap == null)
				return null;
		}
		
		if ((bitmap == null || bitmap.getWidth() <= 10 || bitmap.getHeight() <= 10)
				&& item.webPath2 != null && item.webPath2.length() > 0) {
			downLoadSuccess = NetUtils.downloadFile(item.webPath2,item.localPath, null);
			if (downLoadSuccess)
				bitmap = readImageFromLocalPath(item.localPath, item.width, item.height);
			if (bitmap == null)
				return null;
		}
		
		return new BitmapDrawable(bitmap);
	}
	
	protected Bitmap readImageFromLocalPath(String pFileFullPath, int pWidth,int pHeight) {

		Bitmap ret = null;
		try {
			// A thumbnail is requested only when both sizes are positive; any exception yields
			// null.
			ret = pWidth > 0 && pHeight > 0 ? BitmapUtils.getThumBitmap(pFileFullPath, pWidth,pHeight) : BitmapUtils.decodeFile(pFileFullPath);
		} catch (Exception e) {
		}
		return ret;
	}
	
	public void syncLoading(){
		// Replacing the pool drops pending downloads before the queued items are reloaded.
		executor.shutdownNow();
		executor = Executors.newFixedThreadPool(threadCount);
		
		// Walking from the end lets remove(i) drop each item without shifting the ones still to
		// visit, and leaves the queue empty.
		for (int i = syncItems.size() - 1; i >= 0; i--) {
			final Item item=syncItems.get(i);
			
			Bitmap bitmap = readImageFromLocalPath(item.localPath, item.width, item.height);
			
			if (bitmap == null || bitmap.getWidth() <= 10 || bitmap.getHeight() <= 10) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						item.bitmapDrawable = decodeOrDownload(item);
						handler.sendMessage(handler.obtainMessage(0, item));
					}
				});
			} else {
				item.bitmapDrawable=new BitmapDrawable(bitmap);
				handler.sendMessage(handler.obtainMessage(0, item));
			}
			
			syncItems.remove(i);
		}
	}
	
	//缓存同步请求，缓存队列最少维持15行
	public void addSyncLoading(Item item,int index){
		syncItems.add(item);
		
		// index is raised to at least 15. With 20 items and index 15, i starts at 5 and removes
		// positions 5 down to 1, which keeps position 0 and the newest 14 items, 15 in all. With
		// 15 or fewer items the loop does not run.
		index = index < 15 ? 15 : index;
		for (int i = syncItems.size() - index; i > 0 && i < syncItems.size(); i--)
			syncItems.remove(i);
	}
	
	public void setScrolling(boolean scrolling){
		this.scrolling = scrolling;
	}
	
	public Drawable getDrawableFromCache(String key) {
		if(TextUtils.isEmpty(key))
			return null;
		// The cache holds at most 10 drawables, since LruCache counts each entry as size 1 by
		// default.
		return cache.get(key);
	}

	// 将一个图片存入缓存中
	public void setDrawableToCache(String key, Drawable drawable) {
		if(TextUtils.isEmpty(key) || drawable == null)
			return;
		cache.put(key, drawable);
	}
	
	/**
	 * Results already posted to the handler are still delivered after this.
	 */
	public void cleanTask() {
		executor.shutdownNow();
		executor = Executors.newFixedThreadPool(threadCount);
		syncItems.clear();
	}

	/** 
	 * 待加载的图片项
	 */
	public class Item{
		/**
		 * Read first and overwritten by downloads. If it is null, loadDrawable returns without a
		 * callback.
		 */
		public String localPath;
		public String webPath;
		public String webPath2;
		/**
		 * Set before the handler message is sent; null when loading failed.
		 */
		public BitmapDrawable bitmapDrawable;
		public ViewCallback viewCallback;
		/**
		 * Together with height, this sets the thumbnail request size; zero or less on either side
		 * means a full-size decode.
		 */
		public int width;
		public int height;
		public boolean isQueueing;
	}
	
	/**
	 * 
	 * 图片加载完成回调
	 */
	public interface ViewCallback {
		void imageLoaded(BitmapDrawable bitmapDrawable);
	}

}
