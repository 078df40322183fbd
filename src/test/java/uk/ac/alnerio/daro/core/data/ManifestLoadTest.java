/*
 * Robolectric tests that write a small manifest into a temporary folder, load it with
 * DAROContentManager and check what the loaded contents do. Every load goes through load, which
 * wraps the given contents and tour XML in one environment with one target. The content calls
 * always take 0 as their first index and the content's position in the manifest as the second. The
 * tour tests play chapters and watch either a Handler's message codes or a shared log. The other
 * tests check visibility and geometry after events or container layout. setUp registers the
 * content provider under AUTH before any manager is built with that same authority.
 */
package uk.ac.alnerio.daro.core.data;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.ac.alnerio.daro.core.manifest.Content;
import uk.ac.alnerio.daro.core.manifest.Tour;

/** Manifests whose tour refers to labelled contents, and buttons with their own images. */
@RunWith(RobolectricTestRunner.class)
public class ManifestLoadTest {
	static final String AUTH = "uk.ac.alnerio.daro.provider";
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Context ctx;
	File dir;

	@Before public void setUp() throws Exception {
		// The provider is registered again for each test, under the authority that load later
		// hands to the manager.
		Robolectric.setupContentProvider(DAROContentProvider.class, AUTH);
		ctx = RuntimeEnvironment.getApplication();
		dir = tmp.getRoot();
		// a.png holds three bytes, and every src, preview and button image in these manifests
		// points at it, so each reference resolves to an existing file.
		Files.write(new File(dir, "a.png").toPath(), new byte[] {1, 2, 3});
	}

	DAROContentManager load(String contents, String tour, Handler h) throws Exception {
		// Manifest.xml is rewritten on each call. The contents and tour strings are spliced in
		// unescaped, so callers must pass well-formed fragments.
		Files.write(new File(dir, "Manifest.xml").toPath(), ("<manifest id=\"t\" type=\"POSTER\"><meta title=\"T\" preview=\"a.png\"/>"
				+ "<environment name=\"e\"><targets><target name=\"t1\"/></targets><contents>" + contents
				+ "</contents></environment>" + tour + "</manifest>").getBytes());
		DAROContentManager m = new DAROContentManager(ctx, AUTH, false);
		// The handler h is passed through here; in the tour test it is the one that receives the
		// tour's message codes.
		m.load(new File(dir, "Manifest.xml").toURI(), null, dir, h, null, null);
		return m;
	}

	@Test public void tourSetsStateAndGeometryOfLabelledContent() throws Exception {
		LinkedBlockingQueue<Integer> msgs = new LinkedBlockingQueue<Integer>();
		HandlerThread ht = new HandlerThread("tour");
		ht.start();
		Handler h = new Handler(ht.getLooper(), msg -> msgs.add(msg.what));
		DAROContentManager m = load("<imageContent src=\"a.png\" label=\"pic\"/>",
				"<tour><chapter name=\"c\"><onRun><setState ref=\"pic\" resultState=\"-1\"/>"
				+ "<setGeometry ref=\"pic\" pos=\"1 2 3\"/></onRun></chapter></tour>", h);
		assertTrue(m.isVisible(0, 0));
		assertNull(m.getTextureFromFile("missing.png", 0, 0)); // no file, no texture
		// Chapter c's onRun sets pic to state -1 and moves it to 1 2 3; after that pic is expected
		// to be hidden.
		m.getTour().play(0);
		// poll waits up to 5 s for the REACHED_END code on the handler thread. A timeout returns
		// null and fails the assertion.
		assertEquals(Integer.valueOf(Tour.REACHED_END), msgs.poll(5, TimeUnit.SECONDS));
		assertFalse(m.isVisible(0, 0));
		// Elements 12 to 14 of the returned geometry must equal the pos values exactly, with a
		// tolerance of 0.
		assertArrayEquals(new float[] {1, 2, 3}, Arrays.copyOfRange(m.getContentGeometry(0, 0), 12, 15), 0);
		ht.quit();
	}

	@Test public void chapterPlayedAgainAtOnceRunsEachChaptersOwnStopCommands() throws Exception {
		List<String> log = Collections.synchronizedList(new ArrayList<String>());
		// Each round builds a fresh tour. The check is repeated five times because the chapters'
		// commands run on other threads, so the order can vary from run to run.
		for (int n = 0; n < 5; n++) {
			log.clear();
			Tour t = new Tour(Arrays.asList(
					new Tour.Chapter("a", new ArrayList<Tour.Command>(), Arrays.<Tour.Command>asList(() -> log.add("stop a"))),
					new Tour.Chapter("b", Arrays.<Tour.Command>asList(() -> log.add("run b")), Arrays.<Tour.Command>asList(() -> log.add("stop b")))),
					null, null);
			// Chapter b is played at once after a, and a has no run commands of its own.
			t.play(0);
			t.play(1);
			// Polls every 10 ms for at most 500 rounds, about 5 s, until three entries are logged.
			for (int w = 0; w < 500 && log.size() < 3; w++)
				Thread.sleep(10);
			// Switching to b must run a's stop command, not b's, before b's run command; b's own
			// stop follows.
			assertEquals(Arrays.asList("stop a", "run b", "stop b"), new ArrayList<String>(log));
		}
	}

	/**
	 * The container size 2 1 0 has a zero third axis, which the rescaling must not turn into an
	 * infinite or undefined factor.
	 */
	@Test public void modelInAFlatContainerHasFiniteGeometry() throws Exception {
		DAROContentManager m = load("<stateContainer size=\"2 1 0\"><contents><modelContent src=\"a.png\"/>"
				+ "</contents></stateContainer>", "", null);
		float[] model = m.getContentGeometry(0, 0);
		assertEquals(1, model[0], 0); // axes rescaled to the smallest nonzero length, 1
		assertEquals(0, model[10], 0); // the flat axis stays flat
	}

	@Test public void buttonWithOwnImagesClicksAndDrivesStateContainer() throws Exception {
		// contents: button images 0 (default), 1 (pressed), 2 (activated), then the lamp 3
		DAROContentManager m = load("<stateContainer label=\"sc\"><contents>"
				+ "<button label=\"b\" defaultState=\"a.png\" pressedState=\"a.png\" activatedState=\"a.png\"/>"
				+ "<imageContent src=\"a.png\" label=\"lamp\" visible=\"false\"/></contents>"
				+ "<eventTrigger ref=\"b\"><transition event=\"Button::isActivated\" originState=\"0|0|-1\" resultState=\"0|0|1\"/></eventTrigger>"
				+ "</stateContainer>", "", null);
		assertEquals(4, m.getContentCount(0));
		assertFalse(m.isVisible(0, 3));
		// Pressing content 0 shows the pressed image, content 1. Releasing content 1 shows the
		// activated image, content 2, and fires Button::isActivated. The event trigger then moves
		// sc from 0|0|-1 to 0|0|1, which makes the lamp, content 3, visible.
		m.onEvent(0, 0, Content.IS_PRESSED);
		assertTrue(m.isVisible(0, 1));
		m.onEvent(0, 1, Content.IS_RELEASED);
		assertTrue(m.isVisible(0, 2));
		assertTrue(m.isVisible(0, 3));
	}
}
