/*
 * Keeps decoded bitmaps in a static table of soft references, backed by one disk file per cache
 * key, and fills ImageViews from them. display either decodes a local resource or passes the url,
 * size and options from params to loadImage. loadImage checks memory, then disk through
 * loadFromDisk, and otherwise records a PendingRequest and hands the sized URL, the key and
 * networkListener to c.s().a. saveToDisk writes bytes to the same per-key file that loadFromDisk
 * reads, so both must build the path the same way. cache and pendingRequests are static and shared
 * by every instance, and loadImage holds the pendingRequests lock while it reads or changes the
 * list.
 */
package com.selritra.adsdk.simple.a;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.widget.ImageView;

import com.selritra.adsdk.simple.runtime.RT;
import com.selritra.adsdk.simple.widget.NetImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 管理图形资源加载
 */
public final class ImageCache {

	/**
	 * Set on the first getInstance call and returned unchanged after that.
	 */
	private static ImageCache instance = null;
	/**
	 * Soft-referenced bitmaps keyed by the hash code of url + width + height
	 * (or of "res:" + resource id for local resources).
	 */
	static Hashtable cache = null;
	private static ReferenceQueue referenceQueue = null;
	
	// manage pending download requests
	static ArrayList pendingRequests = null;
	
	private com.selritra.adsdk.simple.d.a.a listener = new NoOpDownloadListener(this);
	
	/**
	 * Handed to c.s().a together with the hashKey on each request that loadImage issues.
	 */
	private com.selritra.adsdk.simple.d.a.a networkListener = new DownloadFinishedListener(this);
	

	/**
	 * Runs once, through getInstance. Because the tables are static, an existing cache is emptied
	 * rather than replaced, and the reference queue and request list are only created when they
	 * are absent.
	 */
	private ImageCache() {
		super();
		
		if (cache != null) {
			Enumeration enums = cache.elements();
			while (enums.hasMoreElements()) {
				if (((SoftReference) enums.nextElement()).get() != null) {
					((Bitmap) ((SoftReference) enums.nextElement()).get()).recycle();
					((SoftReference) enums.nextElement()).clear();
				}
			}
			cache.clear();
		} else {
			cache = new Hashtable();
		}
		if (referenceQueue == null) {
			referenceQueue = new ReferenceQueue();
		}
		if (pendingRequests == null) {
			pendingRequests = new ArrayList();
		}

	}

	/**
	 * Decodes the disk file for key, shrinking it when a target size is given, and caches the
	 * result. Returns null when no file exists or decoding yields nothing; in the latter case the
	 * file is deleted, so the next lookup misses.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	static Bitmap loadFromDisk(int key, int width, int height) {
		Bitmap image = null;
		String url = RT.bh.concat("/").concat(
				com.selritra.adsdk.simple.e.a.a(Integer.toString(key).getBytes()));
		File file = new File(url);
		if (file.exists()) {
			float scale = 1.0f;
			// Without a positive width and height the image is decoded at full size, with scale 1.
			if (width > 0 && height > 0) {
				try {
					// The region decoder is used only to read the stored image's dimensions; if it
					// throws, scale stays 1.
					BitmapRegionDecoder decoder = BitmapRegionDecoder
							.newInstance(url, false);

					int imageWidth = decoder.getWidth();
					int imageHeight = decoder.getHeight();
					decoder.recycle();

					// The smaller ratio becomes the scale, so neither side drops below its target.
					// Example: an 800x600 file for a 200x200 target gives ratios 4 and 3, so the
					// scale is 3.
					float ratiow = imageWidth / (float) width;
					float ratioh = imageHeight / (float) height;
					scale = ratiow;
					if (ratiow > ratioh) {
						scale = ratioh;
					}
				} catch (Throwable exp) {
					exp.printStackTrace();
				}

			}

			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// The cast truncates, so a scale of 2.9 samples at 2 and any scale below 1 becomes
				// 0.
				opts.inSampleSize = (int) scale;
				image = BitmapFactory.decodeFile(url, opts);
			} catch (Throwable exp) {
				// On any decode failure, including out-of-memory, retry through SampledDecoder.decode
				// with the display's pixel size.
				int deviceWidth = RT.aX.getResources().getDisplayMetrics().widthPixels;
				int deviceHeight = RT.aX.getResources().getDisplayMetrics().heightPixels;
				image = SampledDecoder.decode(
						url,
						new Size(deviceWidth, deviceHeight),
						Bitmap.Config.ARGB_8888);
			}

			if (image == null) {
				file.delete();
			} else {
				// Each disk hit refreshes the file's modification time.
				file.setLastModified(System.currentTimeMillis());
				// Stored under the same hash key that loadImage looks up, so the next call for
				// this url and size is a memory hit.
				cache.put(key, new SoftReference(image));
			}
		}
		return image;
	}
	
	
	/**
	 * Crops to a square of the shorter side and masks it to a circle of that size. For a 300x200
	 * input the radius is 100 and source columns 50 to 250 are drawn into a 200x200 output; a
	 * 200x300 input uses its top 200x200 square.
	 */
	public static Bitmap roundBitmap(Bitmap bitmap){
		Bitmap output;
        Rect srcRect;
    	Rect dstRect; 
        float roundPx;
        float left,top,right,bottom,dst_left,dst_top,dst_right,dst_bottom;
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        if(bitmapWidth <= bitmapHeight){
        	
			// This is integer division, so an odd side such as 201 gives a radius of 100.
			roundPx = bitmapWidth / 2;
			left = 0;
            top = 0;
            right = bitmapWidth;
            bottom = bitmapWidth;
            
            dst_left = 0;
            dst_top = 0;
            dst_right = bitmapWidth;
            dst_bottom = bitmapWidth;
            
            bitmapHeight = bitmapWidth;
            output = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        }else{
        	roundPx = bitmapHeight / 2;
        	
        	int clip = bitmapWidth - bitmapHeight;
            left = clip / 2;
            top = 0;
            right = bitmapWidth - clip / 2;
            bottom = bitmapHeight;
            
            dst_left = 0;
            dst_top = 0;
            dst_right = bitmapHeight;
            dst_bottom = bitmapHeight;
            
            bitmapWidth = bitmapHeight;
            output = Bitmap.createBitmap(bitmapWidth, bitmapWidth, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        srcRect = new Rect((int)left, (int)top, (int)right, (int)bottom);
        dstRect = new Rect((int)dst_left,(int) dst_top,(int) dst_right,(int) dst_bottom);
        RectF rectF = new RectF(dstRect);
        paint.setAntiAlias(true);
        // Clears the new bitmap to transparent so pixels outside the circle stay see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.BLACK);
        // A round rect whose corner radius is half its side is a filled circle, which serves as
        // the mask.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the circle was drawn.
        paint.setXfermode(new PorterDuffXfermode(
		        PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        return output;
	}

	// drops the entries whose bitmaps have been collected
	static void removeCollected() {
		Integer key;

		// loop the hashtable and only remove the ones we no longer need
		Enumeration keys = cache.keys();
		while (keys.hasMoreElements()) {
			key = (Integer) keys.nextElement();

			SoftReference x = (SoftReference) cache.get(key);
			Bitmap temp = (Bitmap) x.get();

			if (temp == null) {
				cache.remove(key);
			}
		}
	}

	// writes the downloaded image data to the disk cache file of the key
	static void saveToDisk(int key, byte[] data) {
		// Must match the path built in loadFromDisk, or saved files are never found.
		String url = RT.bh.concat("/").concat(
				com.selritra.adsdk.simple.e.a.a(Integer.toString(key).getBytes()));
		File file = new File(url);
		// Any old file for this key is removed first, so the new data replaces it whole.
		if (file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(data);
			}
		} catch (IOException exp) {
			exp.printStackTrace();
			// A partial file is not kept, so the next request downloads the image again.
			file.delete();
		}
	}

	/**
	 * Fills iv from memory, then from disk, and otherwise queues a request. A positive imageRes is
	 * shown as a placeholder while the request waits, and as a fallback when url is null or empty.
	 */
	private void loadImage(String url, int pWidth, int pHeight, ImageView iv,
			int imageRes, String tag, boolean pZoomCircle, int mode, e pListener) {
		if (url == null || url.length() == 0 || iv == null) {
			if (imageRes > 0 && iv != null) {
				iv.setImageResource(imageRes);
			}
			return;
		}
		// Size is part of the key, so the same url at another size is cached separately. For
		// example, "a.png" at 100x50 yields "a.png10050", and its hashCode is the key.
		String key = new StringBuilder(url)
				.append(pWidth)
				.append(pHeight).toString();
		int hashKey = key.hashCode();
		Bitmap bmp = null;
		if(cache.get(hashKey) != null) {
			bmp = (Bitmap) ((SoftReference)cache.get(hashKey)).get();
		}
		// in cache so don't download it just set it
		if (bmp == null || bmp.isRecycled()) {
			// A cleared or recycled entry is dropped before reloading.
			cache.remove(hashKey);
			synchronized (pendingRequests) {
				// Earlier requests for the same view are withdrawn, so a reused view is only
				// targeted by its newest request.
				for (int i = 0;i<pendingRequests.size();++i) {
					PendingRequest request = (PendingRequest)pendingRequests.get(i);
					if (request.getView() == iv) {
						pendingRequests.remove(i);
					}
				}
				// The disk lookup runs inside the lock; a hit also puts the bitmap back into
				// cache.
				bmp = loadFromDisk(hashKey,pWidth, pHeight);
				// 读取缓存技术判断
				if (bmp != null && !bmp.isRecycled()) {
					removeCollected();

					// Only the unrounded bitmap is cached, so rounding is redone on each display.
					if (pZoomCircle) {
						bmp = roundBitmap(bmp);
					}
					
					if (pListener != null) {
						pListener.k();
					}
					
					iv.setImageBitmap(bmp);
				} else {
					PendingRequest dl = new PendingRequest(this,
							hashKey, iv, tag, pZoomCircle, pListener);
					dl.setWidth(pWidth);
					dl.setHeight(pHeight);
					pendingRequests.add(dl);
					
					if (imageRes > 0) {
						iv.setImageResource(imageRes);
					}
					
					// remember the key on a NetImageView
					if (iv instanceof NetImageView) {
						((NetImageView) iv).setKey(hashKey);
					}
					// When both sizes are positive a resize query is appended. Mode 0 adds width
					// and height (100x50 gives "?imageView2/1/w/100/h/50"), and other modes add
					// width only ("?imageView2/0/w/100"). Otherwise the plain url is sent.
					com.selritra.adsdk.simple.d.a.c.s().a(pWidth > 0 && pHeight > 0 ? new StringBuilder(url).append(mode == 0 ? "?imageView2/1"
							.concat("/w/" + pWidth).concat("/h/" + pHeight)
							: "?imageView2/0".concat("/w/" + pWidth)).toString() : url, null, hashKey,
							networkListener);

				}
			}
		}
		// exists in the cache so set it
		else {

			removeCollected();
			Bitmap newImg = bmp;
			if (pZoomCircle) {
				newImg= roundBitmap(bmp);
			}
			
			if (pListener != null) {
				pListener.k();
			}
			iv.setImageBitmap(newImg);
		}
	}

	/**
	 * The first call creates the instance, which also resets the shared cache; later calls return
	 * the same object.
	 */
	public static ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	/**
	 * Encodes the bitmap as PNG at quality 100 and returns the whole buffer.
	 */
	public static byte[] toPngBytes(Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		return bos.toByteArray();
	}

	/**
	 * When params.l() is true, resource m() is decoded from params' context and cached under the
	 * hash of "res:" plus its id, so id 42 gives "res:42". Otherwise a NetImageView is given
	 * params and loading goes through loadImage.
	 */
	public final void display(g params, ImageView iv) {


		if (params.l()) {
			
			int resId = params.m();
			Context context = params.getContext();
			
			// A missing view or context shows nothing.
			if (iv == null || context == null) {
				return;
			}
			else {
				String _key = new StringBuilder().append("res:").append(resId).toString();
				SoftReference<Bitmap> ref = (SoftReference<Bitmap>)cache.get(_key.hashCode());
				Bitmap bmp = ref != null ? ref.get() : null;
				if (bmp == null) {
					cache.remove(_key.hashCode());
					
					bmp = BitmapFactory.decodeResource(context.getResources(), resId);
					// If the resource cannot be decoded, nothing is set or cached.
					if (bmp != null) {
						removeCollected();
						iv.setImageBitmap(bmp);
						cache.put(_key.hashCode(), new SoftReference(bmp));
					}
				}
				else {
					removeCollected();
					iv.setImageBitmap(bmp);
				}
			}
		}
		else {
			if (iv instanceof NetImageView) {
				((NetImageView) iv).setParam(params);
			}
			loadImage(params.getUrl(), params.o(), params.p(), iv, params
					.n(), params.h(), params.i(), params.getMode(), params.j());
		}

	}

}
