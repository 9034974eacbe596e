/*
 * Exercises the EDI writer in EDIFACT, X12, HL7 and XML, reading its output back with StAEDI, HAPI
 * and a DOM parser. It also covers bzip2 extraction by Bzip2ArchiveTask and BZip2InputStream,
 * TempStreamBuffer, file entries and folders, and PatternSpec parsing. The instance fields collect
 * what the listeners receive: errors and emitted from the writer, events and data from the archive
 * sink. skip and onData let a test steer the sink from outside. JUnit makes a new instance for
 * each test, so these start empty every time.
 */
package WelneTo;

import static org.junit.jupiter.api.Assertions.*;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.parser.GenericModelClassFactory;
import ca.uhn.hl7v2.util.Hl7InputStreamMessageIterator;
import ca.uhn.hl7v2.util.Terser;
import io.xlate.edi.stream.EDIInputFactory;
import io.xlate.edi.stream.EDIStreamEvent;
import io.xlate.edi.stream.EDIStreamReader;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.CRC32;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.io.output.CloseShieldOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.NodeList;

/** The EDI writer, bzip2 extraction, buffers, file entries and patterns. */
class EdiArchiveTest {
	@TempDir
	Path dir;
	final List<String> errors = new ArrayList<>();
	final StringBuilder emitted = new StringBuilder();

	/**
	 * reportError is recorded as "code message" and notifyError as "code segment element
	 * position". Emitted bytes are appended as text, and the standard is chosen through config.
	 */
	EdiWriter writer(String standard) {
		EdiWriter w = new EdiWriter(new EdiEventListener() {
			public void reportError(int code, String m) {
				errors.add(code + " " + m);
			}

			public void notifyError(int code, String m, int n, String segment, String element, String v, int pos) {
				errors.add(code + " " + segment + " " + element + " " + pos);
			}

			public void emitBytes(byte[] data) {
				emitted.append(new String(data));
			}
		}, null);
		w.config("Standard=" + standard);
		return w;
	}

	/**
	 * Writes one composite element: each string becomes one component between startElement and
	 * endElement.
	 */
	static void element(EdiWriter w, String... components) {
		w.startElement();
		for (String c : components)
			w.writeComponentString(c);
		w.endElement();
	}

	/**
	 * A null tag writes only elements, which fill the header segment that the preceding
	 * startInterchange, startGroup or startTransaction call opened.
	 */
	static void segment(EdiWriter w, String tag, String... values) {
		if (tag != null)
			w.writeSegment(tag, "", "", false);
		for (String v : values)
			w.writeElement(v);
	}

	/**
	 * "PO?1+" holds the EDIFACT release character and the element separator, so the escaping can
	 * be checked.
	 */
	static void edifact(EdiWriter w) {
		w.startInterchange("UNOA");
		element(w, "UNOA", "3");
		segment(w, null, "SENDER", "RECEIVER");
		element(w, "200101", "1000");
		w.startTransaction("ORDERS:D:96A");
		segment(w, "BGM", "220", "PO?1+");
		w.endInterchange();
	}

	/** Read back by StAEDI, which checks the counts and control numbers. */
	static List<String> readBack(byte[] data) throws Exception {
		// Builds one line per segment: its tag, then "|" and each element's data. substring(1)
		// drops the leading newline.
		StringBuilder out = new StringBuilder();
		EDIStreamReader r = EDIInputFactory.newFactory().createEDIStreamReader(new ByteArrayInputStream(data));
		while (r.hasNext()) {
			EDIStreamEvent e = r.next();
			// Any error event fails the read, so the counts and control numbers in the trailers
			// must agree.
			assertFalse(e.isError(), () -> e + " " + r.getErrorType());
			if (e == EDIStreamEvent.START_SEGMENT || e == EDIStreamEvent.ELEMENT_DATA)
				out.append(e == EDIStreamEvent.START_SEGMENT ? "\n" : "|").append(r.getText());
		}
		return Arrays.asList(out.substring(1).split("\n"));
	}

	static String x12(EdiWriter w) {
		w.startInterchange("00401");
		segment(w, null, "00", "", "00", "", "ZZ", "SENDER", "ZZ", "RECEIVER", "200101", "1253", "", "00401", "", "0", "P");
		w.startGroup();
		segment(w, null, "PO", "SENDER", "RECEIVER", "20200101", "1253", "", "X", "004010");
		w.startTransaction("850");
		segment(w, "BEG", "00", "SA", "PO1", "", "20200101");
		w.endInterchange();
		// Writing to a file leaves getOutputData empty, which fileWriteModes relies on.
		return new String(w.getOutputData());
	}

	@Test
	void edifactAndItsXmlFormToMemoryReadBack() throws Exception {
		EdiWriter w = writer("EDIFACT");
		edifact(w);
		// A UNA string is added, ? and + are escaped with ?, and the trailers are added: UNT
		// counts 3 segments (UNH, BGM, UNT) and UNZ counts 1 message.
		assertEquals("UNA:+.? 'UNB+UNOA:3+SENDER+RECEIVER+200101:1000+1'UNH+1+ORDERS:D:96A:UN'BGM+220+PO??1?+'UNT+3+1'UNZ+1+1'",
				new String(w.getOutputData()));
		assertEquals("[BGM|220|PO?1+, UNT|3|1, UNZ|1|1]", readBack(w.getOutputData()).subList(3, 6).toString());
		// The listener's emitBytes receives exactly the bytes kept in memory.
		assertEquals(new String(w.getOutputData()), emitted.toString());
		// No schema was added, so the only error is the missing schema for the transaction.
		assertEquals(List.of("1005 Could not find schema for transaction set ORDERS:D:96A"), errors);
		w.config("Standard=XML");
		// After switching to XML and resetting, the same calls give a document whose root has five
		// children. The BGM value appears unescaped, and the count 3 appears as text.
		w.resetWriter();
		edifact(w);
		NodeList n = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(w.getOutputData()))
				.getDocumentElement().getChildNodes();
		assertEquals("5 PO?1+ 3", n.getLength() + " " + n.item(2).getLastChild().getTextContent() + " " + n.item(3).getFirstChild().getTextContent());
	}

	@Test
	void hl7BatchReadsBackWithHapi() throws Exception {
		EdiWriter w = writer("HL7");
		w.startInterchange("");
		w.startGroup();
		w.startTransaction("ADT^A01");
		segment(w, null, "SENDAPP", "FAC", "RECAPP", "RECFAC", "20200101120000", "", "", "", "P", "2.5");
		segment(w, "PID", "1", "");
		element(w, "12345", "", "", "HOSP");
		w.writeElement("Doe|John");
		w.endTransaction();
		w.writeSegment("BTS", "", "", true);
		w.writeElement("1");
		w.endInterchange();
		// BHS has nine empty fields and then 1, every segment ends in a carriage return, and BTS
		// carries the count 1.
		assertTrue(new String(w.getOutputData()).matches("(?s)BHS\\|\\^~\\\\&\\|{9}1\rMSH.*\rBTS\\|1\r"));
		DefaultHapiContext hapi = new DefaultHapiContext(new GenericModelClassFactory());
		Terser t = new Terser(new Hl7InputStreamMessageIterator(new ByteArrayInputStream(w.getOutputData()), hapi).next());
		// PID-4 reads back as one value that contains the field separator, so the writer escaped
		// it.
		assertEquals("ADT A01 1 2.5 HOSP Doe|John", String.join(" ", t.get("/MSH-9-1"), t.get("/MSH-9-2"), t.get("/MSH-10"),
				t.get("/MSH-12"), t.get("/PID-3-4"), t.get("/PID-4")));
	}

	@Test
	void fileWriteModes() throws Exception {
		Path path = dir.resolve("out.edi");
		String p = path.toString();
		EdiWriter w = writer("X12");
		w.config("SegmentSuffix=3");
		w.setFilePath(p);
		// With SegmentSuffix=3, the file holds one segment per CRLF-terminated line, seven in all.
		// The ISA line is 106 characters.
		assertEquals("", x12(w));
		String[] lines = Files.readString(path).split("\r\n");
		assertEquals("106 7 SE*3*0001~ IEA*1*000000001~", lines[0].length() + " " + lines.length + " " + lines[4] + " " + lines[6]);
		assertEquals("BEG|00|SA|PO1||20200101", readBack(Files.readAllBytes(path)).get(3));
		long size = Files.size(path);
		w.setFilePath(p);
		// Writing again to the existing file in the default mode fails with 306.
		assertEquals(306, assertThrows(EncryptionException.class, () -> x12(w)).getErrorCode());
		w.setFileWriteMode(1);
		w.setFilePath(p);
		x12(w);
		// Mode 1 overwrites the file: the size is unchanged, but the interchange control number
		// has moved to 2.
		assertTrue(Files.size(path) == size && Files.readString(path).contains("*000000002*"));
		w.setFileWriteMode(2);
		w.setFilePath(p);
		x12(w);
		// Mode 2 appends, so the file ends up with two interchanges.
		assertEquals(2, readBack(Files.readAllBytes(path)).stream().filter(s -> s.startsWith("IEA")).count());
	}

	@Test
	void stateErrorsAndSchemaChecks() {
		EdiWriter w = writer("X12");
		w.setFieldDatatypeValidationEnabled(true);
		w.setCrossFieldValidationEnabled(true);
		// BEG "000" is longer than 2 characters, the second required element is empty, and
		// "2020-1-1" breaks the element whose last flag is true. Four notifyError calls result.
		w.addSchema(new TransactionSchema("850", new SegmentSchema("BEG", new ElementSchema("353", true, 2, false),
				new ElementSchema("92", true, 2, false), new ElementSchema("324", false, 22, false), new ElementSchema("328", false, 30, false),
				new ElementSchema("373", true, 8, true)).addPair(2, 3)));
		w.startInterchange("00401");
		// Writing BEG before any transaction fails with 1011, and an unknown config name fails
		// with 101.
		assertEquals(1011, assertThrows(EncryptionException.class, () -> segment(w, "BEG")).getErrorCode());
		assertEquals(101, assertThrows(EncryptionException.class, () -> w.config("Nope=1")).getErrorCode());
		w.startTransaction("850");
		segment(w, "BEG", "000", "", "PO1", "", "2020-1-1");
		// A component outside an open element fails with 1010, and so does starting a repeat
		// element at that point.
		assertEquals(1010, assertThrows(EncryptionException.class, () -> w.writeComponentString("x")).getErrorCode());
		assertThrows(EncryptionException.class, w::startRepeatElement);
		w.endSegment();
		assertEquals("[41 BEG 5 1, 40 BEG 1 2, 42 BEG 6 5, 43 BEG 2 4]", errors.toString());
		// The 850 schema defines only BEG, so writing PO1 fails with 1006.
		assertEquals(1006, assertThrows(EncryptionException.class, () -> segment(w, "PO1")).getErrorCode());
	}

	@Test
	void segmentNodeReportsX12Codes() {
		EdiWriter w = writer("X12");
		LoopNode loop = new LoopNode("Name", 1, 2);
		RecordNode n1 = new RecordNode("N1", "Party", 2, 3);
		loop.addChild(n1);
		assertTrue(loop.isSegmentChild(0) && !loop.isLoopChild(0));
		loop.reportMissing(w, 5, "N1", 0, 10);
		n1.reportMissing(w, 6, "", 0, 10);
		loop.reportOccurrenceError(w, 3, 7, "N1", 0, 10);
		n1.reportOccurrenceError(w, 4, 8, "N1", 0, 10);
		n1.reportOccurrenceError(w, 1, 9, "N1", 0, 10);
		// The expected list fixes the code, segment, element and position that each report call
		// passes to notifyError.
		assertEquals("[31 N1 I7 0, 30  3 0, 32 N1 4 0, 32 N1 5 0, 33 N1 I8 0]", errors.toString());
	}

	static byte[] bz2(String... texts) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (String text : texts)
			try (BZip2CompressorOutputStream o = new BZip2CompressorOutputStream(CloseShieldOutputStream.wrap(b))) {
				o.write(text.getBytes());
			}
		return b.toByteArray();
	}

	final List<String> events = new ArrayList<>();
	final StringBuilder data = new StringBuilder();
	boolean skip;
	Runnable onData = () -> {};

	Bzip2ArchiveTask task() {
		// skipIt[0] is set from skip, so a test can make the task pass over a volume.
		return new Bzip2ArchiveTask(new EventSink() {
			public void beginVolume(int v, boolean[] skipIt) {
				events.add("begin" + v);
				skipIt[0] = skip;
			}

			public void endVolume(int v) {
				events.add("end" + v);
			}

			public void progress(long bytes, int percent) {
				events.add(bytes + "/" + percent + "%");
			}

			public void data(byte[] buf, int len, String file, long n) {
				data.append(new String(buf, 0, len));
				onData.run();
			}
		}, null);
	}

	@Test
	void bzip2VolumesToAFolderMergedOrToEvents() throws Exception {
		Path archive = dir.resolve("a.txt.bz2");
		Files.write(archive, bz2("hello ", "world"));
		Bzip2ArchiveTask t = task();
		// With no archive set, execute fails with 119.
		assertEquals(119, assertThrows(EncryptionException.class, t::execute).getErrorCode());
		t.setArchiveFile(archive.toString());
		t.setFileSuffix(dir.resolve("out").toString());
		t.execute();
		// Each execute extracts one stream. The stream stays open until the second call, and the
		// second volume's file gets a "1_" prefix.
		assertTrue(t.isStreamOpen());
		t.execute();
		assertFalse(t.isStreamOpen());
		assertEquals("hello world", Files.readString(dir.resolve("out/a.txt")) + Files.readString(dir.resolve("out/1_a.txt")));
		// Progress for the first volume must lie between 10% and 99% because more data follows.
		assertTrue(events.toString().matches("\\[begin0, 6/[1-9]\\d%, end0, 6/\\d+%, begin1, 5/100%, end1, 5/100%]"), events.toString());
		t.config("MergeExtractedData=true");
		t.setArchiveFile(archive.toString());
		t.setFileSuffix(dir.resolve("merged").toString());
		t.execute();
		t.execute();
		assertEquals("hello world", Files.readString(dir.resolve("merged/a.txt")));
		t.setArchiveStream(new ByteArrayInputStream(bz2("hello ", "world")));
		t.setFileSuffix("");
		// An empty suffix sends data events instead of writing files. With skip set, the second
		// volume never reaches data.
		t.execute();
		skip = true;
		t.execute();
		assertEquals("hello ", data.toString());
		t.setArchiveStream(new ByteArrayInputStream(bz2("again")));
		skip = false;
		onData = t::execute;
		// Calling execute again from inside a data event fails with 125.
		assertEquals(125, assertThrows(EncryptionException.class, t::execute).getErrorCode());
	}

	@Test
	void bzip2DataEventFromItsOffsetAndBufferSizeAfterTheHeaderCheck() throws Exception {
		// Only the 5 bytes after offset 2 reach the sink.
		task().dataAvailable("--hello".getBytes(), 2, 5);
		assertEquals("hello", data.toString());
		BZip2InputStream in = new BZip2InputStream(new ByteArrayInputStream(bz2("world")));
		in.initialize();
		in.setBufferSize(1024); // the header already read stays
		in.reset(false);
		byte[] buf = new byte[16];
		assertEquals("world", new String(buf, 0, in.read(buf, 0, 16)));
	}

	@Test
	void tempStreamBufferInMemoryAndInATempFile() throws Exception {
		CRC32 crc = new CRC32();
		crc.update("hello world".getBytes());
		for (String temp : new String[] { null, dir.toString() }) {
			// A null directory keeps the bytes in memory. A directory gets one "sevenzTemp" file.
			TempStreamBuffer b = new TempStreamBuffer(temp);
			b.getOutputStream().write("hello".getBytes());
			assertEquals('h', b.getInputStream().read()); // reads and writes go on from where each stopped
			b.write(" world".getBytes(), 0, 6);
			assertEquals("ello world", new String(b.getInputStream().readAllBytes()));
			// The length is 11 bytes, and the checksum is the CRC32 of all written bytes.
			assertEquals("11 " + crc.getValue(), b.getLength() + " " + b.getChecksum());
			assertEquals(temp == null ? 0 : 1, dir.toFile().list((d, n) -> n.startsWith("sevenzTemp")).length);
			b.reset();
			// reset clears the count and checksum and removes the temporary file.
			assertEquals(0, b.getWrittenCount() + b.getChecksum() + dir.toFile().list().length);
		}
	}

	@Test
	void fileEntriesFoldersAndMasks() throws Exception {
		FileEntry e = new FileEntry("a.txt", "staff", "bob", "", 0);
		// An empty directory becomes "/", and both permission strings are read-only.
		assertEquals("/ -r--r--r-- dr-xr-xr-x", e.getDirectory() + " " + e.getFilePermissions() + " " + e.getDirectoryPermissions());
		assertEquals("drwxr-xr-x", new FileEntry("a", "", "", "/x", 2).getDirectoryPermissions());
		Folder folder = new Folder(dir.toString());
		NamedNode node = new NamedNode("a.bz2");
		assertNull(node.getOwnerFolder());
		new FolderNode(folder).add(node);
		// Adding the node through a FolderNode sets its owner folder.
		assertSame(folder, node.getOwnerFolder());
		Files.createFile(dir.resolve("a.bz2"));
		Files.createFile(dir.resolve("b.txt"));
		Files.createDirectory(dir.resolve("x.bz2"));
		// The mask matches the file a.bz2 but not the directory x.bz2.
		assertArrayEquals(new String[] { "a.bz2" }, folder.list(new WildcardFileFilter("*.bz2")));
	}

	@Test
	void patternSpecKinds() {
		StringBuilder kinds = new StringBuilder();
		for (String p : new String[] { "abc", "abc%", "%abc", "%abc%", "a%c", "%", "\\%", "ab\\%", "a\\%b%" }) {
			PatternSpec s = PatternSpec.parse(p, "\\", true);
			kinds.append(s.kind).append(s.text).append(' ');
		}
		// Kind 1 is exact, 2 is a trailing %, 3 a leading %, 4 both ends, 5 an inner %, and a lone
		// % gives 0 with null text. An escaped % is kept as a literal character.
		assertEquals("1abc 2abc 3abc 4abc 5a%c 0null 1% 1ab% 2a%b ", kinds.toString());
		// With the third argument false, "a%" gives kind 1.
		assertEquals(1, PatternSpec.parse("a%", "\\", false).kind);
	}
}
