package daltazo.view3d;

import static org.junit.Assert.assertEquals;

import daltazo.TestSupport;
import daltazo.managers.ModuleManager;

import java.util.Arrays;

import org.junit.Test;

public class View3DTest {

    @Test
    public void aNewViewHasTheDefaultTabsAndOnlyAddedModulesGo() {
        final View3D view = TestSupport.program().getSessionManager().new3D_View();
        String[] titles = new String[view.getTabs().getTabCount()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = view.getTabs().getTitleAt(i);
        // The four modules each view starts with.
        assertEquals(Arrays.asList("Color space", "Interactions", "Constraints", "Mapping"), Arrays.asList(titles));

        TestSupport.takeMessages();
        // The tab changes run on the Swing event thread.
        TestSupport.onEventThread(new Runnable() {
            public void run() {
                // With the first tab selected, the removal is refused with a message; the added
                // module then becomes a fifth tab and is selected.
                view.getTabs().setSelectedIndex(0);
                view.getModuleManager().removeModule();
                view.getModuleManager().add(ModuleManager.getModule("Lab data (abL text)"));
            }
        });
        assertEquals(Arrays.asList("Selected module cannot be removed"), TestSupport.takeMessages());
        assertEquals(5, view.getTabs().getTabCount());
        assertEquals("Lab data (abL text)", view.getTabs().getTitleAt(view.getTabs().getSelectedIndex()));
        TestSupport.onEventThread(new Runnable() {
            public void run() {
                // The module added above is selected and removed, which leaves the four defaults.
                view.getModuleManager().removeModule();
            }
        });
        assertEquals(4, view.getTabs().getTabCount());
        assertEquals(4, view.getModuleManager().getModules().length);
        view.dispose();
    }
}
