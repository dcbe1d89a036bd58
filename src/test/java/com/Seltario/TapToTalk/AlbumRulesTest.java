/*
 * These Robolectric tests cover album loading. They check PictureManager.parseAlbum from a stream
 * and from an account folder, BaseSAXHandler's path and text callbacks, processManualImport gated
 * on the published date, and FileUtil.unzip. Each test starts from Host.fresh. Zips are written to
 * temp files with ZipOutputStream.
 */
package com.Seltario.TapToTalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.Seltario.TapToTalk.Manager.PictureManager;
import com.Seltario.TapToTalk.Model.Album;
import com.Seltario.TapToTalk.Model.Picture;
import com.Seltario.TapToTalk.Util.BaseSAXHandler;
import com.Seltario.TapToTalk.Util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;

/** Rules album loading rests on: XML parsing, path tracking, manual import and zip extraction. */
@RunWith(AppRunner.class)
public class AlbumRulesTest {
	Context context;

	@Before
	public void setUp() throws Exception {
		Host.fresh();
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * The parser gets account id "7"; the next test checks that this id appears on the last
	 * picture.
	 */
	static Album parse(String xml) {
		return PictureManager.parseAlbum(new ByteArrayInputStream(xml.getBytes()), "7");
	}

	@Test
	public void albumXmlIsParsedIntoHomeAndPictureEntries() {
		// One album and two pictures give three entries in document order. The album comes first,
		// is marked home, and has its children joined as "2,3". The startscreen value " 2 "
		// becomes 2, and the flags 1 and 0 become true and false.
		Album a = parse("<taptotalk><id>9</id><publisheddate>2026-01-02</publisheddate>"
				+ "<options><startscreen> 2 </startscreen><textdisplay>1</textdisplay><mutebutton>0</mutebutton>"
				+ "<captionposition>top</captionposition></options>"
				+ "<albums><album><id>1</id><caption>A</caption><children><child>2</child><child>3</child></children></album></albums>"
				+ "<pictures><picture><id>2</id><sound>/s.wav</sound></picture><picture><id>3</id></picture></pictures></taptotalk>");
		assertEquals("9", a.getId());
		assertEquals("2026-01-02", a.getPublished());
		assertEquals(2, a.getOption().getStartScreen());
		assertTrue(a.getOption().isTextDisplay());
		assertFalse(a.getOption().isMuteButton());
		assertEquals("top", a.getOption().getCaptionPosition());
		List<Picture> pics = a.getPictures();
		assertEquals(3, pics.size());
		assertTrue(pics.get(0).isHome());
		assertEquals("2,3", pics.get(0).getChildrens());
		assertFalse(pics.get(1).isHome());
		assertEquals("/s.wav", pics.get(1).getSound());
		assertEquals("7", pics.get(2).getAccountId());
	}

	@Test
	public void brokenAlbumXmlGivesNoAlbum() throws Exception {
		// This writes an album whose only entry has the id "x" into account 8's folder, and
		// parsing it must give null. Unclosed XML and an account without a folder must also give
		// null.
		File xml = new File(FileUtil.getWorkingPath(context, "8") + Constants.ALBUM_DETAIL_PATH);
		xml.getParentFile().mkdirs();
		java.nio.file.Files.write(xml.toPath(), "<taptotalk><albums><album><id>x</id></album></albums></taptotalk>".getBytes());
		assertNull(PictureManager.parseAlbum(context, "8"));
		assertNull(parse("<taptotalk><albums>"));
		assertNull(PictureManager.parseAlbum(context, "no-such-account"));
	}

	@Test
	public void saxHandlerTracksThePathAndTheTextOfEachElement() throws Exception {
		final List<String> seen = new ArrayList<String>();
		BaseSAXHandler handler = new BaseSAXHandler() {
			@Override
			protected void onStartElement(String path, String name) {
				seen.add("+" + path);
			}

			@Override
			protected void onEndElement(String path, String name, String text) {
				seen.add("-" + path + "=" + text);
			}
		};
		// The input "<r>a<h><u> x </u></h>b<h/></r>" traces like this: u's text trims to "x", and
		// the outer h gets none. The empty h opens and closes at once. r collects "a" and "b"
		// around its children as "ab".
		SAXParserFactory.newInstance().newSAXParser().parse(
				new InputSource(new ByteArrayInputStream("<r>a<h><u> x </u></h>b<h/></r>".getBytes())), handler);
		assertEquals(java.util.Arrays.asList("+/r", "+/r/h", "+/r/h/u", "-/r/h/u=x", "-/r/h=", "+/r/h", "-/r/h=", "-/r=ab"), seen);
	}

	/**
	 * This builds a zip with a folder entry and one XML entry that holds only the given published
	 * date.
	 */
	File zipWith(String name, String published) throws Exception {
		File zip = File.createTempFile("album", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("TapToTalk/"));
			out.putNextEntry(new ZipEntry(name));
			out.write(("<taptotalk><publisheddate>" + published + "</publisheddate></taptotalk>").getBytes());
		}
		return zip;
	}

	@Test
	public void manualImportTakesOnlyANewerAlbum() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		String xml = "TapToTalk/TapToTalk.xml";
		// A missing zip fails, and so does a zip without TapToTalk/TapToTalk.xml. The first real
		// import, dated 2026-01-01, succeeds and is readable from account 5's folder.
		assertFalse(PictureManager.processManualImport("/no/such.zip", Host.account("5", ""), null, activity));
		assertFalse(PictureManager.processManualImport(zipWith("TapToTalk/other.xml", "2").getPath(), Host.account("5", ""), null, activity));
		assertTrue(PictureManager.processManualImport(zipWith(xml, "2026-01-01").getPath(), Host.account("5", ""), null, activity));
		assertEquals("2026-01-01", PictureManager.parseAlbum(activity, "5").getPublished());
		// The same date and an older date are both refused. Only a later date, 2026-01-02, is
		// imported and then read back.
		assertFalse(PictureManager.processManualImport(zipWith(xml, "2026-01-01").getPath(), Host.account("5", ""), null, activity));
		assertFalse(PictureManager.processManualImport(zipWith(xml, "2025-12-31").getPath(), Host.account("5", ""), null, activity));
		assertTrue(PictureManager.processManualImport(zipWith(xml, "2026-01-02").getPath(), Host.account("5", ""), null, activity));
		assertEquals("2026-01-02", PictureManager.parseAlbum(activity, "5").getPublished());
	}

	@Test
	public void unzipKeepsEveryEntryInsideItsFolder() throws Exception {
		File zip = File.createTempFile("evil", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// "../outside.txt" names a path beside the target folder. The assertions require that
			// it is not written there, while "d/inside.txt" is.
			out.putNextEntry(new ZipEntry("../outside.txt"));
			out.write(1);
			out.putNextEntry(new ZipEntry("d/"));
			out.putNextEntry(new ZipEntry("d/inside.txt"));
			out.write(2);
		}
		File dir = new File(context.getCacheDir(), "unzip/target");
		dir.mkdirs();
		FileUtil.unzip(new ZipFile(zip), dir.getPath());
		assertTrue(new File(dir, "d/inside.txt").exists());
		assertFalse(new File(dir.getParentFile(), "outside.txt").exists());
	}

	@Test
	public void unzipReportsAnEntryItCannotWrite() throws Exception {
		File zip = File.createTempFile("nodirs", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// No "d/" folder entry comes before the file, and unzip must return false for this
			// zip.
			out.putNextEntry(new ZipEntry("d/inside.txt"));
			out.write(2);
		}
		assertFalse(FileUtil.unzip(new ZipFile(zip), context.getCacheDir().getPath()));
	}
}
