/*
 * Tracks every BaseTexture created through it and uploads a texture's pixel buffer to OpenGL
 * lazily, on its first bind. Unregistering queues the GL name, which update() later deletes.
 * invalidateTextures() forgets all GL names and starts a CompositeTask of per-texture load tasks
 * so each texture is uploaded again on its next bind. consumedGpuMb is a running estimate at 4
 * bytes per pixel: bindTexture adds to it, unregisterTexture subtracts from it and
 * invalidateTextures resets it. A default framebuffer name is generated on demand and dropped on
 * dispose or invalidation.
 */
package rs.lib.pixi;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Looper;

import java.util.LinkedList;
import java.util.Vector;

import rs.lib.D;
import rs.lib.bitmap.BitmapManager;
import rs.lib.bitmap.PixelBuffer;
import rs.lib.event.Signal;
import rs.lib.task.CompositeTask;

public class TextureManager {
	
	public final Signal onReloadStarted = new Signal();
	/**
	 * Incremented on first upload, decremented on unregister and reset to 0 by
	 * invalidateTextures().
	 */
	public double consumedGpuMb = 0;
	
	/**
	 * Guarded by synchronizing on the list itself; bindTexture() and texSubImage2D() throw for
	 * textures not in it.
	 */
	private LinkedList<BaseTexture> myTextures = new LinkedList<BaseTexture>();
	/**
	 * GL names queued by unregisterTexture() and deleted in update(), so the deletion happens
	 * wherever update() runs rather than at unregister time.
	 */
	private Vector<Integer> myGlTextureNamesToDestroy = new Vector<Integer>();
	private PixiRenderer myPixiRenderer;
	private CompositeTask myReloadTask = null;
	/**
	 * -1 means no framebuffer has been generated yet.
	 */
	private int myDefaultFrameBufferName = -1;
	
	
	public TextureManager (PixiRenderer pixiRenderer) {
		
		myPixiRenderer = pixiRenderer;
	}
	
	public void dispose () {
		
		D.logBurdocksTexture("TextureManager.dispose()");
		
		// The framebuffer is deleted through GL here, while queued texture names are only cleared,
		// not passed to glDeleteTextures.
		if (myDefaultFrameBufferName != -1) {
			int[] name = new int[1];
			name[0] = myDefaultFrameBufferName;
			
			GLES20.glDeleteFramebuffers(1, name, 0);
			myDefaultFrameBufferName = -1;
		}
		
		myGlTextureNamesToDestroy.clear();
		myGlTextureNamesToDestroy = null;
		
		myTextures.clear();
		myTextures = null;
		
		myPixiRenderer = null;
	}
	
	public CompositeTask getReloadTask () {
		return myReloadTask;
	}
	
	
	/**
	 * The registration check runs immediately on the calling thread, but the upload is queued on
	 * the renderer's beforeDrawCalls. The bitmap is captured and must still be usable when the
	 * runnable runs.
	 */
	public void texSubImage2D (final BaseTexture texture, final int x, final int y, final Bitmap bm) {
		
		boolean registered;
		synchronized (myTextures) {
			registered = myTextures.contains(texture);
		}
		if (!registered) {
			throw new RuntimeException("TextureManager.texSubImage2D(), texture is missing in myTextures, path=" + texture.getPath());
		}
		
		myPixiRenderer.beforeDrawCalls.add(new Runnable() {

			@Override
			public void run() {
				// Binding first makes the sub-image land in this texture; if the texture was never
				// uploaded, bindTexture() uploads its full pixel buffer first.
				bindTexture(texture, texture.filtering);
				GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, x, y, bm, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);
				if (D.debug)
					checkGlError("glTexSubImage2D");
			}
			
		});
		
	}
	

	/**
	 * Creates a render-to-texture texture.
	 */
	protected BaseTexture createTexture () {
		
		// Every createTexture overload constructs and then registers, so the new texture passes
		// the registration checks in bindTexture() and texSubImage2D().
		BaseTexture res = new BaseTexture(this);
		registerTexture(res);
		return res;
	}
	
	
	protected BaseTexture createTexture (String path, boolean repeatModeUse) {
		
		BaseTexture res = new BaseTexture(this, path, repeatModeUse);
		registerTexture(res);
		return res;
	}


	protected BaseTexture createTexture (PixelBuffer pixels) {
		BaseTexture res = new BaseTexture(this, pixels);
		registerTexture(res);
		return res;
	}
	
	protected BaseTexture createTexture (Bitmap bitmap) {
		BaseTexture res = new BaseTexture(this, bitmap);
		registerTexture(res);
		return res;
	}
	
	// this must be called only from renderer thread
	protected boolean bindTexture (BaseTexture texture, int filtering) {

		// A call on the main thread is only logged with a stack trace; execution continues.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			D.severeStackTrace("TextureManager.bindTexture() is not expected to be called in main thread=" + Thread.currentThread());
		}

		boolean registered;
		synchronized (myTextures) {
			registered = myTextures.contains(texture);
		}
		if (!registered) {
			String msg = "TextureManager.bindTexture(), texture is missing in myTextures, path=" + texture.getPath() + ", isDisposed=" + texture.isDisposed();
			if (texture.getPath() != null && texture.getPath().indexOf("burdocks") != -1) {
				msg += "\nlog...\n" + D.burdockTextureLog;
			}
			throw new RuntimeException(msg);
		}
		
		// -1 marks a texture never uploaded or reset by invalidateTextures(). With no pixel buffer
		// there is nothing to upload, and the method falls through to return false.
		if (texture.glTextureName == -1) { 
			if (texture.getPixelBuffer() != null) {
				if (D.TRACE_TEXTURE_MANAGEMENT) D.p("bindTexture(), path=" + texture.getPath() + ", texture.repeatMode=" + texture.getRepeatMode() + ", filtering=" + filtering);
				
				int[] t = new int[1];
				t[0] = 0;
				GLES20.glGenTextures(1, t, 0);
				texture.glTextureName = t[0];
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.glTextureName);
				
				// Memory example: 512x512 gives 1,048,576 bytes, adding exactly 1.0; 256x128 adds
				// 0.125.
				int w =  texture.myWidth;
				int h = texture.myHeight;
				
				// Computed in floating point, so textures smaller than 1 MB are counted as well.
				consumedGpuMb += (w * h * 4) / 1024.0 / 1024.0;
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, texture.getPixelBuffer().getPixels());
				
				// New level-0 data makes any earlier mipmaps stale, so setFiltering() regenerates
				// them when mode 2 is requested.
				texture.myMipMapGenerated = false;
				
				selectRepeatMode(texture);
				
				setFiltering(texture, filtering);
				
				if (D.TRACE_TEXTURE_MANAGEMENT) {
				}
				
				// release the pixels according to the texture memory policy
				switch (texture.memoryPolicy) {
				case 0:
					if (!myPixiRenderer.keepBitmapsInMemory) 
						texture.releasePixelBuffer();
					break;
				
				case 2:
					texture.releasePixelBuffer();
					break;
					
				default:
					break;
				}
				
				return true;
			}
			
		} else {
			// Wrap mode and filtering are reapplied on every bind because the filtering argument
			// can differ between calls for the same texture.
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.glTextureName);
			
			selectRepeatMode(texture);
			
			setFiltering(texture, filtering);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * 0 selects nearest, 1 linear, and 2 trilinear minification with linear magnification,
	 * generating mipmaps once per upload. Other values leave the parameters unchanged.
	 */
	private void setFiltering (BaseTexture texture, int filtering) {
		switch (filtering) {
		case 0:
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
			break;
			
		case 1:
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			break;
			
		case 2:
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
			
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			
			if (!texture.myMipMapGenerated) {
				GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
				texture.myMipMapGenerated = true;
			}
			break;
			

		}
		
	}
	
	/**
	 * Repeat mode tiles the texture in both axes; otherwise coordinates are clamped to the edge
	 * texels.
	 */
	private void selectRepeatMode (BaseTexture texture) {
		if (texture.getRepeatMode()) {
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		} else {
    		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		
	}
	
	protected void checkGlError(String op) {
	    int error;
	    // Loops because GL can hold several error flags at once; each glGetError() call returns
	    // and clears one until GL_NO_ERROR.
	    while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
	    	D.severe(op + ", glError " + error);
	    }
	}
	
	protected void registerTexture (BaseTexture t) {
		if (t.getPath() != null && t.getPath().indexOf("burdocks") != -1) {
			D.logBurdocksTexture("registerTexture(), path=" + t.getPath());
		}
		
		synchronized (myTextures) {
			myTextures.add(t);
		}
	}
	
	/**
	 * Only a texture with a GL name queues that name and subtracts memory; a texture never bound
	 * just leaves the registry.
	 */
	protected void unregisterTexture (BaseTexture t) {
		if (t.getPath() != null && t.getPath().indexOf("burdocks") != -1) {
			D.logBurdocksTexture("unregisterTexture(), path=" + t.getPath());
		}

		
		t.hashCode();
		if (t.glTextureName != -1) {
			myGlTextureNamesToDestroy.add(t.glTextureName);
			
			// Computed in floating point with 1024 as in bindTexture(), so the amount subtracted
			// matches the amount added for the same texture.
			double tmb = (t.getWidth() * t.getHeight() * 4) / 1024.0 / 1024.0;
			consumedGpuMb -= tmb;
			if (D.TRACE_TEXTURE_MANAGEMENT) D.p("Unregister texture, " + t.getWidth() + "x" + t.getHeight() + ", mb=" + tmb + ", path=" + t.getPath());
		} else {
			if (D.TRACE_TEXTURE_MANAGEMENT) D.p("Unregister texture, texture was not bind, path=" + t.getPath() + ", skipped");
		}
		
		synchronized (myTextures) {
			myTextures.remove(t);
		}
	}
	
	public boolean debugIsTextureRegistered (BaseTexture t) {
		return myTextures.contains(t);
	}
	
	/**
	 * The queue is drained under the Vector's own lock, each name is deleted individually, and the
	 * queue is then emptied.
	 */
	protected void update () {
		
		if (D.debug && D.TRACE_TEXTURE_MANAGEMENT) BitmapManager.geti().dump();
		
		if (!myGlTextureNamesToDestroy.isEmpty()) {
			synchronized (myGlTextureNamesToDestroy) {
				int c = myGlTextureNamesToDestroy.size();
				
				for (int i = 0; i < c; i++) {
					int[] t = new int[1];
					t[0] = myGlTextureNamesToDestroy.get(i);
					
					GLES20.glDeleteTextures(1, t, 0);
				}
				myGlTextureNamesToDestroy.clear();
			}
		}
	}
	
	/**
	 * Old GL names are dropped, not deleted: each registered texture's name becomes -1 and the
	 * pending-deletion queue is cleared, so the next bind uploads the reloaded pixels. Each
	 * texture contributes one load task from its builder to the new composite task.
	 */
	protected void invalidateTextures () {
		if (D.TRACE_TEXTURE_MANAGEMENT) D.p("RELOAD TEXTURES, TextureManager.invalidateTextures(), myTextures.size()=" + myTextures.size());
		
		consumedGpuMb = 0;
		myReloadTask = new CompositeTask();
		myReloadTask.setName("TextureManager.ReloadTask");
		
		int c = myTextures.size();
		for (int i = 0; i < c; i++) {
			BaseTexture tex = myTextures.get(i);
			
			tex.glTextureName = -1;
			BaseTextureLoadTask t = tex.loadTaskBuilder.create();
			myReloadTask.add(t);
		}
		
		myGlTextureNamesToDestroy.clear();
		
		if (myDefaultFrameBufferName != -1) {
			int[] name = new int[1];
			name[0] = myDefaultFrameBufferName;
			
			GLES20.glDeleteFramebuffers(1, name, 0);
			myDefaultFrameBufferName = -1;
		}
		
		// Dispatched before start() so that listeners can obtain the task via getReloadTask()
		// before it runs.
		onReloadStarted.dispatch(null);
		
		myReloadTask.start();
	}

	/**
	 * Generated lazily and cached until dispose() or invalidateTextures() resets it to -1.
	 */
	public int requestDefaultFrameBufferName () {
		if (myDefaultFrameBufferName == -1) {
			int[] a = new int[1];
			GLES20.glGenFramebuffers(1, a, 0);
			myDefaultFrameBufferName = a[0];
		}
		
		return myDefaultFrameBufferName;
	}

}
