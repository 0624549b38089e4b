/*
 * Saves records through FaceManager, ModuleManager and MyMojiLocalDataSource and reads them back,
 * checking that a second save under the same key replaces the row instead of adding one and, for
 * faces and modules, that delete removes it. setUp waits for the start-up face install first, and
 * face counts are checked against a baseline taken inside the test, so the built-in rows never
 * affect the result.
 */
package com.renterel.app.data.source.local;

import android.content.Context;
import android.graphics.Point;

import com.renterel.app.data.FaceManager;
import com.renterel.app.data.ModuleManager;
import com.renterel.app.data.source.local.facade.MyMojiLocalDataSource;
import com.renterel.app.data.source.local.model.FaceInfo;
import com.renterel.app.data.source.local.model.ModuleInfo;
import com.renterel.app.data.source.local.model.MyMoji;
import com.renterel.app.util.AppInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Round trips through the face, module and moji stores (DAOs on FaceDatabaseHelper). */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Blocks until the start-up install of built-in faces is done, so the baseline count taken
        // in the face test already includes them.
        AppInitializer.awaitFaces();
    }

    @Test
    public void faceRoundTripReplaceAndDelete() {
        FaceManager manager = FaceManager.getInstance();
        int before = manager.reloadFaces().size();
        FaceInfo face = new FaceInfo();
        face.setFileName("showxc0m0.png");
        face.setFaceWidth(150);
        face.setRotation(12.5f);
        // Negative coordinates check that signed values survive being stored and read back.
        face.setArchPoints(new ArrayList<Point>(Arrays.asList(new Point(1, -2), new Point(-30, 40))));
        face.setLocPoint(new Point(5, -7));
        face.setType(3);
        manager.addFace(face);

        FaceInfo read = manager.findFace("showxc0m0.png");
        assertEquals(150, read.getFaceWidth());
        assertEquals(12.5f, read.getRotation(), 0.001f);
        assertEquals(new Point(-30, 40), read.getReferenceByIndex(2));
        assertEquals(new Point(5, -7), read.getLocPoint());
        // newest sort key first
        assertEquals("showxc0m0.png", manager.getFirstFace().getFileName());

        // a placement edit (syncFaceInfo) saved again replaces the row
        FaceInfo edited = read.copy();
        edited.setFaceWidth(90);
        edited.setReferenceByIndex(new Point(8, 9), 1);
        edited.setLocPoint(new Point(0, 3));
        // Same file name as the stored face, so this save must replace that row; the count check
        // after it fails if a second row appears.
        manager.saveFace(edited);
        assertEquals(before + 1, manager.reloadFaces().size());
        read = manager.findFace("showxc0m0.png");
        assertEquals(90, read.getFaceWidth());
        assertEquals(new Point(8, 9), read.getReferenceByIndex(1));
        assertEquals(new Point(0, 3), read.getLocPoint());
        // Type was never edited on the copy, so copy() carried it into the replacing row.
        assertEquals(3, read.getType());

        // removed as found, before any list was read
        FaceManager.init(context);
        // Fetched again after init so the find and remove below go through the re-initialised
        // manager, not the one used above.
        manager = FaceManager.getInstance();
        manager.removeFace(manager.findFace("showxc0m0.png"));
        assertNull(manager.findFace("showxc0m0.png"));
        assertEquals(before, manager.reloadFaces().size());
    }

    @Test
    public void moduleRoundTripStatusReplaceAndDelete() {
        ModuleManager manager = ModuleManager.getInstance();
        ModuleInfo module = new ModuleInfo();
        module.setTitle("m1");
        module.setBtid("7");
        module.setSort("1900000000000");
        module.setType(2);
        manager.saveModule(module);

        ModuleInfo read = manager.findModule("m1");
        assertEquals("7", read.getBtid());
        assertFalse(read.getStatus());
        // A saved module comes back with status false and stays out of the visible list until its
        // status is set.
        assertFalse(manager.getVisibleModules().contains(read));
        assertTrue(manager.hasModule("m1"));

        assertTrue(manager.setModuleStatus("m1", true).getStatus());
        // Only the status changed: the type saved earlier is intact.
        assertEquals(2, manager.findModule("m1").getType());
        // no row: nothing to change, and nothing written
        assertNull(manager.setModuleStatus("m2", true));
        assertFalse(manager.hasModule("m2"));
        module.setBtid("8");
        module.setStatus(true);
        manager.saveModule(module);
        List<ModuleInfo> all = manager.reloadModules();
        // Two rows: m1 once and the one module installed at start-up. The first is m1 with its new
        // btid, placed ahead by its sort value.
        assertEquals(2, all.size());
        assertEquals("8", all.get(0).getBtid());
        assertTrue(manager.getVisibleModules().contains(module));

        manager.deleteModule("m1");
        assertFalse(manager.hasModule("m1"));
        assertNull(manager.findModule("m1"));
    }

    @Test
    public void mojiRoundTripAndReplace() {
        MyMojiLocalDataSource source = new MyMojiLocalDataSource(context);
        source.saveMoji(moji("a.gif", "1", "mA"));
        source.saveMoji(moji("b.gif", "2", "mB"));
        // Same file name as the first save with a new sort and module, so it replaces the a.gif
        // row.
        source.saveMoji(moji("a.gif", "3", "mC"));

        List<MyMoji> mojis = source.loadMojis();
        assertEquals(2, mojis.size());
        // Sorted high to low: a.gif now has sort 3 and precedes b.gif with 2, and module mC shows
        // the replacing row is the one read.
        assertEquals("a.gif", mojis.get(0).getFileName());
        assertEquals("mC", mojis.get(0).getModuleId());
        assertEquals("face", mojis.get(0).getFaceId());
        assertEquals("b.gif", mojis.get(1).getFileName());
    }

    /**
     * Every moji gets the same face id, so the tests vary only file name, sort and module.
     */
    private MyMoji moji(String file, String sort, String module) {
        MyMoji moji = new MyMoji();
        moji.setFileName(file);
        moji.setFaceId("face");
        moji.setModuleId(module);
        moji.setSort(sort);
        return moji;
    }
}
