package daltazo.view3d;

import daltazo.ICC3D;
import daltazo.managers.ModuleManager;
import daltazo.managers.SystemManager;
import daltazo.modules.ColorSpaceManager;
import daltazo.modules.ConstraintsManager;
import daltazo.modules.InteractionManager;
import daltazo.modules.MappingManager;
import daltazo.modules.capture.MovieInterpolator;
import daltazo.modules.capture.MovieMaker;
import daltazo.modules.capture.ScriptParser;
import daltazo.modules.generic.Module;
import daltazo.pickable.MovingObject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.jai.TiledImage;
import javax.media.protocol.FileTypeDescriptor;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

import com.sun.j3d.utils.behaviors.mouse.MouseBehaviorCallback;
import com.sun.j3d.utils.universe.SimpleUniverse;

/**
 * A 3D view window: the scene of its modules' objects in the chosen colour space, one tab per
 * module, the module bar and a status bar. The scene hangs under three transform groups, the
 * view's rotation, a translation that centres the unit cube, and the colour space's scaling; the
 * modules' pickable objects go in a branch that MouseMoveBehavior picks in, the rest beside it.
 */
public class View3D extends JFrame {
    private final ICC3D icc3d;
    private final SimpleUniverse universe;
    private final Canvas3D canvas;
    /**
     * The scene hangs under these three transform groups. A colour point p is drawn at
     * view(translate(scale(p))): the colour space's scale applies first, then the centring, then
     * the mouse rotation.
     */
    private final TransformGroup viewTransform = new TransformGroup();
    private final TransformGroup translateTransform = new TransformGroup();
    private final TransformGroup scaleTransform = new TransformGroup();
    private final BranchGroup pickBranch = new BranchGroup();
    private final BranchGroup plainBranch = new BranchGroup();
    private final JTabbedPane tabs = new JTabbedPane();
    private final Status3D status = new Status3D();
    /**
     * These lists are emptied at the start of update and refilled by the modules' scene builds
     * during it.
     */
    private final ArrayList imageGamuts = new ArrayList();
    private final ArrayList deviceGamuts = new ArrayList();

    /**
     * update dereferences colorSpaceManager, and the constructor ends with update, so it must be
     * set by then. The mouse callback also needs it as soon as the view can be dragged.
     */
    private ColorSpaceManager colorSpaceManager;
    private InteractionManager interactionManager;
    private ConstraintsManager constraintsManager;
    private MappingManager mappingManager;
    private ModuleManager moduleManager;

    public View3D(ICC3D icc3d, int number) {
        super("3D view " + number);
        this.icc3d = icc3d;
        setIconImage(ICC3D.image);

        GraphicsConfiguration configuration = SimpleUniverse.getPreferredConfiguration();
        canvas = new Canvas3D(configuration);
        canvas.setPreferredSize(new Dimension(600, 600));
        universe = new SimpleUniverse(canvas);
        universe.getViewingPlatform().setNominalViewingTransform();

        moduleManager = new ModuleManager(this);

        // Capabilities can only be set before the graph goes live at addBranchGraph. Without
        // these, the mouse behaviour and update could not read or write the transforms afterwards.
        for (TransformGroup group : new TransformGroup[]{viewTransform, translateTransform, scaleTransform}) {
            group.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
            group.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        }
        // Moves the unit cube's centre to the origin, so that rotation turns it about its middle.
        // For example (0.5, 0.5, 0.5) becomes (0, 0, 0) and (1, 1, 1) becomes (0.5, 0.5, 0.5).
        Transform3D centre = new Transform3D();
        centre.setTranslation(new Vector3f(-0.5f, -0.5f, -0.5f));
        translateTransform.setTransform(centre);
        // update removes and adds children while the graph is live; adding to a live group needs
        // ALLOW_CHILDREN_EXTEND.
        for (BranchGroup branch : new BranchGroup[]{pickBranch, plainBranch}) {
            branch.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
            branch.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
            branch.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        }
        viewTransform.addChild(translateTransform);
        translateTransform.addChild(scaleTransform);
        scaleTransform.addChild(pickBranch);
        scaleTransform.addChild(plainBranch);

        BranchGroup root = new BranchGroup();
        root.addChild(viewTransform);
        // Both lights and the mouse behaviour act only within this sphere of radius 1000 round the
        // origin.
        BoundingSphere bounds = new BoundingSphere(new Point3d(), 1000);
        AmbientLight ambient = new AmbientLight();
        ambient.setInfluencingBounds(bounds);
        root.addChild(ambient);
        DirectionalLight light = new DirectionalLight();
        light.setInfluencingBounds(bounds);
        root.addChild(light);

        // Picking is confined to pickBranch; anything in plainBranch cannot be picked.
        MouseMoveBehavior mouse = new MouseMoveBehavior(this, canvas, pickBranch);
        mouse.setTransformGroup(viewTransform);
        mouse.setViewTransform(viewTransform);
        mouse.setTranslateTransform(translateTransform);
        mouse.setScaleTransform(scaleTransform);
        mouse.setSchedulingBounds(bounds);
        mouse.setupCallback(new MouseBehaviorCallback() {
            public void transformChanged(int type, Transform3D transform) {
                colorSpaceManager.signalMovement();
            }
        });
        root.addChild(mouse);
        // From here on the graph is live, and capabilities on its nodes can no longer be set.
        universe.addBranchGraph(root);

        Module[] modules = moduleManager.getModules();
        for (int i = 0; i < modules.length; i++)
            addTab(modules[i]);

        JButton updateButton = new JButton("Update");
        updateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                update();
            }
        });
        JButton recordButton = new JButton("Record movie");
        recordButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                record();
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(updateButton);
        buttons.add(recordButton);

        JPanel side = new JPanel(new BorderLayout());
        side.add(moduleManager.getParameterPanel(), BorderLayout.NORTH);
        side.add(tabs, BorderLayout.CENTER);
        side.add(buttons, BorderLayout.SOUTH);
        side.setPreferredSize(new Dimension(360, 600));

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(canvas, BorderLayout.CENTER);
        getContentPane().add(side, BorderLayout.EAST);
        getContentPane().add(status, BorderLayout.SOUTH);

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        // With this setting, the window closes only through close(), which also releases the
        // modules and the universe.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        pack();
        setVisible(true);
        update();
    }

    /**
     * The view leaves the session before its modules are released, and the universe is cleaned up
     * before the frame is disposed.
     */
    private void close() {
        icc3d.getSessionManager().remove3D_View(this);
        moduleManager.deInitialize();
        universe.cleanup();
        dispose();
    }

    private void addTab(Module module) {
        tabs.addTab(module.getName(), module.getIcon(), module.getParameterPanel());
    }

    /**
     * Shows a module in a tab of its own; one that the ModuleManager does not hold yet is first
     * initialised and listed by it.
     */
    public void addModule(Module module) {
        // A module the manager does not hold yet is only handed to it; this call adds a tab only
        // for one it already holds.
        if (!moduleManager.exists(module)) {
            moduleManager.add(module);
            return;
        }
        addTab(module);
        // The tab just added is the last one.
        tabs.setSelectedIndex(tabs.getTabCount() - 1);
    }

    /** Builds the scene again from every module, in the current colour space. */
    public void update() {
        imageGamuts.clear();
        deviceGamuts.clear();
        // Detaching a branch from a live group needs ALLOW_DETACH on it, which is set below while
        // the branch is not yet live.
        pickBranch.removeAllChildren();
        plainBranch.removeAllChildren();
        Module[] modules = moduleManager.getModules();
        for (int i = 0; i < modules.length; i++) {
            // Called only for its side effect, so that the module's panel exists before
            // readyForUpdate and getSceneBranch run.
            modules[i].getParameterPanel();
            if (!modules[i].readyForUpdate())
                continue;
            BranchGroup[] groups = modules[i].getSceneBranch();
            // A null array or null slot is skipped, and only the first two slots are used. Slot 0
            // may go to the pick branch; slot 1 always goes to the plain one.
            for (int slot = 0; groups != null && slot < groups.length && slot < 2; slot++) {
                if (groups[slot] == null)
                    continue;
                // setCapability throws on a live node, so a branch that is still live elsewhere
                // keeps its capabilities.
                if (!groups[slot].isLive())
                    groups[slot].setCapability(BranchGroup.ALLOW_DETACH);
                // A slot 0 group without children also counts as only moving objects and goes to
                // the pick branch.
                if (slot == 0 && onlyMovingObjects(groups[slot]))
                    pickBranch.addChild(groups[slot]);
                else
                    plainBranch.addChild(groups[slot]);
            }
        }
        scaleTransform.setTransform(colorSpaceManager.getColorSpace3D().getTransform());
        // mappingManager is null until set; then the gamut notice is skipped.
        if (mappingManager != null) {
            mappingManager.getParameterPanel();
            mappingManager.notifyGamutsChanged();
        }
        colorSpaceManager.signalMovement();
    }

    private static boolean onlyMovingObjects(BranchGroup group) {
        Enumeration children = group.getAllChildren();
        while (children.hasMoreElements())
            if (!(children.nextElement() instanceof MovingObject))
                return false;
        return true;
    }

    /**
     * Records a movie of this view: a script file says how the view moves, scene by scene
     * (ScriptParser), and each scene's frames are rendered off screen into the movie file.
     */
    private void record() {
        // The same chooser serves the save dialog, so that dialog opens in the script's folder.
        JFileChooser chooser = new JFileChooser(".");
        chooser.setDialogTitle("Movie script");
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        File script = chooser.getSelectedFile();
        chooser.setDialogTitle("Movie file (.avi)");
        chooser.setSelectedFile(new File("movie.avi"));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        final String movie = chooser.getSelectedFile().getAbsolutePath();
        final Vector scenes;
        try {
            // The script is decoded with the platform's default charset. A read failure and a
            // parse failure give the same message.
            scenes = ScriptParser.parse(new String(Files.readAllBytes(script.toPath())));
        } catch (Exception e) {
            SystemManager.displayError("Error", "Unable to read the script " + script);
            return;
        }
        // An empty script writes nothing and shows no message.
        if (scenes.isEmpty())
            return;
        // Rendering runs off the event thread and waits for the file, so the window stays
        // responsive. The size is that of the canvas when recording starts.
        new Thread(new Runnable() {
            public void run() {
                if (recordMovie(scenes, movie, canvas.getWidth(), canvas.getHeight()))
                    setStatusLeft("Movie written: " + movie);
            }
        }).start();
    }

    /** Renders the scenes off screen, width by height pixels, into the movie file; false if it was not written. */
    public boolean recordMovie(Vector scenes, String movieFile, int width, int height) {
        Canvas3D offScreen = new Canvas3D(SimpleUniverse.getPreferredConfiguration(), true);
        Screen3D screen = canvas.getScreen3D();
        // The off-screen screen copies the on-screen one's pixel and physical size, so both views
        // project alike.
        offScreen.getScreen3D().setSize(screen.getSize());
        offScreen.getScreen3D().setPhysicalScreenWidth(screen.getPhysicalScreenWidth());
        offScreen.getScreen3D().setPhysicalScreenHeight(screen.getPhysicalScreenHeight());
        BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ImageComponent2D buffer = new ImageComponent2D(ImageComponent.FORMAT_RGB, frame);
        buffer.setCapability(ImageComponent.ALLOW_IMAGE_READ);
        offScreen.setOffScreenBuffer(buffer);
        universe.getViewer().getView().addCanvas3D(offScreen);
        // The tiles share the frame's sample and colour model, with origin (0, 0) and size width
        // by height.
        TiledImage tiles = new TiledImage(0, 0, width, height, 0, 0, frame.getSampleModel(), frame.getColorModel());

        // The scenes move the view platform, so its transform is kept here and put back at the end
        // on every path.
        TransformGroup platform = universe.getViewingPlatform().getViewPlatformTransform();
        Transform3D start = new Transform3D();
        platform.getTransform(start);
        MovieMaker movieMaker = new MovieMaker();
        movieMaker.prepare(width, height, 10f);
        movieMaker.setContentDescriptor(new FileTypeDescriptor(FileTypeDescriptor.MSVIDEO));
        movieMaker.setFileName(movieFile);
        boolean written = movieMaker.doIt();
        if (written) {
            for (int i = 0; i < scenes.size(); i++)
                ((MovieInterpolator) scenes.elementAt(i)).runMe(offScreen, buffer, tiles, movieMaker, platform);
            movieMaker.signalNoMoreData();
            // Waits until the movie maker reports the file done. An interrupt ends the wait early,
            // and the result is whatever fileSuccess says then.
            synchronized (movieMaker.waitFileSync) {
                while (!movieMaker.fileDone)
                    try {
                        movieMaker.waitFileSync.wait();
                    } catch (InterruptedException e) {
                        break;
                    }
            }
            written = movieMaker.fileSuccess;
        } else {
            SystemManager.displayError("Error", "Unable to write the movie " + movieFile);
        }
        platform.setTransform(start);
        universe.getViewer().getView().removeCanvas3D(offScreen);
        return written;
    }

    public JTabbedPane getTabs() {
        return tabs;
    }

    public ArrayList getImageGamuts() {
        return imageGamuts;
    }

    public ArrayList getDeviceGamuts() {
        return deviceGamuts;
    }

    public void setStatusLeft(String text) {
        status.setLeft(text);
    }

    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    public ColorSpaceManager getColorSpaceManager() {
        return colorSpaceManager;
    }

    public void setColorSpaceManager(ColorSpaceManager colorSpaceManager) {
        this.colorSpaceManager = colorSpaceManager;
    }

    public InteractionManager getInteractionManager() {
        return interactionManager;
    }

    public void setInteractionManager(InteractionManager interactionManager) {
        this.interactionManager = interactionManager;
    }

    public ConstraintsManager getConstraintsManager() {
        return constraintsManager;
    }

    public void setConstraintsManager(ConstraintsManager constraintsManager) {
        this.constraintsManager = constraintsManager;
    }

    public void setMappingManager(MappingManager mappingManager) {
        this.mappingManager = mappingManager;
    }
}
