/*
 * Serializes a session log to and from a length-prefixed, big-endian binary layout and renders it
 * as text. The record holds header values (time sync, app, client, locale, device) plus an ordered
 * list of log entries. Each header value and entry maps to one inner Field subclass that writes a
 * type tag, a body length and a body. The header field classes read and write the enclosing
 * record's own header variables. The entry field classes wrap or build one entry object. encode
 * first sizes the record with getEncodedLengthImpl, then writes it with encodeImpl, and decode
 * reverses this through decodeImpl.
 */
package net.ralbevio.netlog.session;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SessionRecord
{
	/**
	 * Numeric tags written as the first int of every field so decodeImpl can pick the matching
	 * Field subclass; the numbers are part of the stored format.
	 */
	private enum FieldType
	{
		TIME_SYNC(0), APP_INFO(1), CLIENT_INFO(2), LOCALE_INFO(3), DEVICE_INFO(
				4), CHECK_POINT_LOG_ENTRY(5), EXCEPTION_LOG_ENTRY(6), MESSAGE_LOG_ENTRY(
				7), FREQ_RANGE_RESULTS_ENTRY(8), AD_EVENT_ENTRY(9), FREQ_DIFF_RESULTS_ENTRY(10);

		private int idx;

		private FieldType(int idx)
		{
			this.idx = idx;
		}

		public int getEncoding()
		{
			return idx;
		}

		/**
		 * Linear scan over all constants; returns null when no constant carries the given tag.
		 */
		public static FieldType fromEncoding(int encoding)
		{
			for (FieldType t : values())
				if (encoding == t.getEncoding())
					return t;
			return null;
		}
	}

	/**
	 * Body is an 8-byte time, a 4-byte type code and a length-prefixed pubID string; the no-arg
	 * constructor is for decoding, where decodeData creates the entry.
	 */
	private class AdEventField extends Field
	{
		private AdEventEntry entry;

		public AdEventField(AdEventEntry entry)
		{
			super(FieldType.AD_EVENT_ENTRY);
			this.entry = entry;
		}

		public AdEventField()
		{
			super(FieldType.AD_EVENT_ENTRY);
		}

		@Override
		public void encodeData(ByteBuffer b)
		{
			b.putLong(entry.getTime());
			b.putInt(entry.getType().getEncoding());
			encodeString(entry.getPubID(), b);
		}

		@Override
		public void decodeData(ByteBuffer b)
		{
			long time = b.getLong();
			AdEventType type = AdEventType.fromEncoding(b.getInt());
			String pubID = decodeString(b);
			entry = new AdEventEntry(time, type, pubID);
		}

		@Override
		public int getDataLength()
		{
			// 3 * 4 counts the 8-byte time plus the 4-byte type code, so a pubID of "ab" gives 6 +
			// 12 = 18.
			return lengthString(entry.getPubID()) + 3 * 4;
		}

		public AdEventEntry getEntry()
		{
			return entry;
		}
	}

	/**
	 * Reads and writes the enclosing record's appName and appVersion directly, so decoding this
	 * field overwrites those values on the record.
	 */
	private class AppInfoField extends Field
	{
		public AppInfoField()
		{
			super(FieldType.APP_INFO);
		}

		@Override
		public void encodeData(ByteBuffer b)
		{
			encodeString(appName, b);
			encodeString(appVersion, b);
		}

		@Override
		public void decodeData(ByteBuffer b)
		{
			appName = decodeString(b);
			appVersion = decodeString(b);
		}

		@Override
		public int getDataLength()
		{
			return lengthString(appName) + lengthString(appVersion);
		}
	}

	/**
	 * Fixed 13-byte body: time, one level byte, checkpoint code; note that CheckPointEntry takes
	 * level, checkpoint, time in that order.
	 */
	private class CheckPointEntryField extends Field
	{
		private CheckPointEntry entry;

		public CheckPointEntryField(CheckPointEntry entry)
		{
			super(FieldType.CHECK_POINT_LOG_ENTRY);
			this.entry = entry;
		}

		public CheckPointEntryField()
		{
			super(FieldType.CHECK_POINT_LOG_ENTRY);
		}

		@Override
		public void encodeData(ByteBuffer b)
		{
			b.putLong(entry.getTime());
			// The cast keeps only the low 8 bits of the level code, and decodeData hands the
			// signed byte back to Level.fromEncoding.
			b.put((byte) entry.getLevel().getEncoding());
			b.putInt(entry.getCheckPoint().getEncoding());
		}

		@Override
		public void decodeData(ByteBuffer b)
		{
			long time = b.getLong();
			Level level = Level.fromEncoding(b.get());
			CheckPoint chk = CheckPoint.fromEncoding(b.getInt());
			entry = new CheckPointEntry(level, chk, time);
		}

		@Override
		public int getDataLength()
		{
			return 4 + 8 + 1;
		}

		public CheckPointEntry getEntry()
		{
			return entry;
		}
	}

	/**
	 * Body is the 8-byte deviceID followed by the ipAddress string, both taken from and restored
	 * into the enclosing record.
	 */
	private class ClientInfoField extends Field
	{
		public ClientInfoField()
		{
			super(FieldType.CLIENT_INFO);
		}

		@Override
		public void encodeData(ByteBuffer b)
		{
			b.putLong(deviceID);
			encodeString(ipAddress, b);
		}

		@Override
		public void decodeData(ByteBuffer b)
		{
			deviceID = b.getLong();
			ipAddress = decodeString(b);
		}

		@Override
		public int getDataLength()
		{
			return 8 + lengthString(ipAddress);
		}
	}

	/**
	 * Five strings in a fixed order; decodeData must read them in the same order encodeData writes
	 * them or the values land in the wrong fields.
	 */
	private class DeviceInfoField extends Field
	{
		public DeviceInfoField()
		{
			super(FieldType.DEVICE_INFO);
		}

		@Override
		public void encodeData(ByteBuffer b)
		{
			encodeString(model, b);
			encodeString(brand, b);
			encodeString(manufacturer, b);
			encodeString(display, b);
			encodeString(release, b);
		}

		@Override
		public void decodeData(ByteBuffer b)
		{
			model = decodeString(b);
			brand = decodeString(b);
			manufacturer = decodeString(b);
			display = decodeString(b);
			release = decodeString(b);
		}

		@Override
		public int getDataLength()
		{
			return lengthString(model) + lengthString(brand)
					+ lengthString(manufacturer) + lengthString(display)
					+ lengthString(release);
		}
	}

	/**
	 * Body is time, one level byte, then exception name, message and stack as length-prefixed
	 * strings, any of which may be null.
	 */
	private class ExceptionEntryField extends Field
	{
		private ExceptionEntry entry;

		public ExceptionEntryField(ExceptionEntry entry)
		{
			super(FieldType.EXCEPTION_LOG_ENTRY);
			this.entry = entry;
		}

		public ExceptionEntryField()
		{
			super(FieldType.EXCEPTION_LOG_ENTRY);
		}

		@Override
		public void encodeData(ByteBuffer b)
		{
			b.putLong(entry.getTime());
			b.put((byte) entry.getLevel().getEncoding());
			encodeString(entry.getExceptionName(), b);
			encodeString(entry.getExceptionMessage(), b);
			encodeString(entry.getExceptionStack(), b);
		}

		@Override
		public void decodeData(ByteBuffer b)
		{
			long time = b.getLong();
			Level level = Level.fromEncoding(b.get());
			String exName = decodeString(b);
			String exMessage = decodeString(b);
			String exStack = decodeString(b);
			entry = new ExceptionEntry(level, time, exName, exMessage, exStack);
		}

		@Override
		public int getDataLength()
		{
			return 8 + 1 + lengthString(entry.getExceptionName())
					+ lengthString(entry.getExceptionMessage())
					+ lengthString(entry.getExceptionStack());
		}

		public ExceptionEntry getEntry()
		{
			return entry;
		}
	}

	/**
	 * Shared framing for every field: int type tag, int body length, then the body from
	 * encodeData, whose size getDataLength must predict exactly.
	 */
	private abstract class Field
	{
		private FieldType fieldType;

		public Field(FieldType fieldType)
		{
			this.fieldType = fieldType;
		}

		/**
		 * Adds the 4-byte type tag and 4-byte length to the body size; for example a message entry
		 * with text "hi" has body 8 + 1 + 4 + 2 = 15, so 23 in total.
		 */
		public int getLength()
		{
			return 4 + 4 + getDataLength();
		}

		public void encode(ByteBuffer b)
		{
			// Sets the byte order on the caller's buffer itself, so it stays big-endian after this
			// call returns.
			b.order(ByteOrder.BIG_ENDIAN);
			b.putInt(fieldType.getEncoding());
			b.putInt(getDataLength());
			// The end position is fixed from getDataLength before writing, and the position is
			// moved there afterwards, so the next field starts where the written length says it
			// does.
			int pos = b.position() + getDataLength();
			encodeData(b);
			((Buffer) b).position(pos);
		}

		public void decode(ByteBuffer b)
		{
			b.order(ByteOrder.BIG_ENDIAN);
			// The type tag has already been consumed by decodeImpl; only the length remains before
			// the body.
			int len = b.getInt();
			int dataStart = b.position();
			// After decodeData the position jumps to dataStart + len, so any body bytes decodeData
			// did not read are stepped over and the next field is read from the right place.
			decodeData(b);
			((Buffer) b).position(dataStart + len);
		}

		/**
		 * Uses the same String.getBytes() conversion as encodeString so the size matches the bytes
		 * written; "abc" gives 7 and null gives 4 for the prefix alone.
		 */
		public int lengthString(String str)
		{
			return 4 + (str == null ? 0 : str.getBytes().length);
		}

		/**
		 * null is written as length -1 with no bytes, which decodeString turns back into null
		 * rather than an empty string.
		 */
		public void encodeString(String str, ByteBuffer b)
		{
			if (str == null)
				b.putInt(-1);
			else
			{
				byte[] strBytes = str.getBytes();
				b.putInt(strBytes.length);
				b.put(strBytes);
			}
		}

		/**
		 * Negative length means null, zero means the empty string; a positive length reads that
		 * many bytes and builds the string with the platform default charset.
		 */
		public String decodeString(ByteBuffer b)
		{
			String result;
			int len = b.getInt();
			if (len < 0)
				result = null;
			else if (len == 0)
				result = "";
			else
			{
				// Checks the stated length against the remaining bytes before allocating, so a
				// corrupt length fails with BufferUnderflowException instead of creating a huge
				// array.
				if (len > b.remaining())
					throw new BufferUnderflowException();
				byte[] strBytes = new byte[len];
				b.get(strBytes);
				result = new String(strBytes);
			}
			return result;
		}

		public abstract void decodeData(ByteBuffer b);

		public abstract void encodeData(ByteBuffer b);

		public abstract int getDataLength();
	}

	/**
	 * Body is time, instruction time, false detections, no-diff count, exactly seven diffs and
	 * seven frequencies, then a counted list of sound results.
	 */
	private class FreqDiffResultsField extends Field
	{
		private FreqDiffResultsEntry entry;

		public FreqDiffResultsField(FreqDiffResultsEntry entry)
		{
			super(FieldType.FREQ_DIFF_RESULTS_ENTRY);
			this.entry = entry;
		}

		public FreqDiffResultsField()
		{
			super(FieldType.FREQ_DIFF_RESULTS_ENTRY);
		}

		@Override
		public void encodeData(ByteBuffer b)
		{
			b.putLong(entry.getTime());
			b.putFloat(entry.getInstructionTime());
			b.putInt(entry.getNumFalseDetections());
			b.putInt(entry.getNumNoDiff());

			float[] flts = entry.getDiffs();
			// Exactly seven values are written, so the diffs and freqs arrays must hold at least
			// seven elements or this loop throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < 7; i++)
				b.putFloat(flts[i]);

			flts = entry.getFreqs();
			for (int i = 0; i < 7; i++)
				b.putFloat(flts[i]);

			// Result count first, then 15 bytes per result; booleans are stored as one byte, 1 or
			// 0.
			b.putInt(entry.getResults().size());
			for (FreqDiffResultsEntry.SoundResult r : entry.getResults())
			{
				b.putFloat(r.diff);
				b.put((byte) (r.diffDetected ? 1 : 0));
				b.putFloat(r.freq);
				b.put((byte) (r.headphones ? 1 : 0));
				b.put((byte) (r.isDifferent ? 1 : 0));
				b.putInt(r.numTimesPlayed);
			}
		}

		@Override
		public void decodeData(ByteBuffer b)
		{
			entry = new FreqDiffResultsEntry(b.getLong());
			entry.setInstructionTime(b.getFloat());
			entry.setNumFalseDetections(b.getInt());
			entry.setNumNoDiff(b.getInt());

			float[] flts = new float[7];
			for (int i = 0; i < 7; i++)
				flts[i] = b.getFloat();
			entry.setDiffs(flts);

			flts = new float[7];
			for (int i = 0; i < 7; i++)
				flts[i] = b.getFloat();
			entry.setFreqs(flts);

			int size = b.getInt();
			for (int i = 0; i < size; i++)
			{
				// Each result is created as an inner instance of the new entry and reaches the
				// entry only through the list that getResults returns.
				FreqDiffResultsEntry.SoundResult r = entry.new SoundResult();
				r.diff = b.getFloat();
				r.diffDetected = b.get() != 0;
				r.freq = b.getFloat();
				r.headphones = b.get() != 0;
				r.isDifferent = b.get() != 0;
				r.numTimesPlayed = b.getInt();
				entry.getResults().add(r);
			}
		}

		@Override
		public int getDataLength()
		{
			// Fixed part is 80 bytes and each result adds 15, so two results give 80 + 30 = 110.
			return 8 // Time Stamp
					+ 4 // Instruction time
					+ 4 + 4 + 14 * 4 // False detects, no diffs, all diffs and frequencies
					+ 4 // Result count
					// size * (diff, diff detected, frequency, is headphones,
					// is different, play count)
					+ entry.getResults().size() * (4 + 1 + 4 + 1 + 1 + 4);
		}

		public FreqDiffResultsEntry getEntry()
		{
			return entry;
		}
	}

	/**
	 * Body is time, instruction time, four range bounds, false detections, no-sound count, then a
	 * counted list of results whose frequency is stored as an 8-byte double.
	 */
	private class FreqRangeResultsField extends Field
	{
		private FreqRangeResultsEntry entry;

		public FreqRangeResultsField(FreqRangeResultsEntry entry)
		{
			super(FieldType.FREQ_RANGE_RESULTS_ENTRY);
			this.entry = entry;
		}

		public FreqRangeResultsField()
		{
			super(FieldType.FREQ_RANGE_RESULTS_ENTRY);
		}

		@Override
		public void encodeData(ByteBuffer b)
		{
			b.putLong(entry.getTime());
			b.putFloat(entry.getInstructionTime());
			b.putFloat(entry.getLowMin());
			b.putFloat(entry.getLowMax());
			b.putFloat(entry.getHighMin());
			b.putFloat(entry.getHighMax());
			b.putInt(entry.getNumFalseDetections());
			b.putInt(entry.getNumNoSound());

			b.putInt(entry.getResults().size());
			for (FreqRangeResultsEntry.SoundResult r : entry.getResults())
			{
				b.put((byte) (r.soundPlayed ? 1 : 0));
				b.putDouble(r.freq);
				b.putInt(r.numTimesPlayed);
				b.put((byte) (r.headphones ? 1 : 0));
				b.put((byte) (r.detected ? 1 : 0));
			}
		}

		@Override
		public void decodeData(ByteBuffer b)
		{
			entry = new FreqRangeResultsEntry(b.getLong());
			entry.setInstructionTime(b.getFloat());
			entry.setLowMin(b.getFloat());
			entry.setLowMax(b.getFloat());
			entry.setHighMin(b.getFloat());
			entry.setHighMax(b.getFloat());
			entry.setNumFalseDetections(b.getInt());
			entry.setNumNoSound(b.getInt());

			int size = b.getInt();
			for (int i = 0; i < size; i++)
			{
				FreqRangeResultsEntry.SoundResult r = entry.new SoundResult();
				r.soundPlayed = b.get() != 0;
				r.freq = b.getDouble();
				r.numTimesPlayed = b.getInt();
				r.headphones = b.get() != 0;
				r.detected = b.get() != 0;
				entry.getResults().add(r);
			}
		}

		@Override
		public int getDataLength()
		{
			// 8 for the time, 5 floats, 2 ints and the 4-byte count make 40, plus 15 per result;
			// three results give 85.
			return 8 + 5 * 4 + 2 * 4 + 4
					+ entry.getResults().size() * (1 + 8 + 4 + 1 + 1);
		}

		public FreqRangeResultsEntry getEntry()
		{
			return entry;
		}
	}

	/**
	 * Country, language and variant strings from the enclosing record, in that order.
	 */
	private class LocaleInfoField extends Field
	{
		public LocaleInfoField()
		{
			super(FieldType.LOCALE_INFO);
		}

		@Override
		public void encodeData(ByteBuffer b)
		{
			encodeString(country, b);
			encodeString(language, b);
			encodeString(variant, b);
		}

		@Override
		public void decodeData(ByteBuffer b)
		{
			country = decodeString(b);
			language = decodeString(b);
			variant = decodeString(b);
		}

		@Override
		public int getDataLength()
		{
			return lengthString(country) + lengthString(language)
					+ lengthString(variant);
		}
	}

	/**
	 * Body is time, one level byte and the message string, which may be null.
	 */
	private class MessageEntryField extends Field
	{
		private MessageEntry entry;

		public MessageEntryField(MessageEntry entry)
		{
			super(FieldType.MESSAGE_LOG_ENTRY);
			this.entry = entry;
		}

		public MessageEntryField()
		{
			super(FieldType.MESSAGE_LOG_ENTRY);
		}

		@Override
		public void encodeData(ByteBuffer b)
		{
			b.putLong(entry.getTime());
			b.put((byte) entry.getLevel().getEncoding());
			encodeString(entry.getMessage(), b);
		}

		@Override
		public void decodeData(ByteBuffer b)
		{
			long time = b.getLong();
			Level level = Level.fromEncoding(b.get());
			String message = decodeString(b);
			entry = new MessageEntry(level, message, time);
		}

		@Override
		public int getDataLength()
		{
			return 8 + 1 + lengthString(entry.getMessage());
		}

		public MessageEntry getEntry()
		{
			return entry;
		}
	}

	/**
	 * Fixed 16-byte body: serverTime then clientTime, read back in the same order.
	 */
	private class TimeSyncField extends Field
	{
		public TimeSyncField()
		{
			super(FieldType.TIME_SYNC);
		}

		@Override
		public int getDataLength()
		{
			return 16;
		}

		@Override
		public void encodeData(ByteBuffer b)
		{
			b.putLong(serverTime);
			b.putLong(clientTime);
		}

		@Override
		public void decodeData(ByteBuffer b)
		{
			serverTime = b.getLong();
			clientTime = b.getLong();
		}
	}

	/**
	 * Header values default to -1 or the empty string until a setter runs or decoding overwrites
	 * them.
	 */
	private long serverTime = -1;
	private long clientTime = -1;
	private String appName = "", appVersion = "";
	private String ipAddress = "";
	private String country = "", language = "", variant = "";
	private String model = "", brand = "", manufacturer = "";
	private String display = "", release = "";
	private long deviceID = -1;

	/**
	 * Entries keep insertion order, and encodeImpl writes them in this order after the five header
	 * fields.
	 */
	private List<LogEntry> events = new LinkedList<LogEntry>();

	public SessionRecord()
	{
	}

	/**
	 * Builds a record straight from encoded bytes; the buffer position must be at the record's
	 * outer length prefix.
	 */
	public SessionRecord(ByteBuffer b) throws Exception
	{
		this();
		decode(b);
	}

	public void setTimeSync(long serverTime, long clientTime)
	{
		this.serverTime = serverTime;
		this.clientTime = clientTime;
	}

	public void setAppInfo(String appName, String appVersion)
	{
		this.appName = appName;
		this.appVersion = appVersion;
	}

	public void setClientInfo(String ipAddress, long deviceID)
	{
		this.ipAddress = ipAddress;
		this.deviceID = deviceID;
	}

	public void setLocalizationInfo(String country, String language,
			String variant)
	{
		this.country = country;
		this.language = language;
		this.variant = variant;
	}

	public void setDeviceInfo(String model, String brand, String manufacturer,
			String display, String release)
	{
		this.model = model;
		this.brand = brand;
		this.manufacturer = manufacturer;
		this.display = display;
		this.release = release;
	}

	/**
	 * Each add overload wraps its arguments in the matching entry type; AdEventEntry takes time
	 * first while the other entries take it last.
	 */
	public void add(Level lev, String message, long time)
	{
		events.add(new MessageEntry(lev, message, time));
	}

	public void add(FreqRangeResultsEntry data)
	{
		events.add(data);
	}

	public void add(FreqDiffResultsEntry data)
	{
		events.add(data);
	}

	public void add(Level lev, CheckPoint point, long time)
	{
		events.add(new CheckPointEntry(lev, point, time));
	}

	public void add(Level lev, Throwable t, long time)
	{
		events.add(new ExceptionEntry(lev, t, time));
	}

	public void add(AdEventType type, String pubID, long time)
	{
		events.add(new AdEventEntry(time, type, pubID));
	}

	/**
	 * Builds CRLF-separated lines: five header lines, then one line per entry, each formatted
	 * relative to clientTime.
	 */
	public String formatText()
	{
		String text = "SESSION RECORD" + "\r\n";
		// The sync figure is clientTime minus serverTime, so serverTime 1000 and clientTime 1250
		// print "client sync: 250".
		text += "Start time: " + new Date(serverTime) + ", client sync: "
				+ (clientTime - serverTime) + "\r\n";
		text += "Application: " + appName + ", Version: " + appVersion + "\r\n";
		text += "Device ID: " + deviceID + ", IP: " + ipAddress + "\r\n";
		text += "Country: " + country + ", Language: " + language
				+ ", Variant: " + variant + "\r\n";
		text += "Model: " + model + ", Brand: " + brand + ", Manufacturer: "
				+ manufacturer + ", Display: " + display + ", Android Release: "
				+ release + "\r\n";

		for (LogEntry e : events)
			text += e.formatText(clientTime) + "\r\n";

		return text;
	}

	/**
	 * Reads the outer length, decodes, then moves to pos + len so the buffer ends just past this
	 * record even if decodeImpl read less.
	 */
	private void decode(ByteBuffer b) throws Exception
	{
		int len = b.getInt();
		int pos = b.position();
		decodeImpl(b);
		((Buffer) b).position(pos + len);
	}

	/**
	 * Writes the 4-byte outer length followed by the record body; getEncodedLength gives the total
	 * space this needs.
	 */
	public void encode(ByteBuffer b) throws Exception
	{
		b.order(ByteOrder.BIG_ENDIAN);
		// The length is computed before anything is written because it has to precede the body.
		int len = getEncodedLengthImpl();
		b.putInt(len);
		int pos = b.position();
		encodeImpl(b);
		((Buffer) b).position(pos + len);
	}

	/**
	 * Reads the field count, then dispatches each field by its type tag; header fields update the
	 * record's variables and entry fields are appended to events.
	 */
	private void decodeImpl(ByteBuffer b)
	{
		events.clear();
		b.order(ByteOrder.BIG_ENDIAN);
		// The count covers header and entry fields together, as written by encodeImpl.
		int numFields = b.getInt();
		for (int i = 0; i < numFields; i++)
			switch (FieldType.fromEncoding(b.getInt()))
			{
			case TIME_SYNC:
				new TimeSyncField().decode(b);
				break;
			case APP_INFO:
				new AppInfoField().decode(b);
				break;
			case CLIENT_INFO:
				new ClientInfoField().decode(b);
				break;
			case LOCALE_INFO:
				new LocaleInfoField().decode(b);
				break;
			case DEVICE_INFO:
				new DeviceInfoField().decode(b);
				break;
			case CHECK_POINT_LOG_ENTRY:
				CheckPointEntryField chk = new CheckPointEntryField();
				chk.decode(b);
				events.add(chk.getEntry());
				break;
			case EXCEPTION_LOG_ENTRY:
				ExceptionEntryField ex = new ExceptionEntryField();
				ex.decode(b);
				events.add(ex.getEntry());
				break;
			case MESSAGE_LOG_ENTRY:
				MessageEntryField msg = new MessageEntryField();
				msg.decode(b);
				events.add(msg.getEntry());
				break;
			case FREQ_RANGE_RESULTS_ENTRY:
				FreqRangeResultsField freq = new FreqRangeResultsField();
				freq.decode(b);
				events.add(freq.getEntry());
				break;
			case AD_EVENT_ENTRY:
				AdEventField adEvt = new AdEventField();
				adEvt.decode(b);
				events.add(adEvt.getEntry());
				break;
			case FREQ_DIFF_RESULTS_ENTRY:
				FreqDiffResultsField diff = new FreqDiffResultsField();
				diff.decode(b);
				events.add(diff.getEntry());
				break;
			}
	}

	/**
	 * Always writes the five header fields first, then one field per entry, dispatched by the
	 * entry's runtime class.
	 */
	private void encodeImpl(ByteBuffer b)
	{
		b.order(ByteOrder.BIG_ENDIAN);
		// The five header fields plus one field per entry; for 3 entries the count is 8.
		b.putInt(events.size() + 5);
		new TimeSyncField().encode(b);
		new AppInfoField().encode(b);
		new ClientInfoField().encode(b);
		new LocaleInfoField().encode(b);
		new DeviceInfoField().encode(b);

		for (LogEntry e : events)
			if (e instanceof CheckPointEntry)
				new CheckPointEntryField((CheckPointEntry) e).encode(b);
			else if (e instanceof ExceptionEntry)
				new ExceptionEntryField((ExceptionEntry) e).encode(b);
			else if (e instanceof MessageEntry)
				new MessageEntryField((MessageEntry) e).encode(b);
			else if (e instanceof FreqRangeResultsEntry)
				new FreqRangeResultsField((FreqRangeResultsEntry) e).encode(b);
			else if (e instanceof AdEventEntry)
				new AdEventField((AdEventEntry) e).encode(b);
			else if (e instanceof FreqDiffResultsEntry)
				new FreqDiffResultsField((FreqDiffResultsEntry) e).encode(b);
	}

	/**
	 * Adds the 4-byte outer length prefix that encode writes; an empty record with all-empty
	 * strings totals 108 + 4 + 4 = 116.
	 */
	public int getEncodedLength()
	{
		return getEncodedLengthImpl() + 4;
	}

	/**
	 * Starts at 4 for the field-count int and must mirror encodeImpl field for field, or encode
	 * would move the position to the wrong end.
	 */
	private int getEncodedLengthImpl()
	{
		int len = 4;

		len += new TimeSyncField().getLength();
		len += new AppInfoField().getLength();
		len += new ClientInfoField().getLength();
		len += new LocaleInfoField().getLength();
		len += new DeviceInfoField().getLength();

		for (LogEntry e : events)
			if (e instanceof CheckPointEntry)
				len += new CheckPointEntryField((CheckPointEntry) e).getLength();
			else if (e instanceof ExceptionEntry)
				len += new ExceptionEntryField((ExceptionEntry) e).getLength();
			else if (e instanceof MessageEntry)
				len += new MessageEntryField((MessageEntry) e).getLength();
			else if (e instanceof FreqRangeResultsEntry)
				len += new FreqRangeResultsField((FreqRangeResultsEntry) e)
						.getLength();
			else if (e instanceof AdEventEntry)
				len += new AdEventField((AdEventEntry) e).getLength();
			else if (e instanceof FreqDiffResultsEntry)
				len += new FreqDiffResultsField((FreqDiffResultsEntry) e)
						.getLength();

		return len;
	}
}
