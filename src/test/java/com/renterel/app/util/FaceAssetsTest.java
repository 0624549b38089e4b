/*
 * Checks the start-up install: after AppInitializer finishes there are eight built-in faces and
 * one visible module with its files, and firstInit is cleared; a second initFaces run then
 * restores a deleted head file without registering it again.
 */
package com.renterel.app.util;

import android.content.Context;

import com.renterel.app.data.FaceManager;
import com.renterel.app.data.ModuleManager;
import com.renterel.app.data.source.local.model.FaceInfo;
import com.renterel.app.data.source.local.model.ModuleInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FaceAssetsTest {

    @Test
    public void appStartInstallsBuiltInHeadsAndModuleOnce() {
        Context context = RuntimeEnvironment.getApplication();
        AppInitializer.awaitFaces();

        List<FaceInfo> faces = FaceManager.getInstance().reloadFaces();
        assertEquals(8, faces.size());
        FaceInfo head1 = FaceManager.getInstance().findFace("head_constDataHead001.png");
        // (-101, 31) to (103, 31)
        assertEquals(204, head1.getFaceWidth());
        assertEquals(6, head1.getReferenceByIndex(1).x);
        assertEquals(134, head1.getReferenceByIndex(1).y);
        assertTrue(head1.getFaceBitmap(context) != null);

        List<ModuleInfo> modules = ModuleManager.getInstance().getVisibleModules();
        assertEquals(1, modules.size());
        assertEquals("1484126601173c400030m400030", modules.get(0).getTitle());
        assertTrue(FaceFileUtil.faceExists(context, "1484126601173c400030m400030.xml"));
        assertTrue(FaceFileUtil.faceExists(context, "show1484126601173c400030m400030.zip"));
        // firstInit reads false once the first run has finished, which is what keeps faces from
        // being registered again below.
        assertFalse((Boolean) Prefs.getPref(context, "firstInit", true));

        // A later start copies a missing head again, but registers no face once firstInit is
        // cleared, and stores nothing twice.
        FaceManager.getInstance().removeFace(head1);
        // removeFace deletes the head's file as well as its row.
        assertFalse(new File(FaceFileUtil.getFaceDir(context) + "head_constDataHead001.png").exists());
        FaceAssets.initFaces(context);
        assertTrue(FaceFileUtil.faceExists(context, "head_constDataHead001.png"));
        // Seven rows: the file came back but the removed face was not re-registered.
        assertEquals(7, FaceManager.getInstance().reloadFaces().size());
        // Still one module after the second run.
        assertEquals(1, ModuleManager.getInstance().reloadModules().size());

        // an asset that can't be read is not reported as copied
        assertFalse(FaceAssets.copyFaceAsset(context, "head_missing.png"));
        assertFalse(FaceFileUtil.faceExists(context, "head_missing.png"));
    }
}
