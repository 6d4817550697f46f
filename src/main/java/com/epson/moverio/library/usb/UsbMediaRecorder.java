/*
 * Records a USB video source, and optionally an audio source, into an MP4 file. It does this
 * either through a native handle or through Java MediaCodec encoders (H.264 video, AAC audio)
 * feeding a MediaMuxer. On the Java path, writeVideoFrame() and writeAudioFrame() queue raw input,
 * and signalVideoFrame() and signalAudioFrame() bump pending counters that wake one drain thread
 * per track; start2() launches those threads. Each drain pass runs drainCodec(), which starts the
 * muxer once every expected track format is known and parks earlier output until then. stop()
 * raises per-track stop flags, waits up to 1 s per track on drainLock, then releases the codecs
 * and the muxer. start2() must come before any writes.
 */
package com.epson.moverio.library.usb;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

public final class UsbMediaRecorder implements Recordable
{
	/**
	 * Video encoder bit rate in bits per second, read once in start2(), so a change takes effect
	 * only at the next start.
	 */
	public int				bitrate			= 1000000;
	public String			outputPath;
	/**
	 * Requested frames per second; zero or less disables throttling and lets start2() derive the
	 * encoder rate from the source config or fall back to 10.
	 */
	public int				frameRate		= 0;
	/**
	 * Minimum gap between accepted frames, set by start2() only when frameRate is positive: 1000 /
	 * frameRate - 3, so 25 fps gives 37 ms.
	 */
	private int				frameIntervalMs	= 0;
	/**
	 * Wall-clock time of the last frame passed to the encoder; writeVideoFrame() drops frames
	 * arriving sooner than frameIntervalMs after it.
	 */
	private long			lastFrameTimeMs	= 0;
	/**
	 * Checked only on the native path, where start2() refuses to start until it is true.
	 */
	public boolean			fileOpened;
	
	private UsbVideoSource	source;
	private AudioSource		audioSource;
	
	/**
	 * Non-zero only when the constructor took the native path; checkNativeHandle() treats zero
	 * there as an out-of-order call.
	 */
	public long				nativeHandle;
	private MediaFormat		videoFormat;
	private MediaCodec		videoCodec;
	private boolean			muxerStarted	= false;
	private MediaMuxer		muxer;
	private int				videoTrack		= -1;
	private int				audioTrack		= -1;
	/**
	 * Conversion applied to each RGB565 frame before queueing; the constructor sets the planar
	 * default and selectColorFormat() may switch it to semi-planar.
	 */
	private CodecHelper.ColorConversion	colorFormat;
	/**
	 * Encoder input of width * height * 3 / 2 bytes, reused for every frame; when a call passes a
	 * null buffer, the previous converted contents are queued again.
	 */
	private byte[]			frameBuffer;
	/**
	 * Frames signalled but not yet drained, guarded by videoLock; each drain pass consumes one.
	 */
	private int				pendingVideoFrames	= 0;
	private int				pendingAudioFrames	= 0;
	/**
	 * Set by stop() so writers and drain threads notify drainLock and quit; cleared again by
	 * start2().
	 */
	private boolean			audioStopRequested	= false;
	private boolean			videoStopRequested	= false;
	/**
	 * stop() calls MediaCodec.stop() only while this is true, so a failed start2() only releases
	 * the codecs.
	 */
	private boolean			codecsStarted	= false;
	private MediaFormat		audioFormat;
	private MediaCodec		audioCodec;
	/**
	 * Main run flag: the drain loops, the input loops and drainCodec() keep going only while it is
	 * true.
	 */
	public boolean			recording;
	/**
	 * Per recorder, so starting or stopping one recorder leaves another's timestamps alone.
	 */
	private long			baseTimeUs		= 0;
	private int				frameWidth;
	private int				frameHeight;
	private int				frameStride;
	
	private MediaCodec.BufferInfo	videoBufferInfo;
	private MediaCodec.BufferInfo	audioBufferInfo;
	/**
	 * These locks are static, so every recorder instance in the process shares them.
	 */
	private static final Object		videoLock		= new Object();
	private static final Object		audioLock		= new Object();
	private static final Object		muxerLock		= new Object();
	/**
	 * stop() waits on this lock; drain threads and the write methods notify it once they see a
	 * stop flag.
	 */
	private static final Object		drainLock		= new Object();
	/**
	 * Output that arrived before the muxer started, kept as paired FIFO queues of info and codec
	 * buffer index; drainCodec() replays them right after muxer.start().
	 */
	private LinkedList<MediaCodec.BufferInfo> audioPendingInfos;
	private LinkedList<MediaCodec.BufferInfo> videoPendingInfos;
	private LinkedList<Integer> audioBufferIndices;
	private LinkedList<Integer> videoBufferIndices;

	/**
	 * The audio source may be null for video-only recording; it is passed on as the common
	 * AudioSource type.
	 */
	public UsbMediaRecorder( UsbVideoSource videoSource, PcmAudioSource audioSource ) throws RecorderException
	{
		this( videoSource, (AudioSource) audioSource );
	}
	
	private UsbMediaRecorder( UsbVideoSource videoSource, AudioSource audioSource ) throws RecorderException
	{
		if ( videoSource == null )
			throw new IllegalArgumentException();
		
		this.source = videoSource;
		
		// On the native path the recorder keeps only the value written into handle[0], with 0
		// passed as the audio handle when there is no audio; no Java codecs are prepared and no
		// audio source is stored.
		if ( CodecHelper.useNativeHandle() )
		{
			long[] handle = new long[1];
			long audioHandle = audioSource != null ? UsbJNI.a( audioSource ) : 0;
			UsbJNI.a( handle, videoSource.deviceHandle, audioHandle );
			nativeHandle = handle[0];
			return;
		}
		
		// Default conversion until selectColorFormat() runs in start2().
		colorFormat = CodecHelper.ColorConversion.RGB565_TO_YUV420P;
		if ( audioSource != null )
			this.audioSource = audioSource;
	}
	
	// Picks the first YUV420 input format the encoder supports and the matching conversion.
	private int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) 
	{
		// Returns the codec's own color-format constant for KEY_COLOR_FORMAT and, as a side
		// effect, stores the matching conversion in the colorFormat field. The first supported
		// entry in the codec's list wins. If none matches, 0 is returned and colorFormat keeps its
		// previous value.
		int result = 0;
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);

        for (int i = 0; i < capabilities.colorFormats.length && result == 0; i++) 
        {
            int colorFormat = capabilities.colorFormats[i];
            boolean success;
            switch (colorFormat) 
            {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
            	success = true;
                this.colorFormat = CodecHelper.ColorConversion.RGB565_TO_YUV420P;
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
            	success = true;
                this.colorFormat = CodecHelper.ColorConversion.RGB565_TO_YUV420SP;
                break;
            default:
            	success = false;
                break;
            }

            if (success) 
            {
                return colorFormat;
            }
        }

        return result;
    }

	/**
	 * Creates and configures the AAC encoder without starting it; start2() starts it after the
	 * video codec. Sample rate, channel count, bit rate and maximum input size depend on the
	 * source type, defaulting to 44100 Hz stereo. Also allocates the audio pending queues. Throws
	 * RecorderException when no AAC encoder is found.
	 */
	private void prepareAudioEncoder() throws IOException, RecorderException 
	{
		String mime = "audio/mp4a-latm";
		MediaCodecInfo codecInfo = CodecHelper.findCodecInfo( mime );
		
		if ( codecInfo == null )
			throw new RecorderException( "Error: can not get audio codec info." );
		
		int sampleRate		= 44100;
		int channels		= 2;
		int audioBitrate	= -1;
		int inputSize		= 0;
		
		if ( audioSource instanceof PcmAudioSource ) {
			sampleRate		= ((PcmAudioSource)audioSource).sampleRate;
			channels		= ((PcmAudioSource)audioSource).channelCount;
			// 128 << 10 is 131072 bits per second for PCM input.
			audioBitrate	= 128 << 10;
			inputSize		= ((PcmAudioSource)audioSource).inputSize;
		} else if ( audioSource instanceof CompressedAudioSource ) {
			// A disabled compressed source yields sample rate 0, so channels stays at 2 unless a
			// config entry also reports rate 0.
			sampleRate	= ((CompressedAudioSource)audioSource).enabled ? ((CompressedAudioSource)audioSource).sampleRate : 0;
			
			CompressedAudioSource a = (CompressedAudioSource)audioSource;
			// The config tables are parsed once per source and cached on it. After UsbJNI.e
			// receives the backing array, the buffer is read as one count byte for primary entries
			// and one for secondary entries. The entries follow in that order, each read by
			// AudioConfigEntry from the shared reader position.
			if ( a.configEntries == null ) {
				ByteReader reader = new ByteReader();
				UsbJNI.e( a.deviceHandle, reader.buffer.array() );
				
				byte numConfigs = reader.buffer.get();
				byte numSecondaries = reader.buffer.get();
				
				a.configEntries = new ArrayList<CompressedAudioSource.AudioConfigEntry>( numConfigs );
				a.secondaryEntries = new ArrayList<CompressedAudioSource.AudioConfigEntry>( numSecondaries );
				
				for ( int i = 0; i < numConfigs; ++i )
					a.configEntries.add( new CompressedAudioSource.AudioConfigEntry( reader ) );
				for ( int i = 0; i < numSecondaries; ++i )
					a.secondaryEntries.add( new CompressedAudioSource.AudioConfigEntry( reader ) );
			}
			// Channels come from the first primary entry whose rate matches; secondary entries are
			// not consulted here.
			for ( CompressedAudioSource.AudioConfigEntry config : a.configEntries ) {
				if ( config.sampleRate == sampleRate ) {
					channels = config.channelCount;
					break;
				}
			}
			audioBitrate = 0xE8E9;
			inputSize = 0x4000;
		}
		
		// A negative input size ends setup; start2() catches the IllegalStateException as a
		// RuntimeException, calls stop() and rethrows it as RecorderException.
		if ( inputSize < 0 )
			throw new IllegalStateException( "Please start audio." );
		
		String codecName = codecInfo.getName();
		audioCodec = MediaCodec.createByCodecName( codecName );
		audioBufferIndices = new LinkedList<Integer>();
		audioPendingInfos = new LinkedList<MediaCodec.BufferInfo>();
		
		MediaFormat format = MediaFormat.createAudioFormat( mime, sampleRate, channels );
		format.setInteger( MediaFormat.KEY_BIT_RATE, audioBitrate );
		format.setInteger( MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectHE );
		format.setInteger( MediaFormat.KEY_MAX_INPUT_SIZE, inputSize );
		format.setInteger( MediaFormat.KEY_CHANNEL_COUNT, channels );
		audioCodec.configure( format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE );
		
		audioBufferInfo = new MediaCodec.BufferInfo();
	}
	
	@Override
	public final boolean isRecording()
	{
		return recording;
	}
	
	/**
	 * Converts one RGB565 frame into frameBuffer and queues it, stamped in microseconds since
	 * start2(). A length of zero or less queues an empty end-of-stream buffer instead. Returns the
	 * recording flag, or false after a stop request, having first woken stop()'s wait. It does not
	 * wake the drain thread; signalVideoFrame() does that.
	 */
	protected final boolean writeVideoFrame( byte[] buffer, int length ) throws RecorderException
	{
		if ( videoStopRequested )
		{
			synchronized( drainLock )
			{
				drainLock.notifyAll();
			}
			return false;
		}
		
		// With frameRate 25 the interval is 37 ms: a frame 20 ms after the last is dropped while
		// still returning true, and one 40 ms after is encoded.
		if ( frameRate > 0 )
		{
			if ( System.currentTimeMillis() - lastFrameTimeMs < frameIntervalMs )
				return recording;
			
			lastFrameTimeMs = System.currentTimeMillis();
		}
		// Each try waits up to 10 ms for an input buffer; after the twelfth failed try (count 11)
		// the frame is dropped rather than blocking the caller further.
		for( int count = 0; recording; ++count )
		{
			int inputBufferIndex = videoCodec.dequeueInputBuffer( 10000 );
			if ( inputBufferIndex >= 0 )
			{
				long timeUs = timestampUs();
				ByteBuffer inputBuffer = videoCodec.getInputBuffer( inputBufferIndex );
				inputBuffer.clear();
				if ( buffer != null && length > 0 )
				{
					// The source is read using its stride, and the output is packed at frameWidth.
					CodecHelper.convertFrame( colorFormat, frameWidth, frameHeight, frameStride, buffer, frameWidth, frameBuffer );
				}
				
				inputBuffer.put( frameBuffer );
				
				videoCodec.queueInputBuffer(
					inputBufferIndex,
					0,
					length <= 0 ? 0 : frameBuffer.length,
					timeUs,
					length <= 0 ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0
				);					
				break;
			}
			else if ( count > 10 )
				break;
		}
		return recording;
	}

	/**
	 * start2() calls this first, so a second start cannot rebuild the codecs under a running
	 * recording. On the native path it also rejects a missing handle.
	 */
	public final void ensureNotRecording() throws RecorderException
	{
		checkNativeHandle();
		if ( recording )
			throw new RecorderException( RecorderError.RECORDING_STARTED );
	}
	
	/**
	 * Copies one audio buffer into an encoder input buffer on the shared time base; a length of
	 * zero or less marks end of stream. Unlike writeVideoFrame(), it retries without limit while
	 * recording, each try waiting up to 10 ms. The whole array is copied but only length bytes are
	 * declared valid; put() throws BufferOverflowException if the array exceeds the input buffer.
	 */
	protected final boolean writeAudioFrame( byte[] buffer, int length )
	{	
		if ( audioStopRequested ) 
		{
			synchronized( drainLock )
			{
				drainLock.notifyAll();
			}
			
			return false;
		}

		while ( isRecording() ) 
		{
			int audioFrameIndex = audioCodec.dequeueInputBuffer( 10000 );
			if ( audioFrameIndex < 0 ) 
				continue;
			
			long timeUs = timestampUs();

			ByteBuffer audioFrameBuffer = audioCodec.getInputBuffer( audioFrameIndex );
			audioFrameBuffer.clear();
			if ( buffer != null ) 
				audioFrameBuffer.put( buffer );

			audioCodec.queueInputBuffer( audioFrameIndex,
					0, length <= 0 ? 0 : length,
					timeUs,
					length <= 0 ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
			break;
		}
		return recording;
	}

	/**
	 * Consumer thread for the video encoder: each signalled frame allows one drainCodec() pass,
	 * which takes at most one output sample. With nothing pending it sleeps on videoLock until
	 * signalVideoFrame() or stop() wakes it. It exits on a stop request, an interrupt or a
	 * RecorderException.
	 */
	private final class VideoDrainTask implements Runnable
	{
		@Override
		public final void run()
		{
			while ( recording )
			{
				boolean hasFrame = false;
				
				synchronized( videoLock )
				{
					// The counter is decremented under the same lock signalVideoFrame() uses to
					// increment it, so each signal is consumed once.
					hasFrame = pendingVideoFrames > 0;
					if ( hasFrame )
						--pendingVideoFrames;
				}
			
				if ( videoStopRequested )
				{
					synchronized( drainLock )
					{
						drainLock.notifyAll();
					}
					break;
				}
				
				if ( !hasFrame )
				{
					synchronized( videoLock )
					{
						try { videoLock.wait(); } catch ( InterruptedException e ) { break; }
						continue;
					}
				}

				try {
				drainCodec( UsbMediaRecorder.this, videoCodec, videoBufferInfo, false );
				} catch ( RecorderException ex ) { ex.printStackTrace(); break; }
			}
			
			// Notifies again after the loop, so stop() is woken even when the loop ended through
			// an interrupt or error after the flag was set.
			if ( videoStopRequested )
			{
				synchronized( drainLock )
				{
					drainLock.notifyAll();
				}
			}
		}
	}
	
	/**
	 * On the MediaCodec path this never throws.
	 */
	public final void checkNativeHandle() throws RecorderException
	{
		if ( !CodecHelper.useNativeHandle() )
			return;
		
		if ( nativeHandle == 0 )
			throw new RecorderException( RecorderError.INVALID_CALLING_SEQUENCE );
	}
	
	/**
	 * Checks state and binds this recorder to the source. It then either hands off to the native
	 * handle, after checking support and fileOpened, or builds the muxer, the AVC encoder and the
	 * optional AAC encoder. Any setup failure calls stop() to undo partial state and is rethrown
	 * as RecorderException. On success it sets recording, resets the stop flags and time base, and
	 * starts one drain thread per track.
	 */
	public final void start2() throws RecorderException
	{
		ensureNotRecording();
		source.recorder = this;
		
		if ( CodecHelper.useNativeHandle() )
		{
			if ( source.isUnsupported() )
				throw new RecorderException( RecorderError.UNSUPPORTED_OPERATION );
			if ( !fileOpened )
				throw new RecorderException( RecorderError.FILE_NOT_OPENED );
			UsbJNI.l( nativeHandle );
		}
		else
		{
			CodecHelper.PixelFormat pixelFormat = source.pixelFormat;
			// The Java path accepts only RGB565 or unspecified pixel formats, and refuses a source
			// that is unsupported and also not YUV-capable; any other case unbinds the source and
			// throws.
			if ( !(source.isUnsupported() && !source.yuvCapable) && (pixelFormat == null || pixelFormat == CodecHelper.PixelFormat.RGB565) ) {
				try {
					// Resets muxer state so a restart after stop() begins with no tracks or
					// formats.
					muxerStarted = false;
					videoTrack = -1;
					audioTrack = -1;
					videoFormat = null;
					audioFormat = null;
					muxer = new MediaMuxer( outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4 );
					videoBufferIndices = new LinkedList<Integer>();
					videoPendingInfos = new LinkedList<MediaCodec.BufferInfo>();
					String mime = "video/avc";
					MediaCodecInfo codecInfo = CodecHelper.findCodecInfo( mime );
					videoCodec = MediaCodec.createByCodecName( codecInfo.getName() );
					
					frameWidth = source.width();
					frameHeight = source.height();
					frameStride = source.stride();

					// Example: 640x480 gives 460800 bytes.
					frameBuffer = new byte[frameWidth * frameHeight * 3 / 2];
					
					MediaFormat format = MediaFormat.createVideoFormat( mime, frameWidth, frameHeight );
					format.setInteger( MediaFormat.KEY_BIT_RATE, bitrate );

					int frameRate = this.frameRate;
					// Without throttling the rate is 10000000 / frameInterval, so an interval of
					// 333333 gives 30; with no config or a zero interval, 10 is used.
					if ( frameRate <= 0 ) {
						if ( source.config != null && source.config.frameInterval != 0 ) 
							frameRate = 10000000 / source.config.frameInterval;
						else
							frameRate = 10;
					} else {
						// The 3 ms margin lets frames arriving slightly early pass: 30 fps gives
						// 33 - 3 = 30 ms.
						frameIntervalMs = (1000 / frameRate) - 3;
					}
					
					format.setInteger( MediaFormat.KEY_FRAME_RATE, frameRate );
					format.setInteger( MediaFormat.KEY_COLOR_FORMAT, selectColorFormat(codecInfo, mime) );
					// KEY_I_FRAME_INTERVAL is in seconds, so a key frame is requested every
					// second.
					format.setInteger( MediaFormat.KEY_I_FRAME_INTERVAL, 1 );
					videoCodec.configure( format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE );
					
					videoBufferInfo = new MediaCodec.BufferInfo();
					if ( audioSource != null )
						prepareAudioEncoder();	
				} catch(IOException | RecorderException | RuntimeException e) {
					stop();
					throw new RecorderException( "start error", e );
				}
				
				// Codecs start only after every configure call has succeeded, so the failure path
				// above never meets a running codec.
				videoCodec.start();			
				
				if ( audioSource != null ) {
					// The source keeps a back-reference to this recorder, which stop() clears
					// again.
					if ( audioSource instanceof CompressedAudioSource )
						((CompressedAudioSource)audioSource).recorder = this;
					else if ( audioSource instanceof PcmAudioSource )
						((PcmAudioSource)audioSource).recorder = this;
					audioCodec.start();
				}
				codecsStarted = true;
			} else {
				source.recorder = null;
				throw new RecorderException( RecorderError.UNSUPPORTED_OPERATION );
			}
		}
		
		recording = true;
		
		if ( !CodecHelper.useNativeHandle() )
		{
			videoStopRequested = false;
			audioStopRequested = false;
			// Time base for both tracks; timestampUs() subtracts it, so the first samples are
			// stamped near zero.
			baseTimeUs = System.nanoTime() / 1000;
			
			// The threads start after recording is set, because each loop exits as soon as it
			// reads false.
			new Thread(new VideoDrainTask()).start();
			if ( audioSource != null )
				new Thread( new AudioDrainTask()).start();
		}
	}
	
	/**
	 * Same protocol as VideoDrainTask, using audioLock, pendingAudioFrames and audioStopRequested,
	 * and passing audio = true to drainCodec().
	 */
	private final class AudioDrainTask implements Runnable
	{
		@Override
		public final void run()
		{
			while ( recording )
			{
				boolean hasFrame = false;
				
				synchronized( audioLock )
				{
					hasFrame = pendingAudioFrames > 0;
					if ( hasFrame )
						--pendingAudioFrames;
				}
			
				if ( audioStopRequested )
				{
					synchronized( drainLock )
					{
						drainLock.notifyAll();
					}
					break;
				}
				
				if ( !hasFrame )
				{
					synchronized( audioLock )
					{
						try { audioLock.wait(); } catch ( InterruptedException e ) { break; }
						continue;
					}
				}

				try {
				drainCodec( UsbMediaRecorder.this, audioCodec, audioBufferInfo, true );
				} catch ( RecorderException ex ) { ex.printStackTrace(); break; }
			}
			
			if ( audioStopRequested ) 
			{
				synchronized( drainLock )
				{
					drainLock.notifyAll();
				}
			}
		}
	}
	
	// Pulls encoded output from the codec; starts the muxer once all track formats are known.
	private static void drainCodec( UsbMediaRecorder recorder, MediaCodec codec, MediaCodec.BufferInfo info, boolean audio ) throws RecorderException
	{
		// A format change or another negative result keeps looping. An empty output queue (after a
		// 1 ms sleep) or one real buffer ends the pass. Being static and given the recorder, it is
		// entered by both drain threads.
		for ( ; codec != null && recorder.isRecording() ; )
		{
			int drainResult = codec.dequeueOutputBuffer( info, 10000 );
			if ( drainResult == MediaCodec.INFO_TRY_AGAIN_LATER )
			{
				try { Thread.sleep( 1 ); } catch ( InterruptedException e ) {}
				break;
			}
			else if ( drainResult == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED )
			{
				MediaFormat format = codec.getOutputFormat();
				if ( audio )
					recorder.audioFormat = format;
				else
					recorder.videoFormat = format;
				
				// The muxer starts on the format change that completes the set: video alone when
				// there is no audio source, otherwise both. Example: if audio's format arrives
				// first nothing happens, and video's later arrival adds both tracks. muxerStarted
				// is set before the notify, so woken writers see it.
				if ( recorder.muxer != null && !recorder.muxerStarted && recorder.videoFormat != null && (recorder.audioSource == null || recorder.audioFormat != null) )
				{
					recorder.videoTrack = recorder.muxer.addTrack( recorder.videoFormat );
					
					if ( recorder.audioSource != null )
						recorder.audioTrack = recorder.muxer.addTrack( recorder.audioFormat );
					
					recorder.muxer.start();
					recorder.muxerStarted = true;
					
					synchronized( muxerLock )
					{
						muxerLock.notifyAll();
					}
					// Replays, in arrival order, the samples that the write methods parked before
					// the muxer ran, pairing each info with the index queued beside it.
					for ( ; ; )
					{
						MediaCodec.BufferInfo nextInfo = recorder.videoPendingInfos.poll();
						if ( nextInfo == null )
							break;
						
						int nextIndex = recorder.videoBufferIndices.poll();
						recorder.writeVideoSample( recorder.videoCodec, nextIndex, nextInfo );
					}
					if ( recorder.audioSource != null ) {
						for ( ; ; )
						{
							MediaCodec.BufferInfo nextInfo = recorder.audioPendingInfos.poll();
							if ( nextInfo == null )
								break;
							
							int nextIndex = recorder.audioBufferIndices.poll();
							recorder.writeAudioSample( recorder.audioCodec, nextIndex, nextInfo );
						}
					}
				}
			}
			else if ( drainResult < 0 )
			{
				Log.d( "UsbLib", "error audio output. " + drainResult );
			}
			else
			{
				// Zeroing the size makes codec-config output skip both the muxer wait and the
				// write below.
				if ( (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 )
				{
					info.size = 0;
				}
				if ( info.size != 0 )
				{
					// Blocks until the other track's format arrives and the muxer is started. The flag
					// is checked under the lock, so the start's notify cannot be missed.
					synchronized( muxerLock )
					{
						if ( !recorder.muxerStarted )
						{
							try { muxerLock.wait(); } catch ( InterruptedException e ) { break; }
						}
					}
					
					if ( audio )
						recorder.writeAudioSample( codec, drainResult, info );
					else
						recorder.writeVideoSample( codec, drainResult, info );
				}
				break;
			}
		}
	}
	
	/**
	 * Writes one encoded buffer to the audio track and returns it to the codec. Before the muxer
	 * runs, it only parks the info and index for drainCodec() to replay. Config buffers are
	 * released unwritten, and it returns at once when there is no audio source.
	 */
	private void writeAudioSample( MediaCodec codec, int index, MediaCodec.BufferInfo info )
	{
		if ( audioSource == null )
			return;
		
		if ( !muxerStarted )
		{
			audioPendingInfos.add( info );
			audioBufferIndices.add( index );
			return;
		}
		
		ByteBuffer buffer = codec.getOutputBuffer( index );
		if ( (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 ) 
		{
			codec.releaseOutputBuffer( index, false );
			return;
		}
		
		if ( info.size != 0 )
		{
			muxer.writeSampleData( audioTrack, buffer, info );
		}
		codec.releaseOutputBuffer( index, false );
	}
	
	/**
	 * Video counterpart of writeAudioSample(): it parks output before the muxer starts, releases
	 * config buffers unwritten, and writes non-empty samples to videoTrack.
	 */
	private void writeVideoSample( MediaCodec codec, int index, MediaCodec.BufferInfo info )
	{
		if ( !muxerStarted )
		{
			videoPendingInfos.add( info );
			videoBufferIndices.add( index );
			return;
		}
		
		if ( (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG ) != 0)
		{
			codec.releaseOutputBuffer( index, false );
			return;
		}
		
		ByteBuffer buffer = codec.getOutputBuffer( index );
		if ( info.size != 0 )
		{
			muxer.writeSampleData( videoTrack, buffer, info );
		}
		codec.releaseOutputBuffer( index, false );
	}
	
	/**
	 * Clears the flags and source bindings first. Then for each track it requests a stop, wakes
	 * the drain thread, waits up to 1 s, and stops and releases the codec under that track's lock.
	 * Finally it stops and releases the muxer. start2()'s failure path also calls it, so each step
	 * checks for null. The native path only calls UsbJNI.m.
	 */
	public final void stop()
	{
		recording = false;
		baseTimeUs = 0;
		source.recorder = null;

		if ( audioSource != null )
		{
			if ( audioSource instanceof CompressedAudioSource )
				((CompressedAudioSource)audioSource).recorder = null;
			else if ( audioSource instanceof PcmAudioSource )
				((PcmAudioSource)audioSource).recorder = null;
		}
		
		if ( CodecHelper.useNativeHandle() )
		{
			if ( nativeHandle == 0 )
				return;
			UsbJNI.m( nativeHandle );
			return;
		}
		
		if ( videoCodec != null )
		{
			// The drain task or writeVideoFrame() notifies drainLock on seeing this. A drain task
			// waiting for a frame is woken first. The wait is capped at 1 s.
			videoStopRequested = true;
			synchronized(drainLock)
			{
				synchronized( videoLock )
				{
					videoLock.notifyAll();
				}
				try { drainLock.wait( 1000 ); } catch ( InterruptedException e ) {}
			}
			// The queues are dropped only after the wait, giving a running drain pass up to 1 s to
			// finish with them.
			videoBufferIndices = null;
			videoPendingInfos = null;
			videoTrack = -1;
			pendingVideoFrames = 0;
			videoFormat = null;
			
			synchronized( videoLock )
			{
				try
				{
					if ( codecsStarted )
						videoCodec.stop();
				}
				catch ( IllegalStateException e )
				{
				}
				videoCodec.release();
				videoCodec = null;
				frameBuffer = null;
			}
		}
		
		if ( audioCodec != null )
		{
			audioStopRequested = true;
			synchronized(drainLock)
			{
				synchronized( audioLock )
				{
					audioLock.notifyAll();
				}
				try { drainLock.wait( 1000 ); } catch ( InterruptedException e ) {}
			}
			audioBufferIndices = null;
			audioPendingInfos = null;
			audioTrack = -1;
			pendingAudioFrames = 0;
			audioFormat = null;
			
			synchronized( audioLock )
			{
				try
				{
					if ( codecsStarted )
						audioCodec.stop();
				}
				catch ( IllegalStateException e )
				{
				}
				audioCodec.release();
				audioCodec = null;
				audioBufferInfo = null;
			}
		}
		
		codecsStarted = false;
		
		if ( muxer != null )
		{
			try
			{
				// Stop happens only when the muxer was started. Release follows in every case.
				if ( muxerStarted )
				{
					muxer.stop();
				}
			}
			catch ( Throwable e )
			{
				e.printStackTrace();
			}
			muxer.release();
			muxerStarted = false;
			muxer = null;
		}
	}
	
	/**
	 * Returns false without counting when not recording; otherwise counts one frame and wakes the
	 * video drain thread.
	 */
	protected final boolean signalVideoFrame()
	{
		synchronized( videoLock )
		{
			if ( !recording )
				return false;
			++pendingVideoFrames;
			videoLock.notifyAll();
			return true;
		}
	}
	
	/**
	 * Both tracks use this, so audio and video timestamps share one clock.
	 */
	private long timestampUs()
	{
		// Microseconds since this recorder's start2().
		return System.nanoTime() / 1000 - baseTimeUs;
	}
	
	/**
	 * Only zeroes the handle; no native call is made here.
	 */
	@Override
	protected final void finalize()
	{
		if ( nativeHandle == 0 )
			return;
		nativeHandle = 0;
	}

	/**
	 * Audio counterpart of signalVideoFrame(), guarded by audioLock.
	 */
	protected final boolean signalAudioFrame()
	{
		synchronized (audioLock) 
		{
			if (!recording)
				return false;
			++pendingAudioFrames;
			audioLock.notifyAll();
			return true;
		}
	}
}
