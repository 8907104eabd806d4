package com.cynevio.terminal;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the handheld terminal that the SDK drives over a pair of streams: a device, not
 * rebuilt here. Used by the tests and the example only, never by the library. A driver is built
 * on {@link #input} and {@link #output}; each command it writes is answered at once with the
 * reply that driver reads, carrying the data that the caller loaded here.
 */
public class Terminal {

	/** Mode bytes of the five-byte mode command 8A C9 mode 04 check. */
	public static final int PRINTER_MAG = 0x92, FPS = 0x91, PRIMARY_SC = 0x93, SECONDARY_SC = 0x94,
			SERIAL_PORT = 0x90;

	private static final byte SUCCESS = (byte) 0x80;

	/** The fingerprint scanner, answering in FPS mode. */
	public final Scanner scanner = new Scanner(this);
	/** The two smart-card readers, answering in their modes. */
	public final CardReader cardReader = new CardReader();
	/** The magnetic-stripe reader, sending swipes in printer mode. */
	public final MagStripe magStripe = new MagStripe();

	/** The bytes waiting for the driver, under a lock of their own (not the stream's monitor). */
	private final ArrayDeque<Byte> replies = new ArrayDeque<>();
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private volatile boolean silent;
	private volatile int mode = PRINTER_MAG;
	private volatile int writes;
	private final Timer swipeTimer = new Timer(true);

	/**
	 * What the driver reads. A read waits for a byte; on a silent terminal, whose link is down, it
	 * gives nothing (the stream's end) after half a second.
	 */
	public final InputStream input = new InputStream() {
		@Override
		public int available() {
			synchronized (replies) {
				return replies.size();
			}
		}

		@Override
		public int read() {
			byte[] one = new byte[1];
			return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
		}

		// On a silent terminal this returns 0 after half a second, and also returns 0 when
		// interrupted, whereas java.io.InputStream signals its end with -1; read() above turns
		// that 0 into -1.
		@Override
		public int read(byte[] buffer, int offset, int length) {
			synchronized (replies) {
				long end = System.currentTimeMillis() + 500;
				while (replies.isEmpty() && (!silent || System.currentTimeMillis() < end)) {
					try {
						replies.wait(50);
					} catch (InterruptedException e) {
						return 0;
					}
				}
				int count = 0;
				while (count < length && !replies.isEmpty()) {
					buffer[offset + count++] = replies.poll();
				}
				return count;
			}
		}
	};

	/** What the driver writes: each write is one command. */
	public final OutputStream output = new OutputStream() {
		@Override
		public void flush() {
			flushed();
		}

		@Override
		public void write(int b) {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] buffer, int offset, int length) {
			byte[] command = new byte[length];
			System.arraycopy(buffer, offset, command, 0, length);
			synchronized (received) {
				received.write(command, 0, length);
			}
			writes++;
			if (!silent) {
				answer(command);
			}
		}
	};

	/**
	 * A flush that no command follows within 300 ms, in printer mode, is a driver waiting for a
	 * swipe: the swipe waiting on the stripe is sent then.
	 */
	private void flushed() {
		final int before = writes;
		if (mode != PRINTER_MAG) {
			return;
		}
		swipeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				byte[] swipe;
				if (writes == before && mode == PRINTER_MAG && !silent && (swipe = magStripe.take()) != null) {
					reply(swipe);
					silent = magStripe.dropsLink();
				}
			}
		}, 300);
	}

	/** A silent terminal takes every command and answers none; its input ends. */
	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	/** Every byte the drivers have written so far. */
	public byte[] received() {
		synchronized (received) {
			return received.toByteArray();
		}
	}

	/** The mode byte the terminal is in. */
	public int mode() {
		return mode;
	}

	void reply(byte... bytes) {
		synchronized (replies) {
			for (byte b : bytes) {
				replies.add(b);
			}
			replies.notifyAll();
		}
	}

	private void answer(byte[] command) {
		int first = command[0] & 0xFF;
		if (first == 0x8A && command.length == 5 && (command[1] & 0xFF) == 0xC9
				&& command[4] == (byte) (command[1] ^ command[2] ^ command[3])) {
			mode = command[2] & 0xFF;
			reply(SUCCESS);
		} else if (first == 0x8A && command.length == 3 && (command[1] & 0xFF) == 0xC8) {
			mode = PRINTER_MAG;
			cardReader.reset();
			reply(SUCCESS);
		} else if (mode == FPS) {
			scanner.answer(command);
		} else if (mode == PRIMARY_SC || mode == SECONDARY_SC) {
			reply(cardReader.answer(mode == PRIMARY_SC ? CardReader.PRIMARY : CardReader.SECONDARY, command));
		}
	}
}
