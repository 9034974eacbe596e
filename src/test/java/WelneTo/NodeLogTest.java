package WelneTo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.BusinessCentralService;

/** XML/JSON nodes, the log, resolvers, transformers, privileges and node factories. */
class NodeLogTest {
	/**
	 * Gives the tests an XmlNode created with both constructor arguments null, into which JSON
	 * text can be restored.
	 */
	static class Doc extends XmlNode {
		Doc() {
			super(null, null);
		}
	}

	@Test
	void jsonIsNavigatedByXPathAndByName() throws Exception {
		Doc d = new Doc();
		// The JSON text gets the root path /json, and object keys become child names. The array
		// under c holds a number, a JSON null and an object, so later lookups can hit each kind.
		d.restore("{\"a\":{\"b\":\"x\",\"c\":[1,null,{\"id\":\"7\"}]},\"n\":2}");
		// At the root there are two children, listed in the order of the text: a, then n.
		assertEquals("/json|2|a|n", d.getXPath() + "|" + d.get("XChildCount") + "|" + d.get("XChildName[0]") + "|" + d.get("XChildName[1]"));
		// Setting XPath moves the cursor. From here on XChildName and XChildXText are relative to
		// /json/a, XElement gives its name and XParent gives the parent's path.
		d.set("XPath", "/json/a");
		assertEquals("b=x a /json", d.get("XChildName[0]") + "=" + d.get("XChildXText[0]") + " " + d.get("XElement") + " " + d.get("XParent"));
		// Indexes are counted from 1: in [1,null,{"id":"7"}] index 2 is the JSON null and index 3
		// is the object.
		d.appendIndexedPath("/json/a/c", 2, "");
		assertTrue(d.isTextNull());
		d.appendIndexedPath("/json/a/c", 3, "");
		// An array element's path is the array path plus "/[n]", and XSubTree serializes the
		// selected element back to JSON.
		assertEquals("/json/a/c/[3] {\"id\":\"7\"}", d.get("XPath") + " " + d.get("XSubTree"));
		ParseState got = new ParseState();
		// A successful tryConsume fills got with the text "x". The failing calls after it leave
		// got alone, and none of the three calls moves the cursor, which stays at /json/a/c/[3].
		assertTrue(d.tryConsume("/json/a/b", got));
		assertFalse(d.tryConsume("/json/zz", got));
		assertFalse(d.tryConsumeChecked("/json/a/c/[2]", true, got));
		assertEquals("x /json/a/c/[3]", got.getContent() + " " + d.getXPath());
		// An unknown name is kept as a plain value and read back without regard to case. After
		// reset the same name reads as the empty string.
		d.set("Other", "v");
		assertEquals("v", d.get("other"));
		d.reset();
		assertEquals("", d.get("other"));
	}

	@Test
	void xmlSelectsByIndexLastAttributeAndNamespace() {
		NodeCursor c = new NodeCursor(null, null);
		c.setInput("<root xmlns:d=\"http://x.org/d\"><a id=\"1\">x</a><a id=\"2\">y</a><b flag=\"on\">z</b><d:c>w</d:c></root>");
		c.parse();
		StringBuilder found = new StringBuilder();
		// Each path appends its text, or "-" when hasPath fails. Traced: a[2]=y, a[3]=- (only two
		// a), *[3]=z (third child of any name), a[last()-1]=x, a[@id = '2']=y (spaces around =),
		// a[@id="1"]=x (double quotes), b[@flag]=z (attribute present), a[@flag]=-, d:c=w
		// (declared prefix), x:c=- (undeclared prefix).
		for (String p : new String[] { "/root/a[2]", "/root/a[3]", "/root/*[3]", "/root/a[last()-1]", "/root/a[@id = '2']", "/root/a[@id=\"1\"]",
				"/root/b[@flag]", "/root/a[@flag]", "/root/d:c", "/root/x:c" }) {
			found.append(c.hasPath(p) ? c.getText() : "-");
		}
		assertEquals("y-zxyxz-w-", found.toString());
		// getSubTree gives the element with its attributes, and getParentPath gives the path one
		// level up.
		c.setXPath("/root/b");
		assertEquals("<b flag=\"on\">z</b> /root", c.getSubTree() + " " + c.getParentPath());
	}

	@Test
	void xmlEmptyAttributeValueSelectsAndADoctypeIsRefused(@TempDir Path dir) throws Exception {
		NodeCursor c = new NodeCursor(null, null);
		c.setInput("<root><a id=\"1\">x</a><a id=\"\">y</a></root>");
		c.parse();
		// An attribute given as an empty string still selects, so the second a matches rather than
		// nothing.
		assertTrue(c.hasPath("/root/a[@id = '']"));
		assertEquals("y", c.getText());
		// The entity points to a real, readable file, so the refusal comes from the DOCTYPE itself
		// and not from a missing target.
		Path file = Files.writeString(dir.resolve("e.txt"), "local text");
		c.setInput("<!DOCTYPE root [<!ENTITY e SYSTEM \"" + file.toUri() + "\">]><root>&e;</root>");
		assertThrows(IllegalArgumentException.class, c::parse);
	}

	@Test
	void logfileLinesPassVerbosity() throws Exception {
		BusinessCentralService service = BusinessCentralService.start(0, "admin", "secret");
		try {
			String url = "OrganizationUrl=http://localhost:" + service.port() + "/v2.0/production/api/v2.0;AuthScheme=AccessKey;User=admin;AccessKey=secret;Company=CRONUS USA, Inc.;";
			// The same SELECT runs at verbosity 1 and at verbosity 2. At 1 the log must stay
			// empty. At 2 every line must be a non-blank field, the level 2, the category
			// DEFAULT/Messages and the GET request ending in status 200.
			for (int verbosity = 1; verbosity <= 2; verbosity++) {
				Path log = Files.createTempFile("log", ".log");
				assertEquals("0", ShellTest.shell(url + "Logfile=" + log + ";Verbosity=" + verbosity, "SELECT number FROM customers LIMIT 1")[0]);
				List<String> lines = Files.readAllLines(log);
				// The file is deleted before the assertions, so it is removed even when they fail.
				Files.delete(log);
				assertEquals(verbosity == 1, lines.isEmpty(), lines.toString());
				assertTrue(lines.stream().allMatch(l -> l.matches("\\S+\t2\tDEFAULT/Messages\tGET http.* -> 200")), lines.toString());
			}
		} finally {
			service.stop();
		}
	}

	@Test
	void loggerHandsLinesOnUntilReleased() throws Exception {
		Path f = Files.createTempFile("log", ".log");
		LogSource source = LogSource.open(f.toString(), 2);
		List<String> seen = new ArrayList<>();
		DelegatingLogger log = new DelegatingLogger(source, "[c] ");
		log.registerListener((level, text) -> seen.add(level + ":" + text));
		log.registerWriter(line -> seen.add("w"));
		log.log(1, LogLevels.TABLE.category("SQLite"), "kept {0}", "x");
		log.log(3, LogLevels.DEFAULT, "too verbose");
		log.release();
		log.log(1, LogLevels.WARNING, "after");
		log.recordEvent(1, "after");
		assertEquals("[w, 1:TABLE/SQLite\t[c] kept x]", seen.toString());
		assertEquals(1, Files.readAllLines(f).size());
		Files.delete(f);
	}

	@Test
	void batchedEntriesAreNotLostWhileAFlushRuns() throws Exception {
		Path f = Files.createTempFile("log", ".log");
		LogSource source = LogSource.open(f.toString(), 5);
		// Eight threads write 200 events each into one source. The file must end with exactly 8 ×
		// 200 = 1600 lines, so no event may be dropped while another thread's write is in
		// progress.
		Thread[] threads = new Thread[8];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(() -> {
				for (int j = 0; j < 200; j++) source.recordEvent(1, "line " + j);
			});
			threads[i].start();
		}
		// All threads are joined before the file is read, so the count covers every write.
		for (Thread t : threads) t.join();
		assertEquals(1600, Files.readAllLines(f).size());
		Files.delete(f);
	}

	@Test
	void linesWrapHardFirstOneNarrower() throws Exception {
		WrappingWriter w = new WrappingWriter(new WrapTarget(10, 4));
		for (char c : "abcdefghijklmnopqrstuvwxy".toCharArray()) w.write(c);
		w.finish();
		assertEquals("abcd\nefghijklmn\nopqrstuvwx\ny\n", w.getText());
		WrappingWriter one = new WrappingWriter(new WrapTarget(10, 10));
		for (char c : "abc".toCharArray()) one.write(c);
		one.finish();
		assertEquals("abc\n", one.getText());
	}

	@Test
	void classNamesResolveToOperationsElseTheTypeFinderUnderTheLicence() throws Exception {
		JarTypeFinder types = new JarTypeFinder(".", getClass().getClassLoader());
		ClassResolver r = new ClassResolver(types::findType, new DriverRegistry());
		// An operation name such as ExecuteSearch resolves to its handler class, while a fully
		// qualified name goes to the jar type finder. Both of these hold only for kind 0: kinds 1
		// to 5 give null for a class that kind 0 finds.
		assertEquals(ODataQuery.class, r.resolveClass("ExecuteSearch", 0).type);
		assertEquals(ArrayList.class, r.resolveClass("java.util.ArrayList", 0).type);
		assertNull(r.resolveClass("no.Such", 0));
		for (int kind = 1; kind <= 5; kind++) assertNull(r.resolveClass("java.util.ArrayList", kind));
	}

	@Test
	void jarTypesLoadFromTheJarOnce() throws Exception {
		Path dir = Files.createTempDirectory("jars");
		// Builds a jar holding ClassInfo's bytes, read from the test class path, under its package
		// path.
		try (OutputStream out = Files.newOutputStream(dir.resolve("x.jar")); JarOutputStream jar = new JarOutputStream(out)) {
			jar.putNextEntry(new JarEntry("WelneTo/ClassInfo.class"));
			jar.write(ClassInfo.class.getResourceAsStream("ClassInfo.class").readAllBytes());
		}
		JarTypeFinder types = new JarTypeFinder(dir.toString(), null);
		TypeFinder jar = types.openJar("x.jar");
		// A name relative to the directory and the same jar's full path return the same finder
		// instance, so the jar is opened only once.
		assertSame(jar, types.openJar(dir.resolve("x.jar").toString()));
		// The class comes from a URLClassLoader over the jar, not from the test's own loader.
		assertTrue(jar.findType("WelneTo.ClassInfo", 0).type.getClassLoader() instanceof URLClassLoader);
		ODataException e = assertThrows(ODataException.class, () -> types.openJar("nope.jar"));
		// The error message starts with the missing jar's path resolved against the directory.
		assertTrue(e.getMessage().startsWith("Could not load Jar file '" + dir.resolve("nope.jar")), e.getMessage());
	}

	@Test
	void resourceIsFoundByFileNameAndWrittenUnderItsPath() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ResponseContext ctx = new ResponseContext(out);
		// The content is registered only under its bare file name, and the locator's path is
		// normalized from img/../img/logo.png to img/logo.png under /site.
		ctx.resources.put("logo.png", new Content("PNG".getBytes()));
		ResourceLocator loc = new ResourceLocator("img/../img/logo.png", "/site");
		ResourceLocator missing = new ResourceLocator("img/none.png", "/site");
		missing.load(ctx);
		assertFalse(missing.isLoaded());
		loc.load(ctx);
		loc.write(ctx);
		// Loading puts the full path /site/img/logo.png and the folder /site/img on the content,
		// and write sends its bytes to the stream.
		assertEquals("true /site/img/logo.png /site/img PNG", loc.isLoaded() + " " + loc.getContent().getPath() + " " + loc.getContent().getDir() + " " + out);
	}

	/**
	 * A VARCHAR column (type code 12, size 100) in which only the name varies.
	 */
	static ColumnInfo col(String name) {
		return new ColumnInfo(null, "VARCHAR", null, name, null, 12, 100);
	}

	@Test
	void chainedTransformersRunTheirFirstTransformerFirst() throws Exception {
		Transformer addX = b -> {
			b.result = Arrays.copyOf(b.columns, b.columns.length + 1);
			b.result[b.columns.length] = col("x");
		};
		Transformer upper = b -> b.result = Arrays.stream(b.columns).map(c -> col(c.getName().toUpperCase())).toArray(ColumnInfo[]::new);
		ColumnBatch batch = new ColumnBatch(null, new ColumnInfo[] { col("a"), col("b") });
		// The result [A, B, X] proves addX ran first and its result became upper's input. If upper
		// had run first, the added column would have stayed lower-case x.
		new ChainedTransformer(upper, addX).apply(batch); // (second, first)
		assertEquals("[A, B, X]", Arrays.toString(Arrays.stream(batch.result).map(ColumnInfo::getName).toArray()));
		// A chain whose steps set nothing leaves result null, even though the previous apply had
		// filled it on this same batch.
		new ChainedTransformer(b -> { }, b -> { }).apply(batch);
		assertNull(batch.result);
		assertEquals("v", new IdentityTransformer().transform("v", null));
	}

	@Test
	void privilegesAreHeldCopiedAndLookedUp() {
		MySQLPrivilegeSet p = new MySQLPrivilegeSet("'bob'@'%'");
		p.setGrant(MySQLPrivilegeSet.fromName("select"), GrantState.YES);
		MySQLPrivilegeSet copy = (MySQLPrivilegeSet) p.clone();
		copy.setGrant(PrivilegeType.Insert_priv, GrantState.YES);
		// Setting Insert on the clone leaves the original at NO, so the two hold separate grant
		// states.
		assertEquals("YES NO YES 29", p.getGrant(PrivilegeType.Select_priv) + " " + p.getGrant(PrivilegeType.Insert_priv) + " " + copy.getGrant(PrivilegeType.Insert_priv) + " " + MySQLPrivilegeSet.allPrivileges.length);
		// The lookup ignores case and repeated spaces. "show" on its own also maps to
		// Show_db_priv, and an unknown name gives null.
		assertEquals("Show_db_priv Show_db_priv Grant_priv null", MySQLPrivilegeSet.fromName("SHOW  DATABASES") + " " + MySQLPrivilegeSet.fromName("show") + " " + MySQLPrivilegeSet.fromName("GRANT") + " " + MySQLPrivilegeSet.fromName("nope"));
	}

	@Test
	void alternateFactoryRegistersMakesAndBindsNodes() throws Exception {
		ItemData row = new ItemData();
		AlternateNodeFactory f = new AlternateNodeFactory(new ParentNode(3, 9, true), null, row, true);
		f.processEntry("n", null, null, null, true);
		f.processEntry("m", null, null, new IdentityTransformer(), false);
		// The entry processed with true is recorded in names and noExport. The one processed with
		// false and a transformer appears only in extended.
		assertEquals("[n] [n] [n, m]", f.names + " " + f.noExport + " " + f.extended);
		NodeCollection nodes = new NodeCollection();
		nodes.add(f.getOrCreateNode(nodes, 0, false));
		DefaultFactNode node = (DefaultFactNode) f.initNode(nodes.get(0), null);
		// initNode gives an AlternateFactNode carrying start 3 and end 9 from the parent node and
		// the same row object. A second request for index 0 returns that same node.
		assertEquals("AlternateFactNode 3-9 true true", node.getClass().getSimpleName() + " " + node.start + "-" + node.end + " " + (node.row == row) + " " + (f.getOrCreateNode(nodes, 0, false) == node));
		// With both flags false, the factory gives a plain DefaultFactNode.
		assertEquals(DefaultFactNode.class, new AlternateNodeFactory(new ParentNode(0, 0, false), null, row, false).getOrCreateNode(nodes, 1, false).getClass());
	}
}
