package site.dorvero.tv;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Copies finished recordings out to the phone's shared storage and hands
 * them to the share sheet. The copy is the recording's own bytes, starting
 * at the first clean picture, with the program tables put in front when the
 * leading part was cut off.
 */
final class Exporter {

	static final String FOLDER = "ILML TV";

	/** Size of one transport-stream packet. */
	private static final int PKT = 188;

	/** Where a file's clean copy starts, and what to write in front of it. */
	static final class Start {
		/** The offset to begin copying at, into the file the recorder wrote. */
		long offset = -1;
		/** The PAT and PMT packets found in the file, written ahead of the
		    copy when its start was trimmed. */
		byte[] pat, pmt;
		/** Whether the copy skips video packets before {@link #offset}. */
		boolean trimmed;
	}

	/** How many bytes from the start of the file are searched. */
	static int scanMax = 16 * 1024 * 1024;

	/** Whether a packet flagged as a random access point is accepted as a
	    start on its own, without checking its payload for a keyframe. */
	static boolean useRai = true;

	private Exporter() { }

	private static Handler main;
	private static synchronized Handler main() {
		if (main == null)
			main = new Handler(Looper.getMainLooper());
		return main;
	}

	static String mimeOf(String name) {
		String n = name != null ? name.toLowerCase(java.util.Locale.US) : "";
		if (n.endsWith(".ts") || n.endsWith(".m2ts"))
			return "video/mp2t";
		if (n.endsWith(".mp4") || n.endsWith(".m4v"))
			return "video/mp4";
		if (n.endsWith(".mkv"))
			return "video/x-matroska";
		if (n.endsWith(".avi"))
			return "video/x-msvideo";
		return "video/*";
	}

	/** Finds the program tables and the first video packet that starts a
	    keyframe (or is flagged as a random access point) in the start of
	    {@code f}. When video packets come before it, the copy starts there
	    and {@code trimmed} is set; otherwise it starts at the first sync. */
	static Start findStart(File f) throws IOException {
		Start s = new Start();
		byte[] w;
		{
			RandomAccessFile raf = new RandomAccessFile(f, "r");
			try {
				// The whole search window is held in memory, so scanMax bounds the allocation; the
				// int cast holds because the smaller value is never above scanMax.
				w = new byte[(int)Math.min(f.length(), scanMax)];
				raf.readFully(w);
			} finally {
				raf.close();
			}
		}
		int n = w.length;
		// Three sync bytes one packet apart are needed, so a stray 0x47 in payload is not taken as
		// a boundary; only the first eight packets' worth of offsets are tried.
		int o = nextSync(w, 0, n, PKT * 8);
		if (o < 0)
			return s;
		s.offset = o;
		int pmtPid = -1, videoPid = -1, streamType = 0;
		// the program sections: PAT, then the PMT it points at and the first
		// video stream that PMT lists
		for (int p = o; p + PKT <= n && (s.pmt == null || videoPid < 0); p += PKT) {
			if ((w[p] & 0xFF) != 0x47) {
				int nx = nextSync(w, p, n, PKT * 64);
				if (nx < 0)
					break;
				// Minus one packet because the loop's step adds it back, landing exactly on the
				// resynced packet.
				p = nx - PKT;
				continue;
			}
			int pid = pidOf(w, p);
			int payload = payloadOf(w, p);
			// Tables are read only from packets that start a section, flagged by
			// payload_unit_start_indicator.
			if (payload < 0 || (w[p + 1] & 0x40) == 0)
				continue; // no section start here
			// The first payload byte is the pointer field; the section begins that many bytes
			// after it.
			int sect = payload + 1 + (w[payload] & 0xFF);
			// The PMT header needs twelve bytes, up to program_info_length; a section split across
			// packets is skipped.
			if (sect + 12 > p + PKT)
				continue;
			int len = ((w[sect + 1] & 0x0F) << 8) | (w[sect + 2] & 0xFF);
			// section_length counts from after its own field and includes the 4-byte CRC, which is
			// dropped. A one-program PAT has len 13, so end is sect + 12 and one 4-byte entry at
			// sect + 8 is read.
			int end = Math.min(sect + 3 + len - 4, p + PKT);
			if (pid == 0 && (w[sect] & 0xFF) == 0x00) {
				for (int e = sect + 8; e + 4 <= end; e += 4) {
					int prog = ((w[e] & 0xFF) << 8) | (w[e + 1] & 0xFF);
					// Program number 0 names the network PID, not a PMT.
					if (prog == 0)
						continue;
					pmtPid = ((w[e + 2] & 0x1F) << 8) | (w[e + 3] & 0xFF);
					s.pat = Arrays.copyOfRange(w, p, p + PKT);
					break;
				}
			} else if (pid == pmtPid && (w[sect] & 0xFF) == 0x02) {
				int pil = ((w[sect + 10] & 0x0F) << 8) | (w[sect + 11] & 0xFF);
				int e = sect + 12 + pil;
				while (e + 5 <= end) {
					int st = w[e] & 0xFF;
					int epid = ((w[e + 1] & 0x1F) << 8) | (w[e + 2] & 0xFF);
					int il = ((w[e + 3] & 0x0F) << 8) | (w[e + 4] & 0xFF);
					// H.264, H.265, MPEG-1 or MPEG-2 video
					if (videoPid < 0 && (st == 0x1B || st == 0x24 || st == 0x01 || st == 0x02)) {
						streamType = st;
						videoPid = epid;
					}
					// Each stream entry is five fixed bytes plus its own descriptor loop.
					e += 5 + il;
				}
				// A PMT listing no video is still kept, but the loop goes on and a later PMT
				// replaces it.
				s.pmt = Arrays.copyOfRange(w, p, p + PKT);
			}
		}
		// Without both tables and a video PID, offset stays at the first sync and trimmed stays
		// false, so nothing is prepended.
		if (s.pat == null || s.pmt == null || videoPid < 0)
			return s;
		// the first video packet that opens a keyframe; any video packet
		// before it is cut off
		boolean skipped = false;
		for (int p = o; p + PKT <= n; p += PKT) {
			if ((w[p] & 0xFF) != 0x47) {
				int nx = nextSync(w, p, n, PKT * 64);
				if (nx < 0)
					return s;
				p = nx - PKT;
				continue;
			}
			if (pidOf(w, p) != videoPid)
				continue;
			// A video packet not starting a PES continues a frame begun earlier; it counts as cut
			// off.
			if ((w[p + 1] & 0x40) == 0) {
				skipped = true;
				continue;
			}
			int afc = (w[p + 3] >> 4) & 0x3;
			// The random_access_indicator is bit 0x40 of the flags byte, present only with an
			// adaptation field of nonzero length.
			boolean rai = (afc == 2 || afc == 3)
					&& (w[p + 4] & 0xFF) > 0 && (w[p + 5] & 0x40) != 0;
			int payload = payloadOf(w, p);
			// && binds tighter than ||, so the RAI flag alone is enough whenever useRai is set.
			if (useRai && rai || payload >= 0 && fullFrame(w, payload, p + PKT, streamType)) {
				s.trimmed = skipped;
				// With nothing skipped, the copy keeps everything from the first sync, including
				// tables and audio before the keyframe.
				s.offset = skipped ? p : o;
				return s;
			}
			skipped = true;
		}
		return s;
	}

	/** The first offset from {@code from}, within {@code window} bytes, where
	    three packets in a row begin with the sync byte, or -1. */
	private static int nextSync(byte[] b, int from, int n, int window) {
		// The bound keeps the third sync check inside the array.
		for (int p = from; p + PKT * 2 < n && p < from + window; p++) {
			if ((b[p] & 0xFF) == 0x47 && (b[p + PKT] & 0xFF) == 0x47
					&& (b[p + PKT * 2] & 0xFF) == 0x47)
				return p;
		}
		return -1;
	}

	private static int pidOf(byte[] b, int p) {
		return ((b[p + 1] & 0x1F) << 8) | (b[p + 2] & 0xFF);
	}

	private static int payloadOf(byte[] b, int p) {
		int afc = (b[p + 3] >> 4) & 0x3;
		if (afc == 0 || afc == 2)
			return -1; // no payload
		// With an adaptation field, the payload starts after its length byte and the field itself.
		int q = afc == 3 ? p + 5 + (b[p + 4] & 0xFF) : p + 4;
		// An adaptation field filling the packet leaves no payload.
		return q >= p + PKT ? -1 : q;
	}

	/** Whether the PES packet starting at {@code q} (up to {@code end}) opens
	    a keyframe for its stream type: an IDR slice or SPS for H.264, an IRAP
	    picture or parameter set for H.265, and a sequence header or I-picture
	    otherwise. The first slice seen decides when nothing earlier does. */
	static boolean fullFrame(byte[] b, int q, int end, int streamType) {
		// A PES opens with the start code 00 00 01; byte 8 gives the optional header's length.
		if (q + 9 > end || b[q] != 0 || b[q + 1] != 0 || b[q + 2] != 1)
			return false;
		// skip the PES header
		int p = q + 9 + (b[q + 8] & 0xFF);
		// Only bytes in this one packet are searched, so a keyframe NAL that starts in a later
		// packet is not found.
		while (p + 3 < end) {
			if ((b[p] & 0xFF) == 0 && (b[p + 1] & 0xFF) == 0 && (b[p + 2] & 0xFF) == 1) {
				int code = b[p + 3] & 0xFF;
				if (streamType == 0x1B) {
					// H.264: IDR slice or SPS
					int nal = code & 0x1F;
					if (nal == 5 || nal == 7)
						return true;
					if (nal >= 1 && nal <= 4)
						return false; // a non-IDR slice
				} else if (streamType == 0x24) {
					// H.265: IRAP picture, VPS or SPS
					int nal = (code >> 1) & 0x3F;
					// Types 16 to 21 are IRAP pictures, 32 and 33 VPS and SPS; other non-slice
					// units such as SEI are passed over.
					if ((nal >= 16 && nal <= 21) || nal == 32 || nal == 33)
						return true;
					if (nal <= 9)
						return false; // a non-IRAP slice
				} else if (code == 0xB3)
					return true; // sequence header
				else if (code == 0x00 && p + 5 < end)
					return ((b[p + 5] >> 3) & 0x7) == 1; // picture header: I-picture
				// Together with the p++ below, the search resumes just past the four start-code
				// bytes.
				p += 3;
			}
			p++;
		}
		return false;
	}

	/** Writes {@code f} to {@code out} from its clean start, with the program
	    tables in front when the start was trimmed. Returns the offset copied from. */
	static long copyClean(File f, OutputStream out) throws IOException {
		Start s = findStart(f);
		// With no sync found, the whole file is copied from byte 0.
		long off = Math.max(0, s.offset);
		if (s.trimmed) {
			// Trimmed is set only after both tables were found, so neither is null here; together
			// they add 376 bytes.
			out.write(s.pat);
			out.write(s.pmt);
		}
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		try {
			raf.seek(off);
			byte[] buf = new byte[1 << 20];
			for (int n; (n = raf.read(buf)) > 0;)
				out.write(buf, 0, n);
		} finally {
			raf.close();
		}
		out.flush();
		return off;
	}

	/** Returns a note telling the user this phone's own player can't show the
	    recording's video, or null when it can, or when the check fails. */
	static String phoneNote(File f) {
		if (f == null || Build.VERSION.SDK_INT < 21)
			return null;
		MediaExtractor ex = new MediaExtractor();
		String note = null;
		try {
			ex.setDataSource(f.getAbsolutePath());
			for (int i = 0; i < ex.getTrackCount(); i++) {
				MediaFormat fmt = ex.getTrackFormat(i);
				String mt = fmt.getString(MediaFormat.KEY_MIME);
				if (mt == null || !mt.startsWith("video/"))
					continue;
				// On API 21, findDecoderForFormat requires a format without a frame rate.
				if (Build.VERSION.SDK_INT == 21)
					fmt.setString(MediaFormat.KEY_FRAME_RATE, null);
				MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
				boolean playable = list.findDecoderForFormat(fmt) != null;
				int prof = fmt.containsKey(MediaFormat.KEY_PROFILE)
						? fmt.getInteger(MediaFormat.KEY_PROFILE) : -1;
				// A decoder for the type may still lack the stream's profile, so a known profile
				// must be listed too.
				if (playable && prof > 0) {
					// the profile must also be one some decoder lists
					playable = false;
					for (MediaCodecInfo info : list.getCodecInfos()) {
						if (info.isEncoder())
							continue;
						for (String t : info.getSupportedTypes())
							if (t.equalsIgnoreCase(mt))
								for (MediaCodecInfo.CodecProfileLevel pl
										: info.getCapabilitiesForType(t).profileLevels)
									if (pl.profile == prof)
										playable = true;
					}
				}
				// Only the first video track decides: playable returns at once, otherwise the loop
				// breaks after the note.
				if (playable)
					return null;
				// HEVC Main 10 profiles
				boolean hevc10 = MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mt)
						&& (prof == 2 || prof == 4096 || prof == 8192);
				String name = MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mt)
						? (hevc10 ? "H.265 10-bit" : "H.265")
						: mt.substring(6).toUpperCase(java.util.Locale.US);
				note = "This video is " + name + ". This phone's own video "
						+ "player can't show that picture (it plays only the sound). "
						+ "Watch it in ILML TV (Tools > My Recordings), "
						+ "or open the saved file with VLC.";
				break;
			}
		} catch (Throwable ignored) {
		} finally {
			try {
				ex.release();
			} catch (Throwable ignored) { }
		}
		return note;
	}

	interface Done {
		void done(boolean ok, String message, Uri uri);
	}

	/** Copies {@code src} (a recording) into Movies/ILML TV, or Download/ILML TV
	    when Movies takes nothing, off the main thread, and reports the result
	    on the main thread. */
	static void save(Context c, String src, Done done) {
		new Thread(new Runnable() {
			@Override public void run() {
				boolean ok;
				String msg;
				Uri uri = null;
				try {
					uri = saveNow(c, src);
					ok = true;
					// On Q and later, a downloads uri means the Movies insert was refused.
					msg = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
							&& uri != null && uri.toString().contains("/downloads")
							? "Saved to Download/" + FOLDER : "Saved to Movies/" + FOLDER;
					String why = phoneNote(Recorder.resolve(c, src));
					if (why != null)
						msg += "\n\n" + why;
				} catch (Throwable e) {
					ok = false;
					msg = e.getMessage() != null ? e.getMessage() : "Could not save this recording.";
				}
				final boolean fOk = ok;
				final String fMsg = msg;
				final Uri fUri = uri;
				main().post(new Runnable() {
					@Override public void run() {
						done.done(fOk, fMsg, fUri);
					}
				});
			}
		}).start();
	}

	/** Opens the Android share sheet for the recording. Uses the already-saved
	    copy when it is still there, otherwise saves first, then hands the app a
	    uri with temporary read permission. */
	static void share(Activity a, String src, Done done) {
		new Thread(new Runnable() {
			@Override public void run() {
				Uri uri = null;
				String err = null;
				try {
					String existing = Recorder.savedUri(a, src);
					// A saved copy that was deleted or can't be queried is saved again.
					if (existing != null && stillThere(a, existing))
						uri = Uri.parse(existing);
					else
						uri = saveNow(a, src);
				} catch (Throwable e) {
					err = e.getMessage() != null ? e.getMessage() : "Could not share this recording.";
				}
				final String fErr = err;
				final Uri fUri = uri;
				main().post(new Runnable() {
					@Override public void run() {
						if (fUri == null) {
							done.done(false, fErr, null);
							return;
						}
						try {
							Intent s = new Intent(Intent.ACTION_SEND);
							s.setType(mimeOf(src));
							s.putExtra(Intent.EXTRA_STREAM, fUri);
							s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							a.startActivity(Intent.createChooser(s, "Share recording"));
							// Reported as done once the chooser opens, not when the chosen app
							// finishes.
							done.done(true, "", fUri);
						} catch (Throwable e) {
							done.done(false, "No app on this device can share it.", fUri);
						}
					}
				});
			}
		}).start();
	}

	/** Whether the saved copy at {@code uri} still exists. Both file: and
	    content: uris are checked. */
	static boolean stillThere(Context c, String uri) {
		if (uri == null || uri.length() == 0)
			return false;
		if (uri.startsWith("file:"))
			return new File(Uri.parse(uri).getPath()).isFile();
		Cursor x = null;
		try {
			x = c.getContentResolver().query(Uri.parse(uri),
					new String[] { MediaStore.MediaColumns._ID }, null, null, null);
			// A returned row means the item still exists; any query failure counts as gone.
			return x != null && x.moveToFirst();
		} catch (Throwable e) {
			return false;
		} finally {
			if (x != null)
				x.close();
		}
	}

	private static Uri saveNow(Context c, String src) throws Exception {
		File f = Recorder.resolve(c, src);
		if (f == null)
			throw new Exception("This recording is no longer on the device.");
		String mime = mimeOf(src);
		// the recording's size plus 50 MB to spare
		long need = f.length() + 50L * 1024 * 1024;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			File priv = c.getExternalFilesDir(null);
			// On Q and later, shared storage space is estimated from the app's own external
			// folder.
			if (priv != null && priv.getUsableSpace() < need)
				throw new Exception("Not enough free space on the phone to save it.");
			ContentResolver cr = c.getContentResolver();
			ContentValues v = new ContentValues();
			v.put(MediaStore.MediaColumns.DISPLAY_NAME, src);
			v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
			v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/" + FOLDER);
			// The item stays hidden from other apps until IS_PENDING is cleared after the copy.
			v.put(MediaStore.Video.Media.IS_PENDING, 1);
			Uri uri = null;
			try {
				uri = cr.insert(Uri.parse("content://media/external_primary/video/media"), v);
			} catch (Throwable ignored) { }
			if (uri == null) {
				// Movies took nothing: fall back to Download/ILML TV.
				v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER);
				uri = cr.insert(Uri.parse("content://media/external_primary/downloads"), v);
			}
			if (uri == null)
				throw new Exception("Could not save to the phone.");
			OutputStream o = null;
			try {
				o = cr.openOutputStream(uri);
				if (o == null)
					throw new IOException("no output");
				copyClean(f, o);
				o.close();
				// Cleared so the catch below does not close the stream twice.
				o = null;
				ContentValues done = new ContentValues();
				done.put(MediaStore.Video.Media.IS_PENDING, 0);
				cr.update(uri, done, null, null);
			} catch (Throwable e) {
				if (o != null)
					try {
						o.close();
					} catch (IOException ignored) { }
				try {
					// Removes the pending row, so a failed copy leaves no partial item.
					cr.delete(uri, null, null);
				} catch (Throwable ignored) { }
				throw new Exception("Could not save to the phone.");
			}
			Recorder.markSaved(c, src, uri.toString());
			return uri;
		}
		File movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), FOLDER);
		if (!movies.isDirectory() && !movies.mkdirs())
			throw new Exception("Could not save to the phone (storage permission needed).");
		if (movies.getUsableSpace() < need)
			throw new Exception("Not enough free space on the phone to save it.");
		File dst = new File(movies, src);
		// "a.ts" becomes "a (2).ts", then "a (3).ts"; a name whose only dot is its first character
		// gets the number at the end.
		for (int n = 2; dst.exists() && n < 1000; n++) {
			int dot = src.lastIndexOf('.');
			String stem = dot > 0 ? src.substring(0, dot) : src;
			String ext = dot > 0 ? src.substring(dot) : "";
			dst = new File(movies, stem + " (" + n + ")" + ext);
		}
		FileOutputStream o = new FileOutputStream(dst);
		try {
			copyClean(f, o);
		} catch (IOException e) {
			o.close();
			// A failed copy leaves no partial file behind.
			dst.delete();
			throw new Exception("Could not save to the phone.");
		}
		o.close();
		Uri uri = scan(c, dst, mime);
		Recorder.markSaved(c, src, uri.toString());
		return uri;
	}

	/** Has the media scanner add the file and returns its uri, or a file uri
	    when the scan gives none within ten seconds. */
	private static Uri scan(Context c, File f, String mime) {
		final Uri[] box = { null };
		final CountDownLatch latch = new CountDownLatch(1);
		try {
			MediaScannerConnection.scanFile(c, new String[] { f.getAbsolutePath() },
					new String[] { mime }, new MediaScannerConnection.OnScanCompletedListener() {
						@Override public void onScanCompleted(String path, Uri uri) {
							box[0] = uri;
							latch.countDown();
						}
					});
			// A timeout is not an error; the file uri below is used instead.
			latch.await(10, TimeUnit.SECONDS);
		} catch (Throwable ignored) {
		}
		return box[0] != null ? box[0] : Uri.fromFile(f);
	}
}
