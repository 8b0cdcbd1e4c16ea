package daltazo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import daltazo.managers.ModuleManager;
import daltazo.managers.VisualizationManager;
import daltazo.modules.ColorSpaceManager;
import daltazo.modules.ConstraintsManager;
import daltazo.modules.InteractionManager;
import daltazo.modules.MappingManager;
import daltazo.view3d.View3D;

import java.security.Permission;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.Test;

public class StartTest {

    @Test
    public void everyPluginKindLoadsFromTheClassesFolder() {
        TestSupport.program();
        assertTrue(Arrays.asList(ColorSpaceManager.getAllNames()).containsAll(Arrays.asList("sRGB", "Lab", "XYZ", "Luv")));
        // The order of the visualization names is asserted as well as the names.
        assertArrayEquals(new String[]{"Quantized", "Standard", "Segment Maxima", "Convex hull", "Alpha Shapes", "Cross-section", "None", "Height map"},
                VisualizationManager.getNames());
        assertEquals(8, InteractionManager.getGlobalNames().length);
        assertEquals(3, InteractionManager.getLocalNames().length);
        assertEquals(6, ConstraintsManager.getNames().length);
        assertEquals(9, MappingManager.getNames().length);
        List<String> modules = Arrays.asList(ModuleManager.getNames());
        assertTrue(modules.containsAll(Arrays.asList("Image", "Color space", "Mapping", "Constraints", "Lab data (abL text)")));
        assertTrue(modules.size() >= 10);
    }

    @Test
    public void exitAsksOnlyWhileAnImageOrViewIsOpen() {
        ICC3D program = TestSupport.program();
        // Whatever other tests left open is closed first, as its close box does it.
        for (java.awt.Window open : program.getSessionManager().getView3Ds())
            open.dispatchEvent(new java.awt.event.WindowEvent(open, java.awt.event.WindowEvent.WINDOW_CLOSING));
        for (java.awt.Window open : program.getSessionManager().getImages())
            open.dispatchEvent(new java.awt.event.WindowEvent(open, java.awt.event.WindowEvent.WINDOW_CLOSING));
        // checkExit turns System.exit into an exception carrying the status. The empty
        // checkPermission allows everything else, including putting the old manager back in
        // finally.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            public void checkPermission(Permission permission) {
            }
        });
        try {
            // Drops messages left by earlier tests, so the check below sees only those of destroy.
            TestSupport.takeMessages();
            try {
                program.destroy();
                fail("Nothing is open, so the program quits at once");
            } catch (SecurityException e) {
                assertEquals("exit 0", e.getMessage());
            }
            assertTrue(TestSupport.takeMessages().isEmpty());

            // Once a view is open, destroy asks before quitting.
            View3D view = program.getSessionManager().new3D_View();
            // No and Cancel (which a closed question also gives) keep the program running; Yes quits.
            TestSupport.answer(JOptionPane.NO_OPTION);
            program.destroy();
            TestSupport.answer(JOptionPane.CANCEL_OPTION);
            program.destroy();
            assertEquals(Arrays.asList("Are you sure you want to quit?", "Are you sure you want to quit?"), TestSupport.takeMessages());
            TestSupport.answer(JOptionPane.YES_OPTION);
            try {
                program.destroy();
                fail("Yes quits");
            } catch (SecurityException e) {
                assertEquals("exit 0", e.getMessage());
            }
            // Restores the default No before the view closes, so that neither this close nor later
            // tests are answered Yes.
            TestSupport.answer(JOptionPane.NO_OPTION);
            view.dispatchEvent(new java.awt.event.WindowEvent(view, java.awt.event.WindowEvent.WINDOW_CLOSING));
            assertEquals(0, program.getSessionManager().getView3Ds().length);
        } finally {
            System.setSecurityManager(before);
        }
    }
}
