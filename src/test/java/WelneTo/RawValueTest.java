package WelneTo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.BusinessCentralService;

/** EXEC RequestRawValue through the shell against the stand-in: an item's pictureContent (a stream) and a $value. */
class RawValueTest {
	static BusinessCentralService service;
	static String root;
	/**
	 * The item key lacks its last digit and closing parenthesis. Tests append "1)", "2)" or "9)"
	 * to pick an item.
	 */
	static final String ITEM = "companies(6d1b4c1e-3f2a-4b8e-9c71-2a5e0f4d8b10)/items(b7e2d3f5-2222-4a6b-9c8d-00000000000";
	/**
	 * The Base64 text expected for item 1's pictureContent.
	 */
	static final String PICTURE = "iVBORw0KGgoAAAANSUhEUg==";

	@BeforeAll
	static void start() throws Exception {
		service = BusinessCentralService.start(0, "admin", "secret");
		root = "http://localhost:" + service.port() + "/v2.0/production/api/v2.0/";
	}

	@AfterAll
	static void stop() {
		service.stop();
	}

	static String exec(String params) {
		return String.join("|", ShellTest.shell("OrganizationUrl=" + root + ";AuthScheme=AccessKey;User=admin;AccessKey=secret",
				"EXEC RequestRawValue " + params));
	}

	@Test
	void givesTheContentAsBase64() {
		// Without FileName, the bytes come back Base64-encoded in FileData next to Success.
		assertEquals("0|FileData\tSuccess\n" + PICTURE + "\ttrue\n", exec("MediaReadLink = '" + root + ITEM + "1)/pictureContent'"));
		// a link relative to the connection's url, to a primitive property's $value
		String name = Base64.getEncoder().encodeToString("PARIS Guest Chair, black".getBytes(StandardCharsets.UTF_8));
		// The $value of a text property is returned as the Base64 of its UTF-8 bytes.
		assertEquals("0|FileData\tSuccess\n" + name + "\ttrue\n", exec("MediaReadLink = '" + ITEM + "2)/displayName/$value'"));
	}

	@Test
	void writesTheFileName() throws Exception {
		Path file = Files.createTempFile("picture", ".png");
		// With FileName, the FileData column is left out and the raw bytes go to the file. They
		// are re-encoded below to compare with PICTURE.
		assertEquals("0|Success\ntrue\n", exec("MediaReadLink = '" + ITEM + "1)/pictureContent', FileName = '" + file + "'"));
		assertEquals(PICTURE, Base64.getEncoder().encodeToString(Files.readAllBytes(file)));
		Files.delete(file);
	}

	@Test
	void aLinkNotFoundGivesTheServiceMessage() {
		// Item 9 does not exist, and the service's 404 message is passed through with exit code 1.
		assertEquals("1|The remote server returned an error: (404) Resource not found for the segment 'items'.\n",
				exec("MediaReadLink = '" + ITEM + "9)/pictureContent'"));
	}
}
