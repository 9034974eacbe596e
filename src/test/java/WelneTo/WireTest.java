package WelneTo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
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
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
		sshd.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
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
		try (SshSession session = new SshSession("127.0.0.1", sshd.getPort(), "ann", "secret", 65536)) {
			SshChannel channel = session.exec("cat");
			channel.setDelimiter("\n");
			channel.write("a\nbc\n".getBytes());
			channel.write("d".getBytes());
			channel.sendEofSignal();
			assertEquals("a", text(session.read(channel)));
			assertEquals("bc", text(session.read(channel)));
			assertTrue(channel.isDelimiterMatched());
			assertEquals("d", text(session.read(channel)));
			assertNull(session.read(channel));
			assertTrue(channel.isClosed());
		}
	}

	@Test
	void smallWindowIsGrantedAgainSoLongOutputArrivesAndOwnCloseEndsTheChannel() throws Exception {
		try (SshSession session = new SshSession("127.0.0.1", sshd.getPort(), "ann", "secret", 256)) {
			SshChannel channel = session.exec("seq 1 3000");
			channel.setDelimiter("\n");
			for (int i = 1; i <= 3000; i++)
				assertEquals(String.valueOf(i), text(session.read(channel)));
			assertNull(session.read(channel));
			SshChannel cat = session.exec("cat");
			cat.closeChannel();
			assertNull(session.read(cat));
		}
	}
}
