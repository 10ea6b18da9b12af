/*
 * Decodes JPEG frames with BitmapFactory into a reused bitmap, then draws each one onto a Surface
 * that feeds a SurfaceTexture bound to the caller's GL texture. The constructor creates the
 * texture, surface and bitmap and uses reflection to check for Surface.lockHardwareCanvas. If that
 * method is missing and software drawing is disallowed, the instance stays invalid. decodeSample
 * copies the sample into a reused heap buffer and decodes it. It draws on a hardware canvas, or a
 * software canvas as the fallback, scaled to fill the canvas, then posts it for updateTexImage.
 */
package org.qtproject.qt5.android.multimedia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;

//-------------------------------------
public class LRDecoderJpeg
	implements SurfaceTexture.OnFrameAvailableListener
{
	static final String TAG = "LRDecoderJpeg";
	
	private boolean m_valid = false;
	/**
	 * Once set, decodeSample draws on a software canvas instead of trying the hardware canvas.
	 */
	private boolean m_hardwareMissingReported = false;
	private int m_width;
	private int m_height;
	private int m_textureId;
	private ByteBuffer m_buffer = null;
	private Bitmap  m_Bitmap = null;
	private Paint m_paint;
	private Surface m_surface;
	private SurfaceTexture m_texture;
	private BitmapFactory.Options m_Options = null;
	private boolean m_allowSoftwareDecoders = true;
	private boolean m_failedBecauseSoftwareDisabled = false;

	//-------------------------------------
	public LRDecoderJpeg(int width, int height, int texId, boolean allowSoftwareDecoders)
	{
		try
		{
			Log.w(TAG, "init: " + width + "x" + height + " " + texId);
			m_width = width;
			m_height = height;
			m_textureId = texId;
			m_allowSoftwareDecoders = allowSoftwareDecoders;

			m_texture = new SurfaceTexture(m_textureId);
			m_surface = new Surface(m_texture);
			
			m_paint = new Paint();

			// Sets the surface size, so a canvas locked on it matches the frame size.
			m_texture.setDefaultBufferSize(m_width, m_height);
			m_texture.setOnFrameAvailableListener(this);

			// Used as inBitmap so decoding can reuse its memory instead of allocating a bitmap for
			// each frame.
			m_Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			m_Options = new BitmapFactory.Options();

			try
			{
				// Check if surface contains method for hardware acceleration
				Method method = Surface.class.getMethod("lockHardwareCanvas", (Class[]) null);
				if (method == null)
				{
					if (m_allowSoftwareDecoders == false)
					{
						m_failedBecauseSoftwareDisabled = true;
						reportMissingHardware();
						return;
					}
					
					reportMissingHardware();
				}
			}
			catch(Exception ex)
			{
				if (m_allowSoftwareDecoders == false)
				{
					m_failedBecauseSoftwareDisabled = true;
					reportMissingHardware();
					// Returns before m_valid is set; the texture and surface stay allocated until
					// release.
					return;
				}

				reportMissingHardware();
			}
		}
		catch(Exception ex)
		{
			Log.w(TAG, "init failed");
			// Any setup exception frees whatever was created and leaves the instance invalid.
			release();
			return;
		}

		m_valid = true;
	}

	//-------------------------------------
	public boolean decodeSample(ByteBuffer sample, int width, int height, long globalPtsUs)
	{
		if(!m_valid)
		{
			Log.w(TAG, "decodeSample failed: !m_valid");
			return false;
		}

		try
		{
			// A size change recycles the bitmap and resizes the surface buffer to the new frame
			// size.
			if (m_width != width || m_height != height)
			{
				Log.w(TAG, "Frame dimensions has been changed: " + m_width + "x" + m_height + " ==> " + width + "x" + height);
				
				m_width = width;
				m_height = height;
				m_Bitmap.recycle();
				m_Bitmap = Bitmap.createBitmap(m_width, m_height, Bitmap.Config.ARGB_8888);

				m_texture.setDefaultBufferSize(m_width, m_height);
			}

			// The buffer only grows; a 50000-byte buffer is reused for a 40000-byte sample, and
			// the decode reads only sample.limit() bytes, so older bytes past that are ignored.
			if(m_buffer == null || m_buffer.limit() < sample.limit())
			{
				m_buffer = ByteBuffer.allocate(sample.limit());
			}
			((Buffer) sample).position(0);
			((Buffer) m_buffer).position(0);
			m_buffer.put(sample);
			((Buffer) m_buffer).position(0);
			// allocate gives a heap buffer, so array() returns its backing array, starting at
			// index 0.
			byte[] bytes = m_buffer.array();
			if (bytes != null)
			{
				m_Options.inBitmap = m_Bitmap;
				m_Options.inMutable = true;
				m_Options.inSampleSize = 1;
				
				// The result may be m_Bitmap itself when the frame fits it.
				Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, sample.limit(), m_Options);
				if(bitmap != null)
				{
					Canvas canvas = null;
					
					try
					{
						try
						{
							if(!m_hardwareMissingReported)
								canvas = m_surface.lockHardwareCanvas();
							else
								canvas = m_surface.lockCanvas(null);
						}
						catch(Exception ex)
						{
							reportMissingHardware();
						}
					}
					finally
					{
						// Fall back to a software canvas
						if(canvas == null)
						{
							// Reached when no canvas was obtained, whether a lock call threw or
							// returned null; later frames then go straight to the software path.
							reportMissingHardware();
							canvas = m_surface.lockCanvas(null);
						}
					}

					if(canvas == null)
					{
						Log.w(TAG, "canvas == null");
						return false;
					}

					try
					{
						// Scales the bitmap to fill the whole canvas.
						canvas.drawBitmap(bitmap, null, new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), m_paint);
					}
					catch(Exception ex)
					{
						Log.w(TAG, "drawBitmap failed: " + ex.toString());
						ex.printStackTrace();
						return false;
					}
					finally
					{
						// Posts in every case, even after a failed draw, so the surface never
						// stays locked.
						m_surface.unlockCanvasAndPost(canvas);
					}
				}
				else
				{
					Log.w(TAG, "bitmap == null");
					return false;
				}
			}
			else
			{
				Log.w(TAG, "bytes == null");
				return false;
			}
		}
		catch(Exception ex)
		{
			Log.w(TAG, "decodeSample failed: " + ex.toString());
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	//-------------------------------------
	@Override
	public void onFrameAvailable(SurfaceTexture texture)
	{
		if(!m_valid)
		{
			return;
		}
	}

	//-------------------------------------
	public void getTransformMatrix(float mtx[])
	{
		if(!m_valid)
			return;

		// Writes the 4x4 transform of the latest frame into mtx; does nothing while invalid.
		m_texture.getTransformMatrix(mtx);
	}

	//-------------------------------------
	public void updateTexImage()
	{
		if(!m_valid)
			return;

		m_texture.updateTexImage();
	}

	//-------------------------------------
	public void release()
	{
		if(m_paint != null)
		{
			m_paint = null;
		}

		if(m_surface != null)
		{
			m_surface.release();
			m_surface = null;
		}

		if(m_texture != null)
		{
			m_texture.release();
			m_texture = null;
		}
		
		if(m_buffer != null)
		{
			m_buffer = null;
		}
		
		if(m_Bitmap != null)
		{
			// After recycling, the bitmap cannot be reused; m_valid becomes false, so decodeSample
			// refuses further frames.
			m_Bitmap.recycle();
			m_Bitmap = null;
		}
		
		if(m_Options != null)
		{
			m_Options = null;
		}
		
		m_valid = false;
	}

	//-------------------------------------
	public boolean isValid()
	{
		return m_valid;
	}
	
	//-------------------------------------
	private void reportMissingHardware()
	{
		// Logs only once; the flag also switches decodeSample to the software canvas.
		if (!m_hardwareMissingReported)
		{
			Log.w(TAG, "Hardware canvas not supported");
			m_hardwareMissingReported = true;
		}
	}
	
	//-------------------------------------
	public boolean failedBecauseSoftwareDisabled()
	{
		return m_failedBecauseSoftwareDisabled;
	}
}

//END
