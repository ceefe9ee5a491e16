/*
 * Emulates an AT-command modem over a byte stream. run reads input, and input echoes the bytes and
 * collects them in a CommandLine. Each S3 byte triggers execute, which finds "AT" and runs the
 * named entries of commands in turn. Each Command reads its own arguments from the shared
 * CommandLine and returns an index into RESULTS, which writeResultCode prints as text or as a
 * number. Settings live in Value fields that Z restores. A CONNECT result creates a PPP session,
 * which input then offers bytes to first, and all writes to os are serialized on olock.
 */
package com.misavo.bellator.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class Modem implements Runnable {

	/**
	 * Byte codes of the characters the parser tests for, plus conversions between 7-bit bytes and
	 * Java chars.
	 */
	static final class IA5 {
		static final byte ASTERISK = 42;
		static final byte BS = 8;
		static final byte CAPITAL_A = 65;
		static final byte CAPITAL_B = 66;
		static final byte CAPITAL_C = 67;
		static final byte CAPITAL_D = 68;
		static final byte CAPITAL_T = 84;
		static final byte COMMA = 44;
		static final byte CR = 13;
		static final byte DIGIT_0 = 48;
		static final byte DIGIT_1 = 49;
		static final byte DIGIT_2 = 50;
		static final byte DIGIT_3 = 51;
		static final byte DIGIT_4 = 52;
		static final byte DIGIT_5 = 53;
		static final byte DIGIT_6 = 54;
		static final byte DIGIT_7 = 55;
		static final byte DIGIT_8 = 56;
		static final byte DIGIT_9 = 57;
		static final byte EQUALS = 61;
		static final byte HT = 9;
		static final byte LF = 10;
		static final byte PLUS = 43;
		static final byte QUESTION = 63;
		static final byte QUOTATION = 34;
		static final byte REVERSE_SOLIDUS = 92;
		static final byte SEMICOLON = 59;
		static final byte SMALL_A = 97;
		static final byte SMALL_T = 116;
		static final byte SMALL_Z = 122;
		static final byte SPACE = 32;

		/**
		 * Returns 0 to 9 for a decimal digit byte and -1 for any other byte, which readNumber
		 * takes as the end of a number.
		 */
		static int digit(byte c) {
			if (c < DIGIT_0 || c > DIGIT_9) {
				return -1;
			} else {
				return c - DIGIT_0;
			}
		}

		/**
		 * Maps a to z onto A to Z by adding the distance between the two alphabets and leaves
		 * other bytes as they are; match(String) relies on this to compare names without regard to
		 * case.
		 */
		static char toUpperChar(byte c) {
			if (c >= SMALL_A && c <= SMALL_Z) {
				return (char) (c + (CAPITAL_A - SMALL_A));
			} else {
				return (char) c;
			}
		}

		static char toChar(byte c) {
			return (char) c;
		}

		/**
		 * Keeps only the low 7 bits, so a char above 127 is folded onto a lower code; for example
		 * 0xC1 becomes 0x41.
		 */
		static byte toByte(char c) {
			return (byte) (c & 0x7f);
		}

		/**
		 * Writes one byte per char of s, each folded to 7 bits; its callers in this class hold
		 * olock around it.
		 */
		static void write(OutputStream os, String s) throws IOException {
			int n = s.length();
			for (int i = 0; i < n; i++) {
				os.write(toByte(s.charAt(i)));
			}
		}
	}

	/**
	 * Ring buffer of typed characters; characters are stored at {@code free}
	 * and consumed from {@code used}, both moving downwards.
	 */
	private static final class CommandLine {

		private final byte[] buf;
		/**
		 * Next slot to write; free == used means no unread bytes remain.
		 */
		private int free;
		/**
		 * Next slot to read. Most parse methods work on a local copy and store it back only on
		 * success, but skipSpaces advances this field directly.
		 */
		private int used;

		CommandLine(int capacity) {
			buf = new byte[capacity];
		}

		/**
		 * Stores c and moves free down with wraparound. If free then meets used the line would
		 * read as empty, so used also moves down, dropping the oldest unread byte; a line
		 * therefore keeps at most capacity minus one bytes.
		 */
		void add(int c) {
			buf[free] = (byte) c;
			if (--free < 0) {
				free = buf.length - 1;
			}
			if (free == used && --used < 0) {
				used = buf.length - 1;
			}
		}

		/**
		 * Undoes the latest add by moving free back up. On an empty line it does nothing, so a
		 * backspace cannot reach bytes already consumed.
		 */
		void delete() {
			if (free == used) {
				return;
			}
			if (++free >= buf.length) {
				free = 0;
			}
		}

		/**
		 * Returns the most recently added unread byte, which sits one slot above free; throws on
		 * an empty line.
		 */
		byte last() {
			if (free == used) {
				throw new IndexOutOfBoundsException();
			}
			return buf[(free + 1) % buf.length];
		}

		/**
		 * Scans unread bytes for an adjacent "AT" or "at" pair, and mixed case does not count. On
		 * success it consumes the pair and everything before it, so for "xxAT&F0" used ends on the
		 * "&". With no pair it returns false and leaves used unchanged.
		 */
		boolean matchAT() {
			int used = this.used;
			if (free == used) {
				return false;
			}
			byte c0 = buf[used];
			if (--used < 0) {
				used = buf.length - 1;
			}
			for (;;) {
				if (free == used) {
					return false;
				}
				byte c1 = buf[used];
				if (--used < 0) {
					used = buf.length - 1;
				}
				if (c0 == IA5.CAPITAL_A && c1 == IA5.CAPITAL_T || c0 == IA5.SMALL_A && c1 == IA5.SMALL_T) {
					this.used = used;
					return true;
				}
				c0 = c1;
			}
		}

		/**
		 * Skips blanks, then consumes one byte only if it equals c exactly, with no case folding.
		 * The skipped blanks stay consumed even when the byte does not match.
		 */
		boolean match(int c) {
			skipSpaces();
			if (free == used || c != buf[used]) {
				return false;
			}
			if (--used < 0) {
				used = buf.length - 1;
			}
			return true;
		}

		/**
		 * Compares unread bytes, folded to upper case, with s, which must therefore be in
		 * capitals. Bytes are consumed only when all of s matches, so trying "+GMI" on "+GMM"
		 * leaves the read position on the "+". An empty s always matches.
		 */
		boolean match(String s) {
			skipSpaces();
			int len = s.length();
			int i = 0;
			int used = this.used;
			for (;;) {
				if (i == len) {
					this.used = used;
					return true;
				} else if (free == used) {
					return false;
				} else {
					byte c = buf[used];
					if (--used < 0) {
						used = buf.length - 1;
					}
					if (IA5.toUpperChar(c) == s.charAt(i)) {
						i++;
					} else {
						return false;
					}
				}
			}
		}

		/**
		 * Reads one to five decimal digits, so the result stays within 0 to 99999 and cannot
		 * overflow. No digit, or a sixth digit, throws IllegalArgumentException and consumes
		 * nothing. For "13,0" it returns 13 and leaves used on the comma.
		 */
		int readNumber() {
			skipSpaces();
			int i = 0;
			int x = 0;
			int used = this.used;
			for (;;) {
				if (free == used) {
					if (i > 0) {
						break;
					}
				} else {
					int d = IA5.digit(buf[used]);
					if (d >= 0) {
						if (--used < 0) {
							used = buf.length - 1;
						}
						if (++i > 5) {
							throw new IllegalArgumentException();
						}
						x = x * 10 + d;
						continue;
					} else if (i > 0) {
						break;
					}
				}
				// Reached when the line ends or a non-digit appears before any digit.
				throw new IllegalArgumentException();
			}
			this.used = used;
			return x;
		}

		/**
		 * Reads a double-quoted string that has no escapes, so "web" yields web. Bytes are
		 * consumed only once the closing quote is found, and a missing opening or closing quote
		 * throws.
		 */
		String readString() {
			skipSpaces();
			int used = this.used;
			if (free == used || buf[used] != IA5.QUOTATION) {
				throw new IllegalArgumentException();
			}
			StringBuilder s = new StringBuilder();
			if (--used < 0) {
				used = buf.length - 1;
			}
			for (;;) {
				if (free == used) {
					throw new IllegalArgumentException();
				}
				byte c = buf[used];
				if (--used < 0) {
					used = buf.length - 1;
				}
				if (c == IA5.QUOTATION) {
					break;
				}
				s.append(IA5.toChar(c));
			}
			this.used = used;
			return s.toString();
		}

		/**
		 * Consumes bytes up to and including the first one equal to cr, keeping only digits, '*',
		 * '+' and A to D and dropping the rest, so *99# followed by the terminator yields *99.
		 * Without a cr byte it throws and consumes nothing; the result is never null.
		 */
		String readDialString(int cr) {
			StringBuilder s = new StringBuilder();
			int used = this.used;
			for (;;) {
				if (free == used) {
					throw new IllegalArgumentException();
				}
				byte c = buf[used];
				if (--used < 0) {
					used = buf.length - 1;
				}
				if (c == cr) {
					break;
				}
				switch (c) {
				case IA5.ASTERISK:
				case IA5.PLUS:
				case IA5.DIGIT_0:
				case IA5.DIGIT_1:
				case IA5.DIGIT_2:
				case IA5.DIGIT_3:
				case IA5.DIGIT_4:
				case IA5.DIGIT_5:
				case IA5.DIGIT_6:
				case IA5.DIGIT_7:
				case IA5.DIGIT_8:
				case IA5.DIGIT_9:
				case IA5.CAPITAL_A:
				case IA5.CAPITAL_B:
				case IA5.CAPITAL_C:
				case IA5.CAPITAL_D:
					s.append(IA5.toChar(c));
					break;
				default:
				}
			}
			this.used = used;
			return s.toString();
		}

		/**
		 * Consumes spaces and horizontal tabs at the read position.
		 */
		void skipSpaces() {
			for (;;) {
				if (free == used) {
					break;
				}
				byte c = buf[used];
				if (c == IA5.SPACE || c == IA5.HT) {
					if (--used < 0) {
						used = buf.length - 1;
					}
				} else {
					break;
				}
			}
		}

		/**
		 * Empties the line; execute calls it after each result, so text after a failing command is
		 * dropped.
		 */
		void reset() {
			used = free = 0;
		}
	}

	/**
	 * A table entry: execute matches command case-insensitively, and the entry's execute reads its
	 * arguments from cl and returns an R_ index; fmt is the F_ value taken from the suffix after
	 * the name.
	 */
	private static abstract class Command {

		final String command;

		protected Command(String command) {
			this.command = command;
		}

		abstract int execute(Modem m, CommandLine cl, int fmt) throws IOException;
	}

	/**
	 * Exposes a Value: "=?" lists its range, "?" prints the current number, and both "=n" and a
	 * bare "n", as in "ATE0", set it.
	 */
	private static class BasicParameterCommand extends Command {

		private final Value value;

		BasicParameterCommand(String command, Value value) {
			super(command);
			this.value = value;
		}

		@Override
		int execute(Modem m, CommandLine cl, int fmt) throws IOException {
			switch (fmt) {
			case F_TEST:
				// One or two allowed values are listed one by one, wider ranges as min-max: L
				// gives "L: (0-255)" and E gives "E: (0,1)".
				if (value.min == value.max) {
					m.writeInformationResponse(command + ": (" + value.min + ")");
				} else if (value.min == value.max - 1) {
					m.writeInformationResponse(command + ": (" + value.min + "," + value.max + ")");
				} else {
					m.writeInformationResponse(command + ": (" + value.min + "-" + value.max + ")");
				}
				return R_OK;
			case F_READ:
				m.writeInformationResponse(Integer.toString(value.x));
				return R_OK;
			// A missing number, or one outside min to max, answers ERROR and leaves the old value
			// in place.
			case F_SET:
			case F_EXEC:
				try {
					value.set(cl.readNumber());
					return R_OK;
				} catch (RuntimeException e) {
					return R_ERROR;
				}
			}
			return R_OK;
		}
	}

	/**
	 * Registers accept "?", "=n" and "=?" but not a bare form, so "ATS3" answers ERROR while
	 * "ATS3=13" sets the line terminator.
	 */
	private static class SParameterCommand extends BasicParameterCommand {

		SParameterCommand(String command, Value value) {
			super(command, value);
		}

		@Override
		int execute(Modem m, CommandLine cl, int fmt) throws IOException {
			return fmt == F_EXEC ? R_ERROR : super.execute(m, cl, fmt);
		}
	}

	/**
	 * A bare command prints response when it is not null and falls through to OK, "=?" answers OK
	 * with no text, and "?" and "=" answer ERROR.
	 */
	private static class ExtendedNoParametersCommand extends Command {

		private final String response;

		ExtendedNoParametersCommand(String command, String response) {
			super(command);
			this.response = response;
		}

		@Override
		int execute(Modem m, CommandLine cl, int fmt) throws IOException {
			switch (fmt) {
			case F_EXEC:
				if (response != null) {
					m.writeInformationResponse(response);
				}
			case F_TEST:
				return R_OK;
			default:
				return R_ERROR;
			}
		}
	}

	/**
	 * Result codes index RESULTS; in non-verbose mode the index itself is printed.
	 */
	private static final int R_OK = 0;
	private static final int R_CONNECT = 1;
	private static final int R_RING = 2;
	private static final int R_NO_CARRIER = 3;
	private static final int R_ERROR = 4;
	private static final int R_NO_DIALTONE = 5;
	private static final int R_BUSY = 6;
	private static final int R_NO_ANSWER = 7;
	private static final String[] RESULTS = {"OK", "CONNECT", "RING", "NO CARRIER", "ERROR", "NO DIALTONE", "BUSY",
			"NO ANSWER"};
	private static final String MANUFACTURER = "MOBILESTREAM";
	private static final String MODEL = "BELLATOR";
	private static final String REVISION = "01.10";
	/**
	 * Formats chosen by execute from the suffix after a name: "=?" test, "?" read, "=" set, and no
	 * suffix exec.
	 */
	private static final int F_TEST = 0;
	private static final int F_READ = 1;
	private static final int F_SET = 2;
	private static final int F_EXEC = 3;
	private static final int S_OFFLINE = 0;
	private static final int S_ONLINE_DATA = 1;
	private static final int S_ONLINE_COMMAND = 2;

	/**
	 * A setting with inclusive bounds and a default that reset restores; set throws for a value
	 * outside the bounds and keeps x unchanged.
	 */
	private static final class Value {

		int x;
		private final int def;
		private final int min;
		private final int max;

		Value(int def, int min, int max) {
			this.x = this.def = def;
			this.min = min;
			this.max = max;
		}

		void set(int x) {
			if (x < min || x > max) {
				throw new IllegalArgumentException();
			}
			this.x = x;
		}

		void reset() {
			x = def;
		}
	}

	/**
	 * Holds typed input across reads; with 256 slots a line keeps at most 255 unread bytes.
	 */
	private final CommandLine cl = new CommandLine(256);
	/**
	 * Serializes writes to os by echo, responses and the PPP session, which receives the same
	 * lock.
	 */
	private final Object olock = new Object();
	private final int addr;
	private final int netmask;
	private final InputStream is;
	private final OutputStream os;
	/**
	 * Non-null from a CONNECT result until H, Z or close; while it is set, input hands bytes to it
	 * before the parser sees them.
	 */
	private PPP ppp;
	/**
	 * Access point name stored by +CGDCONT and restored by Z.
	 */
	private String apn = "internet";
	private final Value rlsd = new Value(1, 0, 1);
	private final Value dtr = new Value(0, 0, 2);
	private final Value echo = new Value(1, 0, 1);
	private final Value loudness = new Value(0, 0, 255);
	private final Value speaker = new Value(0, 0, 2);
	private final Value quiet = new Value(0, 0, 1);
	private final Value verbose = new Value(1, 0, 1);
	private final Value progress = new Value(0, 0, 4);
	private final Value autoanswer = new Value(0, 0, 255);
	/**
	 * S3, S4 and S5 hold the bytes that end a command line, follow S3 in output, and delete the
	 * previous byte.
	 */
	private final Value cr = new Value(13, 0, 127);
	private final Value lf = new Value(10, 0, 127);
	private final Value backspace = new Value(8, 0, 127);
	private final Value s6 = new Value(2, 2, 10);
	private final Value s7 = new Value(50, 1, 255);
	private final Value s8 = new Value(2, 0, 255);
	private final Value s10 = new Value(1, 1, 255);
	/**
	 * execute scans from the last entry down and takes the first name that matches as a prefix. An
	 * entry whose name extends another's must therefore sit after it in this array.
	 */
	private final Command[] commands = new Command[] {new Command("Z") {
		@Override
		int execute(Modem m, CommandLine cl, int fmt) {
			if (fmt == F_EXEC) {
				m.reset();
				return R_OK;
			}
			return R_ERROR;
		}
	}, new Command("&F") {
		@Override
		int execute(Modem m, CommandLine cl, int fmt) {
			switch (fmt) {
			case F_TEST:
				return R_OK;
			case F_EXEC:
				try {
					if (cl.readNumber() == 0) {
						return R_OK;
					}
				} catch (RuntimeException e) {
				}
			}
			return R_ERROR;
		}
	}, new Command("I") {
		@Override
		int execute(Modem m, CommandLine cl, int fmt) throws IOException {
			try {
				if (fmt == F_EXEC) {
					switch (cl.readNumber()) {
					case 1:
					case 8:
						m.writeInformationResponse(REVISION);
						return R_OK;
					case 0:
						m.writeInformationResponse(MODEL);
						return R_OK;
					}
				}
			} catch (RuntimeException e) {
			}
			return R_ERROR;
		}
	}, new ExtendedNoParametersCommand("+GMI", MANUFACTURER), new ExtendedNoParametersCommand("+GMM", MODEL),
			new ExtendedNoParametersCommand("+GMR", REVISION),
			new ExtendedNoParametersCommand("+GCAP", "+GCAP: +FCLASS, +DS, +DR"), new Command("+FCLASS") {
				// Reports and accepts only class 0; any other set value or a bare form answers
				// ERROR.
				@Override
				int execute(Modem m, CommandLine cl, int fmt) throws IOException {
					switch (fmt) {
					case F_TEST:
						m.writeInformationResponse(command + " (0)");
						break;
					case F_READ:
						m.writeInformationResponse("0");
						break;
					case F_SET:
						try {
							if (cl.readNumber() != 0) {
								return R_ERROR;
							}
						} catch (RuntimeException e) {
							return R_ERROR;
						}
						break;
					case F_EXEC:
						return R_ERROR;
					}
					return R_OK;
				}
			}, new SParameterCommand("S3", cr), new SParameterCommand("S4", lf), new SParameterCommand("S5", backspace),
			new BasicParameterCommand("E", echo), new BasicParameterCommand("Q", quiet),
			new BasicParameterCommand("V", verbose), new BasicParameterCommand("X", progress),
			new BasicParameterCommand("&C", rlsd), new BasicParameterCommand("&D", dtr), new Command("D") {
				// The dial string is read up to the S3 byte and discarded. Any line containing
				// that byte yields CONNECT, which makes execute create a PPP session after
				// printing the result.
				@Override
				int execute(Modem m, CommandLine cl, int fmt) {
					if (fmt == F_EXEC) {
						try {
							if (cl.readDialString(Modem.this.cr.x) != null) {
								return R_CONNECT;
							}
						} catch (RuntimeException e) {
						}
					}
					return R_ERROR;
				}
			}, new Command("T") {
				// Accepted as a bare or "=?" form without any effect; other forms answer ERROR.
				@Override
				int execute(Modem m, CommandLine cl, int fmt) {
					return fmt == F_EXEC || fmt == F_TEST ? R_OK : R_ERROR;
				}
			}, new Command("P") {
				@Override
				int execute(Modem m, CommandLine cl, int fmt) {
					return fmt == F_EXEC || fmt == F_TEST ? R_OK : R_ERROR;
				}
			}, new Command("A") {
				// A bare command always answers NO CARRIER.
				@Override
				int execute(Modem m, CommandLine cl, int fmt) {
					switch (fmt) {
					case F_TEST:
						return R_OK;
					case F_EXEC:
						return R_NO_CARRIER;
					default:
						return R_ERROR;
					}
				}
			}, new Command("H") {
				@Override
				int execute(Modem m, CommandLine cl, int fmt) {
					// F_EXEC falls through to F_TEST, so hanging up also answers OK. Its optional
					// argument 0, as in "ATH0", is consumed with it.
					switch (fmt) {
					case F_EXEC:
						cl.match(IA5.DIGIT_0);
						if (m.ppp != null) {
							m.ppp.close();
							m.ppp = null;
						}
					case F_TEST:
						return R_OK;
					default:
						return R_ERROR;
					}
				}
			}, new Command("O") {
				// Every form answers ERROR.
				@Override
				int execute(Modem m, CommandLine cl, int fmt) {
					return R_ERROR;
				}
			}, new SParameterCommand("S0", autoanswer), new SParameterCommand("S6", s6), new SParameterCommand("S7", s7),
			new SParameterCommand("S8", s8), new SParameterCommand("S10", s10),
			new BasicParameterCommand("L", loudness), new BasicParameterCommand("M", speaker), new Command("+DS") {
				@Override
				int execute(Modem m, CommandLine cl, int fmt) {
					return m.readNumbers(cl, fmt);
				}
			}, new Command("+DR") {
				@Override
				int execute(Modem m, CommandLine cl, int fmt) {
					return m.readNumbers(cl, fmt);
				}
			}, new Command("+CGDCONT") {
				// Only context 1 of type "IP" exists, and "=?" and "?" describe it; a set such as
				// +CGDCONT=1,"IP","web" stores web as apn. Omitted fields read as null or 0. A
				// missing type, any other cid or type, an address other than "PPP", or nonzero
				// compression answers ERROR and keeps the old apn.
				@Override
				int execute(Modem m, CommandLine cl, final int fmt) throws IOException {
					switch (fmt) {
					case F_TEST:
						m.writeInformationResponse(command + ": (1),(\"IP\"),,,(0),(0),");
						return R_OK;
					case F_READ:
						m.writeInformationResponse(command + ": 1,\"IP\",\"" + m.apn + "\",\"\",0,0,");
						return R_OK;
					case F_SET:
						try {
							int cid = cl.readNumber();
							String pdptype = cl.match(IA5.COMMA) ? cl.readString() : null;
							String apn = cl.match(IA5.COMMA) ? cl.readString() : null;
							String pdpaddr = cl.match(IA5.COMMA) ? cl.readString() : null;
							int datacomp = cl.match(IA5.COMMA) ? cl.readNumber() : 0;
							int headercomp = cl.match(IA5.COMMA) ? cl.readNumber() : 0;
							if (cid != 1 || pdptype == null || !pdptype.equals("IP")
									|| pdpaddr != null && !pdpaddr.equals("PPP") || datacomp != 0 || headercomp != 0) {
								break;
							}
							if (apn != null) {
								m.apn = apn;
							}
							return R_OK;
						} catch (RuntimeException e) {
						}
					}
					return R_ERROR;
				}
			}};

	/**
	 * addr and netmask are only handed to each new PPP session; is is read by run, and os is
	 * shared with that session under olock.
	 */
	Modem(int addr, int netmask, InputStream is, OutputStream os) {
		this.addr = addr;
		this.netmask = netmask;
		this.is = is;
		this.os = os;
	}

	void close() {
		if (ppp != null) {
			ppp.close();
			ppp = null;
		}
	}

	@Override
	public void run() {
		byte[] buf = new byte[4096];
		try {
			for (;;) {
				int off = 0;
				int len = is.read(buf);
				if (len < 0) {
					break;
				}
				while (off < len) {
					off = input(buf, off, len);
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Returns only when off reaches end. ppp is checked on every pass, so once a CONNECT line
	 * creates the session, the bytes after that line in the same chunk are offered to it rather
	 * than to the parser.
	 */
	private int input(byte[] buf, int off, int end) throws IOException {
		for (;;) {
			if (ppp != null) {
				off = ppp.input(buf, off, end);
			}
			if (off == end) {
				return off;
			}
			// Bytes are masked to 7 bits and echoed, the terminator included, before being
			// interpreted. The terminator test comes first, so if S3 and S5 hold the same byte it
			// ends the line.
			int c = buf[off++] & 0x7f;
			if (echo.x != 0) {
				synchronized (olock) {
					os.write(c);
				}
			}
			if (c == cr.x) {
				cl.add(c);
				execute();
			} else if (c == backspace.x) {
				cl.delete();
			} else if (c != IA5.REVERSE_SOLIDUS) {
				cl.add(c);
			} else {
				// ignore
			}
		}
	}

	/**
	 * Runs when the terminator arrives. Without "AT" the line is left in place and nothing is
	 * written; those bytes are skipped by the next successful matchAT. Otherwise commands run left
	 * to right: "ATE0V1" plus the terminator sets E and V, finds no further name, matches the
	 * terminator and answers OK.
	 */
	private void execute() throws IOException {
		int rc;

		if (cl.matchAT()) {
			rc = R_OK;
			do {
				if (cl.match(IA5.SEMICOLON)) {
					continue;
				}
				Command command = null;
				for (int i = commands.length; --i >= 0;) {
					if (cl.match(commands[i].command)) {
						command = commands[i];
						break;
					}
				}
				// No name matched: reaching the terminator means the line ended normally, while
				// anything else is unknown and answers ERROR.
				if (command == null) {
					if (cl.match(cr.x)) {
						rc = R_OK;
					} else {
						rc = R_ERROR;
					}
					break;
				}
				int fmt;
				if (cl.match(IA5.QUESTION)) {
					fmt = F_READ;
				} else if (cl.match(IA5.EQUALS)) {
					if (cl.match(IA5.QUESTION)) {
						fmt = F_TEST;
					} else {
						fmt = F_SET;
					}
				} else {
					fmt = F_EXEC;
				}
				// Only OK goes on to the next command; any other result, CONNECT included, stops
				// the line.
				if ((rc = command.execute(this, cl, fmt)) == R_OK) {
					continue;
				}
				break;
			} while (true);
		} else {
			return;
		}

		// The result is written before the line is cleared and before the session is created, so
		// CONNECT goes out first.
		writeResultCode(rc);
		cl.reset();

		if (rc == R_CONNECT) {
			ppp = new PPP(addr, netmask, os, olock);
		}
	}

	/**
	 * Compression is never used, so a set command's numeric parameters, as in "+DS=3,0,2048,32",
	 * are read and dropped; a malformed list answers ERROR.
	 */
	private int readNumbers(CommandLine cl, int fmt) {
		if (fmt == F_SET) {
			try {
				do {
					cl.readNumber();
				} while (cl.match(IA5.COMMA));
			} catch (RuntimeException e) {
				return R_ERROR;
			}
		}
		return R_OK;
	}

	/**
	 * Q1 suppresses results. Verbose mode frames the text with the S3 and S4 bytes, as in S3 S4
	 * "ERROR" S3 S4; numeric mode writes the index followed by S3 alone, as "4" then S3.
	 */
	private void writeResultCode(int rc) throws IOException {
		if (quiet.x == 0) {
			synchronized (olock) {
				if (verbose.x != 0) {
					os.write(cr.x);
					os.write(lf.x);
					IA5.write(os, RESULTS[rc]);
					os.write(cr.x);
					os.write(lf.x);
				} else {
					IA5.write(os, Integer.toString(rc));
					os.write(cr.x);
				}
				os.flush();
			}
		}
	}

	/**
	 * Unlike result codes this ignores Q; verbose mode adds a leading S3 S4 pair, and both modes
	 * end with S3 S4.
	 */
	private void writeInformationResponse(String text) throws IOException {
		synchronized (olock) {
			if (verbose.x != 0) {
				os.write(cr.x);
				os.write(lf.x);
			}
			IA5.write(os, text);
			os.write(cr.x);
			os.write(lf.x);
			os.flush();
		}
	}

	/**
	 * Restores every setting and apn to its default and ends any PPP session; the command line
	 * itself is cleared by execute after the result is written.
	 */
	private void reset() {
		apn = "internet";
		rlsd.reset();
		dtr.reset();
		echo.reset();
		loudness.reset();
		speaker.reset();
		quiet.reset();
		verbose.reset();
		progress.reset();
		autoanswer.reset();
		cr.reset();
		lf.reset();
		backspace.reset();
		s6.reset();
		s7.reset();
		s8.reset();
		s10.reset();
		if (ppp != null) {
			ppp.close();
			ppp = null;
		}
	}
}
