package WelneTo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import stubs.RendererStateMachine;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SSH channels over a real SSH server on 127.0.0.1, MySQL command packets as MariaDB reads them, HTTP/3 CANCEL_PUSH, PendingCall. */
class WireTest {
	static SshServer sshd;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, which each test reads back through getPort; any
		// user name with the password secret is accepted.
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
		sshd.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
		CoreModuleProperties.WINDOW_SIZE.set(sshd, 4096L); // the window the server grants each channel
		CoreModuleProperties.WAIT_FOR_SPACE_TIMEOUT.set(sshd, Duration.ofMinutes(1)); // past read's 30 seconds: a window not granted again stalls
		sshd.start();
	}

	@AfterAll
	static void stop() throws Exception {
		sshd.stop();
	}

	static String text(byte[] data) {
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	@Test
	void echoChannelSplitsTheAnswerOnItsDelimiterAndClosesAfterEof() throws Exception {
		// The last argument of the session is 65536 here, against 256 and 1024 in the window tests
		// below.
		try (SshSession session = new SshSession("127.0.0.1", sshd.getPort(), "ann", "secret", 65536)) {
			SshChannel channel = session.exec("cat");
			channel.setDelimiter("\n");
			channel.write("a\nbc\n".getBytes());
			channel.write("d".getBytes());
			// EOF goes out after the data, so cat prints everything and then exits.
			channel.sendEofSignal();
			assertEquals("a", text(session.read(channel)));
			assertEquals("bc", text(session.read(channel)));
			// bc ended on the delimiter; the d that follows comes without one, once EOF arrives.
			assertTrue(channel.isDelimiterMatched());
			assertEquals("d", text(session.read(channel)));
			// After the last data, read returns null and the channel is closed.
			assertNull(session.read(channel));
			assertTrue(channel.isClosed());
			channel.appendPending("0123456789".getBytes(), 0, 10); // the queue of what waits for the server's window
			// Dropping 4 bytes from the front of the queue leaves 456789.
			channel.discardPending(4);
			assertEquals("456789", text(channel.takePending()));
		}
	}

	@Test
	void multiByteDelimiterIsRemovedWholeAndADisabledBufferDropsSingleBytes() throws Exception {
		try (SshSession session = new SshSession("127.0.0.1", sshd.getPort(), "ann", "secret", 65536)) {
			SshChannel channel = session.exec("cat");
			channel.setDelimiter("\u00a7");
			channel.write("a\u00a7b\u00a7".getBytes(StandardCharsets.UTF_8));
			assertEquals("a", text(session.read(channel)));
			assertEquals("b", text(session.read(channel)));
		}
		ArrayUtil buffer = new ArrayUtil();
		// With the buffer disabled, append ignores the byte and the length stays 0.
		buffer.setEnabled(false);
		buffer.append((byte) 'x');
		assertEquals(0, buffer.length());
	}

	@Test
	void smallWindowIsGrantedAgainSoLongOutputArrivesAndOwnCloseEndsTheChannel() throws Exception {
		// seq 1 3000 prints 13,893 bytes (9 lines of 2 bytes, 90 of 3, 900 of 4 and 2001 of 5),
		// far more than 256, so every line arrives only if the small window is granted again while
		// reading.
		try (SshSession session = new SshSession("127.0.0.1", sshd.getPort(), "ann", "secret", 256)) {
			SshChannel channel = session.exec("seq 1 3000");
			channel.setDelimiter("\n");
			for (int i = 1; i <= 3000; i++)
				assertEquals(String.valueOf(i), text(session.read(channel)));
			assertNull(session.read(channel));
			SshChannel cat = session.exec("cat");
			// Closing our own side ends the channel, so read returns null without any EOF from
			// cat.
			cat.closeChannel();
			assertNull(session.read(cat));
		}
	}

	@Test
	void eofFollowsTheDataThatWaitsForTheServersWindow() throws Exception {
		try (SshSession session = new SshSession("127.0.0.1", sshd.getPort(), "ann", "secret", 65536)) {
			SshChannel cat = session.exec("cat");
			cat.setDelimiter("\n");
			StringBuilder lines = new StringBuilder();
			for (int i = 0; i < 10000; i++)
				lines.append("line #").append(i).append('\n');
			cat.write(lines.toString().getBytes()); // 108,890 bytes, 4 KiB at a time
			// EOF is sent while much of the data still waits for the server's window; every line
			// must come back before null, so the EOF may go out only after that queue drains.
			cat.sendEofSignal();
			for (int i = 0; i < 10000; i++)
				assertEquals("line #" + i, text(session.read(cat)));
			assertNull(session.read(cat));
		}
	}

	@Test
	void stderrUsesTheWindowAndIsGrantedAgain() throws Exception {
		try (SshSession session = new SshSession("127.0.0.1", sshd.getPort(), "ann", "secret", 1024)) {
			// Without a delimiter, read returns stdout as it comes; the 13,893 bytes on stderr are
			// never returned but still use the 1024-byte window, so done arrives only if that
			// window is granted again.
			SshChannel channel = session.exec("sh -c 'seq 1 3000 >&2; echo done'");
			assertEquals("done\n", text(session.read(channel)));
			assertNull(session.read(channel));
		}
	}

	/** A MariaDB server of the test's own, a MySQL client (MariaDB's JDBC driver) and between them a relay that parses each command the server reads. */
	@Test
	void commandPacketsReadAsMariaDbReadsThem() throws Exception {
		Path dir = Files.createTempDirectory("mariadb");
		int port;
		// Opening and closing a server socket on port 0 picks a free port for the database.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Creates the system tables in the temporary directory and waits until that finishes; its
		// output is discarded.
		new ProcessBuilder("mariadb-install-db", "--no-defaults", "--datadir=" + dir, "--user=root").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
		// --skip-grant-tables lets root connect without a password, and the socket file stays
		// inside the temporary directory so the cleanup removes it.
		Process db = new ProcessBuilder("mariadbd", "--no-defaults", "--datadir=" + dir, "--user=root", "--skip-grant-tables", "--bind-address=127.0.0.1", "--port=" + port, "--socket=" + dir.resolve("s")).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// The relay thread adds to the list while the test thread reads it at the end, so the list
		// must be safe for both threads.
		List<String> seen = new CopyOnWriteArrayList<>();
		try (ServerSocket relay = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Waits up to 100 × 100 ms, about 10 seconds, for the server to accept; if it never
			// does, the loop just ends and the connection below fails.
			for (int i = 0; i < 100; i++) {
				try (Socket probe = new Socket("127.0.0.1", port)) {
					break;
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
			// port is assigned inside the try, so the lambda needs this final copy.
			final int dbPort = port;
			new Thread(() -> {
				// The relay serves a single client: it accepts once and opens one connection to
				// the database.
				try (Socket client = relay.accept(); Socket server = new Socket("127.0.0.1", dbPort)) {
					// Bytes from server to client are copied unchanged on a second thread; only
					// packets from client to server are parsed.
					new Thread(() -> {
						try {
							server.getInputStream().transferTo(client.getOutputStream());
						} catch (Exception e) {
						}
					}).start();
					InputStream in = client.getInputStream();
					byte[] head;
					// Each packet starts with a 4-byte header, a 3-byte little-endian payload
					// length and a sequence byte; the header 03 00 00 00 gives a 7-byte packet
					// with sequence 0.
					while ((head = in.readNBytes(4)).length == 4) {
						byte[] packet = Arrays.copyOf(head, 4 + (head[0] & 255 | (head[1] & 255) << 8 | (head[2] & 255) << 16));
						in.readNBytes(packet, 4, packet.length - 4);
						if (head[3] == 0) // a command starts the sequence anew
							seen.add(CommandPacket.parse(packet, StandardCharsets.UTF_8).toString());
						// Every packet is forwarded whole after parsing, so client and server
						// carry on their normal exchange.
						server.getOutputStream().write(packet);
					}
				} catch (Exception e) {
				}
			}).start();
			try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + relay.getLocalPort() + "/?user=root")) {
				connection.createStatement().execute("CREATE DATABASE wire");
				// setCatalog makes the driver send a change-database command, which the relay
				// records as Database: wire.
				connection.setCatalog("wire");
				ResultSet rows = connection.createStatement().executeQuery("SELECT DATABASE(), 1 + 1");
				rows.next();
				assertEquals("wire 2", rows.getString(1) + " " + rows.getInt(2));
			}
		} finally {
			db.destroy();
			db.waitFor();
			// Reverse path order deletes files before the directories that hold them.
			try (var files = Files.walk(dir)) {
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
		// The driver may send other commands too, so only containment is asserted.
		assertTrue(seen.containsAll(List.of("SQL: CREATE DATABASE wire", "Database: wire", "SQL: SELECT DATABASE(), 1 + 1")), seen::toString);
		// The header claims 3 payload bytes and the packet holds them, yet parse rejects this
		// command with code 1.
		PacketException cut = assertThrows(PacketException.class, () -> CommandPacket.parse(new byte[] { 3, 0, 0, 0, 0x19, 1, 0 }, StandardCharsets.UTF_8));
		assertEquals(1, cut.getCode());
	}

	@Test
	void cancelPushCarriesPushIdsOfEachVarintLength() {
		long[] ids = { 37, 15293, 494878333, 151288809941952652L };
		String[] frames = { "030125", "03027bbd", "03049d7f3e7d", "0308c2197c5eff14e88c" };
		// Each id needs a different QUIC varint size: 1, 2, 4 and 8 bytes. In 03027bbd, 03 is the
		// frame type, 02 the payload length and 7bbd the varint, whose top bits 01 mean two bytes,
		// leaving 0x3bbd = 15293.
		for (int i = 0; i < ids.length; i++) {
			CancelPushFrame frame = new CancelPushFrame();
			frame.setPushId(ids[i]);
			assertEquals(frames[i], HexFormat.of().formatHex(frame.encode()));
			frame = new CancelPushFrame();
			frame.decode(HexFormat.of().parseHex(frames[i]));
			// The length shown is the payload size, that is, the hex digits halved less the type
			// and length bytes: 20 / 2 - 2 = 8 for the last frame.
			assertEquals("[Http3.CancelPush] Length(" + (frames[i].length() / 2 - 2) + "), PushId(" + ids[i] + ")", frame.toString());
		}
		assertThrows(IllegalArgumentException.class, new CancelPushFrame()::encode); // no push id set: -1 is no varint
	}

	@Test
	void pendingCallRunsOnceOnTheOwnerThreadAndWakesTheWaiter() throws Exception {
		RendererStateMachine machine = new RendererStateMachine();
		PendingCall call = new PendingCall(machine);
		// The lock is held while the call is set and the owner thread is started; wait releases
		// the lock, so the owner can flush and wake this thread once the call is idle.
		synchronized (machine.lockObject) {
			call.setRect(1, 2, 3, 4);
			new Thread(call::flush, "owner").start();
			while (!call.isIdle())
				machine.lockObject.wait();
		}
		// A second flush, from the test thread, finds nothing pending, so the list holds only the
		// owner's one entry.
		call.flush();
		assertEquals(List.of("owner [rect, 1, 2, 3, 4]"), machine.applied);
	}
}
