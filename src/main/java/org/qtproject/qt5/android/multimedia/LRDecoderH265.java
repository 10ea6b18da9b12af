/*
 * Decodes HEVC samples whose NAL units carry 4-byte length prefixes, using an Android MediaCodec
 * decoder that renders into a SurfaceTexture bound to the caller's GL texture. The constructor
 * prefixes the csd buffers with start codes and picks a decoder name from a shared preference list
 * built once. It then configures and starts that decoder. If setup fails, it releases what it made
 * and advances the shared rotation index, so the next instance tries the next decoder.
 * decodeSample turns the length prefixes into start codes, queues the input and renders any
 * decoded output to the surface; the owner then calls updateTexImage and getTransformMatrix.
 * setStopping ends a running decode loop from another thread, and release frees the codec, surface
 * and texture.
 */
package org.qtproject.qt5.android.multimedia;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

//-------------------------------------
public class LRDecoderH265
	implements SurfaceTexture.OnFrameAvailableListener
{
	static final String TAG = "LRDecoderH265";
	
	/**
	 * Lock held while s_codecList is built for the first time.
	 */
	private static volatile Object s_codecMutex = new Object();
	/**
	 * Shared by all instances; stays null until initCodecList has a complete list to publish.
	 */
	private static volatile List<String> s_codecList = null;
	/**
	 * Rotation index into s_codecList, always used modulo its length; a failed setup or a failed
	 * decodeSample increments it, so later instances start on a different decoder.
	 */
	private static volatile int s_nextCodec = 0;

	/**
	 * Set only at the end of a successful constructor and cleared by release; decodeSample,
	 * getTransformMatrix and updateTexImage do nothing while it is false.
	 */
	private boolean m_valid = false;
	private boolean m_needsBatteryWarning = false;
	/**
	 * Volatile so that setStopping called on another thread is seen by the decodeSample loop.
	 */
	private volatile boolean m_stopping = false;
	private boolean m_allowSoftwareDecoders = true;
	/**
	 * Set only when software decoders are disallowed and every listed name starts with
	 * omx.google.; the instance then stays invalid without creating a codec.
	 */
	private boolean m_failedBecauseSoftwareDisabled = false;
	private int m_width;
	private int m_height;
	private int m_textureId;
	private MediaCodec m_codec;
	private MediaFormat m_format;
	private Surface m_surface;
	private SurfaceTexture m_texture;

	//-------------------------------------
	public LRDecoderH265(int width, int height, int texId, ByteBuffer csd0, ByteBuffer csd1, ByteBuffer csd2, ByteBuffer csd3, boolean allowSoftwareDecoders)
	{
		m_width = width;
		m_height = height;
		m_textureId = texId;
		m_allowSoftwareDecoders = allowSoftwareDecoders;

		// Each codec-specific buffer gets 4 extra bytes for a leading 0x00000001 start code; for
		// example, a 24-byte csd0 gives a 28-byte csd0a.
		ByteBuffer csd0a = ByteBuffer.allocate(4 + csd0.limit());
		ByteBuffer csd1a = ByteBuffer.allocate(4 + csd1.limit());
		// csd2 and csd3 share one buffer, each with its own start code; csd2 of 7 bytes and csd3
		// of 5 bytes give 4+7+4+5 = 20 bytes, and an empty csd3 gives 11.
		ByteBuffer csd2a = ByteBuffer.allocate(4 + 0 + csd2.limit() + ((csd3.limit() <= 0 ? 0 : 4) + csd3.limit()));

		csd0a.putInt(0x00000001);
		csd0a.put(csd0);
		((Buffer) csd0a).rewind();

		csd1a.putInt(0x00000001);
		csd1a.put(csd1);
		((Buffer) csd1a).rewind();

		csd2a.putInt(0x00000001);
		csd2a.put(csd2);

		if(csd3.limit() > 0)
		{
			csd2a.putInt(0x00000001);
			csd2a.put(csd3);
		}

		((Buffer) csd2a).rewind();

		// An empty list leaves the instance invalid with nothing allocated.
		List<String> codecList = initCodecList();
		int codecListLen = codecList.size();

		if (codecListLen <= 0)
		{
			Log.w(TAG, "Bad codecList length: " + codecListLen);
			release();
			return;
		}

		if (m_allowSoftwareDecoders == false)
		{
			// Check if all found codecs are 'software' codecs (OMX.google.*)
			boolean foundOnlyGoogle = true;
			for(int i = 0; i < codecList.size(); ++i)
			{
				String name = codecList.get(i);
				String sName = name.toLowerCase();

				// check if codec have OMX.google. name start
				if (!sName.startsWith("omx.google."))
				{
					// We found at least one codec, that is not an
					// 'software' one so we can allow creation
					// of decoder object itself
					foundOnlyGoogle = false;
				}
			}

			if (foundOnlyGoogle == true)
			{
				m_failedBecauseSoftwareDisabled = true;
				return;
			}
		}

		// Picks the next decoder in the rotation; with 3 names and s_nextCodec at 4, index 1 is
		// used.
		String codecName = codecList.get((s_nextCodec%codecListLen));

		if (m_allowSoftwareDecoders == false)
		{
			// Skips the software names; this ends because the check above found at least one other
			// name.
			while(codecName.toLowerCase().startsWith("omx.google."))
			{
				++s_nextCodec;
				codecName = codecList.get((s_nextCodec%codecListLen));
			}
		}

		try
		{
			m_format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, m_width, m_height);
			m_format.setInteger(MediaFormat.KEY_CAPTURE_RATE, 1);
			m_format.setByteBuffer("csd-0", csd0a);
			m_format.setByteBuffer("csd-1", csd1a);
			m_format.setByteBuffer("csd-2", csd2a);
		
			// The decoder renders into this surface, which feeds frames to the GL texture given by
			// texId.
			m_texture = new SurfaceTexture(m_textureId);
			m_surface = new Surface(m_texture);
			m_texture.setOnFrameAvailableListener(this);
			m_codec = MediaCodec.createByCodecName(codecName);
		
			// Passing the surface means output is rendered rather than read as bytes; flags 0
			// makes the codec a decoder.
			m_codec.configure(m_format, m_surface, null, 0);
			m_codec.start();
			m_needsBatteryWarning = codecName.toLowerCase().startsWith("omx.google.");
		}
		catch(Exception ex)
		{
			// Exceptions can come from createByCodecName, configure or start; release also handles
			// a partly built codec.
			Log.w(TAG, "Init tried: " + codecName + ", failed");
			release();
			++s_nextCodec;
			return;
		}

		// Reached only when the codec started.
		m_valid = true;
	}

	//-------------------------------------
	public boolean decodeSample(ByteBuffer sample, int nalLenSize, long globalPtsUs)
	{
		if(!m_valid)
		{
			Log.w(TAG, "decodeSample failed: !m_valid");
			return false;
		}

		if (nalLenSize != 4)
		{
			Log.e(TAG, "nalLengthSize != 4");
			return false;
		}

		// Needs at least one length prefix plus one payload byte.
		if (sample.limit() < nalLenSize + 1)
		{
			Log.e(TAG, "sample.limit() < 5");
			return false;
		}

		try
		{
			((Buffer) sample).position(0);
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			ByteBuffer[] inBuf = m_codec.getInputBuffers();
			ByteBuffer[] outBuf = m_codec.getOutputBuffers();
			// Bytes of the current NAL unit still to copy; it carries over between input buffers,
			// so one unit can be split across two buffers.
			int inSampleLeft = 0;
			boolean endMarkerNeedsToBeAdded = true, firstNalUnit = true, startCodeNeedsToBeAdded = true;

			// Runs until the whole sample and its trailing marker are queued, or until setStopping
			// is called.
			while(!m_stopping && (sample.hasRemaining() || endMarkerNeedsToBeAdded))
			{
				// Waits up to 100 ms for a free input buffer.
				int inputBufIdx = m_codec.dequeueInputBuffer(100 * 1000L);

				if (inputBufIdx >= 0)
				{
					ByteBuffer buffer = inBuf[inputBufIdx];
					((Buffer) buffer).clear();
					// clear sets the position to 0, so inBufSize is the offset 0 passed to
					// queueInputBuffer.
					int inBufSize = buffer.position();

					// fill input buffers with data
					if (buffer.remaining() < nalLenSize)
					{
						Log.w(TAG, "inputBuffer too small");
						throw new Exception();
					}

					// Each nal unit in the sample is prefixed with its
					// 4 byte length. The decoder expects start codes
					// instead: 0x00000001 before the first unit,
					// 0x000001 before the following ones, and a
					// trailing 0x00000001 after the last unit.

					while(true)
					{
						// A sample 00000003 abc 00000002 de fills the buffer as 00000001 abc
						// 000001 de 00000001. A piece that does not fit breaks out of the loop and
						// goes into the next input buffer.
						if(!sample.hasRemaining())
						{
							if(endMarkerNeedsToBeAdded && buffer.remaining() >= 4)
							{
								buffer.put((byte)0x00);
								buffer.put((byte)0x00);
								buffer.put((byte)0x00);
								buffer.put((byte)0x01);
								endMarkerNeedsToBeAdded = false;
								continue;
							}
						}
						else
						{
							if(startCodeNeedsToBeAdded)
							{
								if(firstNalUnit)
								{
									if(buffer.remaining() < 4)
										break;

									buffer.put((byte)0x00);
									buffer.put((byte)0x00);
									buffer.put((byte)0x00);
									buffer.put((byte)0x01);
									firstNalUnit = false;
								}
								else
								{
									if(buffer.remaining() < 3)
										break;

									buffer.put((byte)0x00);
									buffer.put((byte)0x00);
									buffer.put((byte)0x01);
								}

								startCodeNeedsToBeAdded = false;
								continue;
							}

							if(inSampleLeft == 0)
							{
								// Reads the length big-endian, the ByteBuffer default order.
								inSampleLeft = sample.getInt();
								continue;
							}

							// When the input buffer is full, cnt is 0 and the loop breaks, so the
							// rest of the unit goes into the next buffer.
							int cnt = Math.min(inSampleLeft, buffer.remaining());

							if(cnt != 0)
							{
								// The slice starts at the sample's position; the sample is
								// advanced by hand because putting the slice moves only the
								// slice's position.
								ByteBuffer nalUnit = sample.slice();
								((Buffer) nalUnit).limit(cnt);
								((Buffer) sample).position(sample.position() + cnt);
								buffer.put(nalUnit);

								inSampleLeft -= cnt;

								if(inSampleLeft == 0)
									startCodeNeedsToBeAdded = true;

								continue;
							}
						}

						break;
					}

					int dataLen = buffer.position() - inBufSize;

					// The timestamp is divided by 10 before queuing, so 250000 is queued as 25000.
					m_codec.queueInputBuffer(inputBufIdx, inBufSize, dataLen, globalPtsUs/10, 0);
				}

				// While input remains, output is only polled so feeding continues; after the last
				// input it waits up to 100 ms.
				int timeoutUs = sample.hasRemaining() ? 0 : 100 * 1000;

				int outputBufIdx = m_codec.dequeueOutputBuffer(info, timeoutUs);
				
				if (outputBufIdx == MediaCodec.INFO_TRY_AGAIN_LATER)
				{
					// continue re-checks the loop condition, so once all input is queued the
					// method may return before a frame comes out; that frame is rendered on a
					// later call.
					continue;
				}
				else if (outputBufIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
				{
					// Refreshes the cached array after the codec replaced its output buffers.
					outBuf = m_codec.getOutputBuffers();
					continue;
				}
				else if (outputBufIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
				{
					MediaFormat fmt = m_codec.getOutputFormat();
					Log.i(TAG, "Decoder output format changed: " + fmt);
					continue;
				}
				else if (outputBufIdx < 0)
				{
					Log.e(TAG, "Decoder unexpected result: " + outputBufIdx);
					continue;
				}

				ByteBuffer outputBuffer = outBuf[outputBufIdx];
				// Rendering true sends the frame to the surface, where it waits for
				// updateTexImage.
				m_codec.releaseOutputBuffer(outputBufIdx, true);
			}
		}
		catch(Exception ex)
		{
			Log.w(TAG, "decodeSample failed");
			// Advances the rotation so a new instance tries another decoder.
			++s_nextCodec;
			return false;
		}

		return true;
	}

	//-------------------------------------
	@Override
	public void onFrameAvailable(SurfaceTexture texture)
	{
		// Does no work; the owner takes the frame by calling updateTexImage.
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

		// Writes the 4x4 texture transform of the latest frame into mtx, which must hold 16
		// floats; mtx is left untouched while invalid.
		m_texture.getTransformMatrix(mtx);
	}

	//-------------------------------------
	public void updateTexImage()
	{
		if(!m_valid)
			return;

		// Takes the newest decoded frame into the texture; SurfaceTexture requires the texture's
		// GL context to be current on the calling thread.
		m_texture.updateTexImage();
	}

	//-------------------------------------
	public void setStopping()
	{
		// Only ends decodeSample's loop; release must still be called.
		m_stopping = true;
	}

	//-------------------------------------
	public void release()
	{
		if(m_codec != null)
		{
			// Each step has its own try, so a codec that fails to flush or stop is still released.
			try
			{
				m_codec.flush();
			}
			catch(Exception ex)
			{
			}
			try
			{
				m_codec.stop();
			}
			catch(Exception ex)
			{
			}
			try
			{
				m_codec.release();
			}
			catch(Exception ex)
			{
			}
			// Fields are nulled, so a second call frees nothing again.
			m_codec = null;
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

		if(m_format != null)
		{
			m_format = null;
		}
		
		m_valid = false;
		m_needsBatteryWarning = false;
	}

	//-------------------------------------
	public boolean isValid()
	{
		return m_valid;
	}

	//-------------------------------------
	public boolean needsBatteryWarning()
	{
		return m_needsBatteryWarning;
	}
	
	//-------------------------------------
	private List<String> initCodecList()
	{
		// Double-checked locking: the volatile field lets later calls skip the lock once the list
		// exists; it is set only when the list is complete.
		if (s_codecList == null)
		{
			synchronized (s_codecMutex)
			{
				// Re-checked under the lock so that only one thread builds the list.
				if(s_codecList == null)
				{
					List<String> codecList = new ArrayList<String>();

					List<String> codecListPreferedHW = new ArrayList<String>();
					// Nvidia
					codecListPreferedHW.add("OMX.Nvidia.h265.decode");

					// Intel
					codecListPreferedHW.add("OMX.Intel.VideoDecoder.HEVC");

					// MediaTek
					codecListPreferedHW.add("OMX.MTK.VIDEO.DECODER.HEVC");

					// Qualcomm
					codecListPreferedHW.add("OMX.qcom.video.decoder.hevc");

					// Samsung Exynos
					codecListPreferedHW.add("OMX.Exynos.hevc.dec");

					// Google
					List<String> codecListPreferedGoogle = new ArrayList<String>();
					codecListPreferedGoogle.add("OMX.google.h265.decoder");

					List<String> codecListClassicHW = new ArrayList<String>();

					List<String> codecListClassicUnwantedHW = new ArrayList<String>();
					codecListClassicUnwantedHW.add("OMX.SEC.hevc.dec");
					codecListClassicUnwantedHW.add("OMX.SEC.hevcdec");
					codecListClassicUnwantedHW.add("OMX.SEC.HEVC.Decoder");
					codecListClassicUnwantedHW.add("OMX.SEC.hevc.sw.dec");
					codecListClassicUnwantedHW.add("OMX.IMG.MSVDX.Decoder.HEVC");

					// The other-decoders pass skips every name on these lists; the list is built
					// before the G-Box Q removal, so the software decoder is absent on that model.
					List<String> codecListUnwantedList = new ArrayList<String>();
					codecListUnwantedList.addAll(codecListPreferedHW);
					codecListUnwantedList.addAll(codecListPreferedGoogle);
					codecListUnwantedList.addAll(codecListClassicHW);
					codecListUnwantedList.addAll(codecListClassicUnwantedHW);

					// G-Box Q detection
					if(android.os.Build.MODEL.equals("G-Box Q"))
					{
						codecListPreferedGoogle.remove("OMX.google.h265.decoder");
					}

					// This pass only logs every HEVC decoder on the device.
					int mediaCodecCount = MediaCodecList.getCodecCount();
					for (int i = 0; i < mediaCodecCount; ++i)
					{
						MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
						if (codecInfo.isEncoder())
							continue;

						String supportedTypes[] = codecInfo.getSupportedTypes();

						for (int j = 0; j < supportedTypes.length; ++j)
						{
							if (supportedTypes[j].equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC))
							{
								Log.w(TAG, "Decoder for " + MediaFormat.MIMETYPE_VIDEO_HEVC + ": " + codecInfo.getName());
								break;
							}
						}
					}

					// Collect prefered HW
					for (int i = 0; i < mediaCodecCount; ++i)
					{
						MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
						if (codecInfo.isEncoder())
							continue;

						String supportedTypes[] = codecInfo.getSupportedTypes();

						for (int j = 0; j < supportedTypes.length; ++j)
						{
							if (supportedTypes[j].equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC))
							{
								if(codecListPreferedHW.contains(codecInfo.getName()))
									codecList.add(codecInfo.getName());
								break;
							}
						}
					}

					// Collect others
					for (int i = 0; i < mediaCodecCount; ++i)
					{
						MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
						if (codecInfo.isEncoder())
							continue;

						String supportedTypes[] = codecInfo.getSupportedTypes();

						for (int j = 0; j < supportedTypes.length; ++j)
						{
							if (supportedTypes[j].equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC))
							{
								if (!codecListUnwantedList.contains(codecInfo.getName()))
									codecList.add(codecInfo.getName());
							}
						}
					}

					// Collect prefered Google
					for (int i = 0; i < mediaCodecCount; ++i)
					{
						MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
						if (codecInfo.isEncoder())
							continue;

						String supportedTypes[] = codecInfo.getSupportedTypes();

						for (int j = 0; j < supportedTypes.length; ++j)
						{
							if (supportedTypes[j].equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC))
							{
								if(codecListPreferedGoogle.contains(codecInfo.getName()))
									codecList.add(codecInfo.getName());
								break;
							}
						}
					}

					// Collect classic HW
					for (int i = 0; i < mediaCodecCount; ++i)
					{
						MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
						if (codecInfo.isEncoder())
							continue;

						String supportedTypes[] = codecInfo.getSupportedTypes();

						for (int j = 0; j < supportedTypes.length; ++j)
						{
							if (supportedTypes[j].equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC))
							{
								if(codecListClassicHW.contains(codecInfo.getName()))
									codecList.add(codecInfo.getName());
								break;
							}
						}
					}

					Log.w(TAG, "Codec preference list for " + MediaFormat.MIMETYPE_VIDEO_HEVC + ":");
					for(int i = 0; i < codecList.size(); ++i)
						Log.w(TAG, (i + 1) + ": " + codecList.get(i));
					// Published only after the list is complete, so readers that skip the lock
					// never see a partial list.
					s_codecList = codecList;
				}
			}
		}
		
		return s_codecList;
	}
	
	//-------------------------------------
	private void appendLineToFile(String filePath, String line)
	{
		// Opens in append mode and closes after one line; any error is silently dropped.
		try
		{
		    //BufferedWriter for performance, true to set append to file flag
		    PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(filePath, true)));  
		    out.println(line);
		    out.close();
		}
		catch(Exception ex)
		{
		}
	}
	
	//-------------------------------------
	public boolean failedBecauseSoftwareDisabled()
	{
		return m_failedBecauseSoftwareDisabled;
	}
}

//END
