package daltazo;

import daltazo.image2d.Image2D;
import daltazo.managers.IconManager;
import daltazo.managers.ModuleManager;
import daltazo.managers.SessionManager;
import daltazo.managers.SystemManager;
import daltazo.managers.VisualizationManager;
import daltazo.modules.ColorSpaceManager;
import daltazo.modules.ConstraintsManager;
import daltazo.modules.InteractionManager;
import daltazo.modules.MappingManager;
import daltazo.view3d.View3D;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ICC3D extends JFrame implements ActionListener{
    /***********
     * FIELDS: *
     ***********/

    public static final Image image = (new ImageIcon("icons"+File.separator+"icc3d.png")).getImage();
    /**
     * Shared owner for dialogs, so that they carry the application icon without depending on the
     * main frame.
     */
    public static final JFrame dialogParent = new JFrame();

    /**
     * Runs after image is assigned, because static initializers run in textual order; this block
     * must stay below the image field.
     */
    static
    {
        dialogParent.setIconImage(image);
    }
    /**
     * Assigned only in main after the constructor returns, so getICC3D() returns null throughout
     * construction, including while plug-ins load.
     */
    protected  static ICC3D icc3d;
    private SessionManager sessionManager;
    private Splash splash;
    private ControlArea controlArea;

    private JButton exit;
    private JButton open3D_View;
    private JButton openImage;
    private JButton aboutButton;

    /****************
     * CONSTRUCTOR: *
     ****************/

    public ICC3D(){
        super("ICC3D version " + getVersion());
        setVisible(false);
        sessionManager = new SessionManager(this);

        System.out.println("ICC3D "+getVersion()+" loading.");

        Container c = getContentPane();
        c.setLayout(new FlowLayout());

        c.add(createGui());

        this.controlArea = new ControlArea();

        pack();
        setResizable(false);

        addWindowListener( new WindowAdapter(){
            public void windowClosing(WindowEvent e){
                destroy();
            }
        });
        setIconImage(image);
        // The window listener above routes closing through destroy(), which may decline to quit;
        // any other close operation would skip that check.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // Runs last, after the GUI is packed and the control area exists.
        loadPlugIns();
    }


    public static ICC3D getICC3D()
    {
        return icc3d;
    }

    public static JFrame getDialogParent()
    {
        return dialogParent;
    }

    /**************************************************************
     * This method loads all statically linked plug-ins at        *
     * the beginning so that they have a domain to interact with! *
     **************************************************************/
    private void loadPlugIns() {
        System.out.print(" #Loading plugins...");
        //Trying to load these classes forces the static init of the
        //individual ColorSpaces to occur here, before anything else.

        ColorSpaceManager.load(null);
        // ColorSpaceManager.load has already run once with null, before any splash exists; the
        // later call reports to the splash status text.
        splash = new Splash(this);
        // The splash runs on its own thread so it can keep updating while the remaining loads
        // block this one.
        new Thread(splash).start();
        ColorSpaceManager.load(splash.statusText);
        VisualizationManager.load(splash.statusText);

        InteractionManager.load(splash.statusText);
        ConstraintsManager.load(splash.statusText);

        MappingManager.load(splash.statusText);

        IconManager.load(splash.statusText); // must be run before the ModuleManager
        ModuleManager.load(splash.statusText);
        System.out.println(" [Done]");
    }

    /**
     * Destroy is always called when the user tries to exit the system. The
     * sessionView is checked for content, if anything is found, the user is
     * asked to confirm before the application quits.
     */
    public void destroy() {
        // 1 means quit. It becomes 0 when the user is asked and confirmYesNo returns anything but
        // 0 (yes): no, cancel or a closed question keep the application running.
        int reply=1;
        Image2D[] img = sessionManager.getImages();
        View3D[] v3d = sessionManager.getView3Ds();

        // With no open images and no 3D views, the application exits without asking.
        if (img.length > 0 || v3d.length > 0)
        {
            int opt = SystemManager.confirmYesNo("Quit", "Are you sure you want to quit?");
            if (opt != 0)
                reply = 0;
        }

        if (reply != 0)
        {
            // Exit the application
            System.exit(0);
        }
    }


    /**
     * This should be put into some type of about page.
     */
    public static void printHelp() {
        // Prints to the current System.out; main calls it before output goes to log.txt.
        System.out.println(
                "BMP file Handling:\n"+
                        "------------------------\n"+
                        "The BMP reader can read Version 2.x, 3.x and some 4.x BMP images.\n"+
                        "BMP images with 1, 4, 8, 24 bits can be read with this reader.\n"+
                        "Support for 16 and 32 bit images has also been implemented, although\n"+
                        "such images are not very common.\n"+
                        "Reading of compressed BMPs is supported. BI_RGB, BI_RLE8, BI_RLE4\n"+
                        "and BI_BITFIELDS compressions are handled.\n\n"+
                        "The BMP reader emits properties such as type of compression, bits\n"+
                        "per pixel etc. Use the getPropertyNames() method to get the names of\n"+
                        "all the properties emitted.\n"+
                        "\n"+
                        "BMP Limitations:"+
                        "+ Only the default RGB color space is supported.\n"+
                        "+ Alpha channels are not supported.\n"+
                        "BMP Writer:\n"+
                        "+ The BMP writer is capable of writing images in the Version 3\n"+
                        "format. Images which make use of a IndexColorModel with 2, 16,\t\n"+
                        "or 256 palette entries will be written in palette form.\n"+
                        "Compression is not supported.\n"
        );

        System.out.println(
                "FlashPIX file handling:\n"+
                        "------------------------\n"+
                        "A limited FlashPIX reader is provided that is capable of extracting\n"+
                        "a single resolution from a FlashPIX image file. Only simple FlashPix\n"+
                        "files are decoded properly.\n"+
                        "The image view object is ignored, and image property information is\n"+
                        "not exported.\n"+
                        "There is no FlashPIX writer.\n"
        );

        System.out.println(
                "GIF file handling:\n"+
                        "------------------------\n"+
                        "GIF files are read using the JDK's internal reader. There is no GIF\n"+
                        "writer. Due to a bug in the AWT GIF decoder, GIFs with a transparent\n"+
                        "background will be decoded as if their background were black.\n"+
                        "GIF files may not be read remotely, i.e., via RemoteImage, on hosts\n"+
                        "without window system access as the reader uses the AWT toolkit\n"+
                        "which requires window system access.\n"
        );

        System.out.println(
                "JPEG file handling:\n"+
                        "------------------------\n"+
                        "+ JPEG files are read and written using the classes found in the\n"+
                        "com.sun.image.codec.jpeg package of the JDK. A set of simple JAI\n"+
                        "wrapper classes around these classes is provided.\n"+
                        "+ The JPEG decoder cannot read abbreviated streams, either tables-only\n"+
                        "or image-only.\n"
        );

        System.out.println(
                "PNG file handling:\n"+
                        "------------------------\n"+
                        "All files in the PNGSuite test suite have been read and written\n"+
                        "successfully. See the documentation in\n"+
                        "com.sun.media.jai.codec.PNGDecodeParam and PNGEncodeParam for more\n"+
                        "information.\n"
        );
        System.out.println(
                "PNM file handling:\n"+
                        "------------------------\n"+
                        "PNM files may be read and written in both ASCII and raw formats. The\n"+
                        "encoder automatically selects between PBM (bitmap), PGM (grayscale)\n"+
                        "and PPM (RGB) files according to the number of bands and bit depth\n"+
                        "of the source image.\n"+
                        "Due to the limitations of the format, only images with 1 or 3 bands\n"+
                        "may be written.\n"
        );

        System.out.println(
                "TIFF file Handling:\n"+
                        "------------------------\n"+
                        "TIFF support has the following limitations:\n"+
                        "+ Bilevel-specific compressed formats may not be written. This\n"+
                        "includes CCITT Huffman (G3-1D), CCITT T.4 (G3-2D), and CCITT T.6\n"+
                        "(G4).\n"+
                        "+ LZW compressed format is not supported for the usual reason.\n"+
                        "+ Planar configuration (band sequential data) is not supported.\n"
        );
    }

    public ControlArea getControlArea()
    {
        return controlArea;
    }

    public static String getVersion()
    {
        return "1.2.9";
    }

    /*************************
     * Main and help method: *
     *************************/

    public static void main(String[] args) {

        // check that the necessary libraries are ok
        try {Class.forName("javax.media.j3d.Canvas3D");}      catch (Exception e) { SystemManager.displayError("Error", "Unable to locate Java3D"); }
        // As with the Java3D check above, a missing library only shows an error and start-up
        // continues.
        try {Class.forName("javax.media.jai.JAI");}           catch (Exception e) { SystemManager.displayError("Error", "Unable to locate Java Advanced Imaging"); }
        try {Class.forName("javax.media.datasink.DataSinkListener");}
        catch (Exception e) { SystemManager.displayError("Error", "Unable to find the Java Media Framework"); }

        // check that we can write to the current directory and that we are allowed to create files
        try {
            // Writing running.log tests write access in the working directory. A failure here is
            // the only start-up check that ends the process, with status 1.
            BufferedWriter out = new BufferedWriter(new FileWriter("running.log"));
            out.write("running");
            out.flush();
            out.close();
        } catch (Exception e) {
            SystemManager.displayError("Error", "Unable to write to the log files");
            System.exit(1);
        }

        // A single argument starting with '?' prints the help on the console and exits before the
        // frame is built.
        if (args.length==1 && args[0].charAt(0)=='?') {
            printHelp();
            System.exit(0);
        }

        // From here on System.out and System.err both go to log.txt, while earlier output stays on
        // the console. If the file cannot be opened, both keep their defaults.
        try {
            //Attach console to file
            PrintStream console = new PrintStream(new FileOutputStream("log.txt"));
            System.setErr(console);
            System.setOut(console);
        }
        catch (Exception e) {
            // keep the default console if the log file cannot be opened
        }


        // The reference is published for getICC3D() only after construction, including all plug-in
        // loading, has finished.
        icc3d = new ICC3D();
    }

    /***********************
     * Controller methods: *
     ***********************/

    /**
     * Creates the Gui for the ICC3D frame and all its buttons.
     * @return the JPanel containing the ICC3D frame
     */
    public JPanel createGui() {
        JPanel bigPanel = new JPanel();
        bigPanel.setLayout(new BorderLayout());
        bigPanel.setBorder(BorderFactory.createLoweredBevelBorder());

        // create the icon for this application at the left
        JPanel iccIcon = new JPanel();
        iccIcon.setBorder(BorderFactory.createLoweredBevelBorder());
        iccIcon.add(new JLabel(new ImageIcon("icc3dimg/icc3d-main.gif")));
        bigPanel.add(iccIcon, BorderLayout.WEST);


        JPanel optionPanel = new JPanel();
        optionPanel.setLayout(new BorderLayout());
        // The panel that will hold al the options (buttons)
        JPanel options = new JPanel();
        options.setBorder(BorderFactory.createTitledBorder(BorderFactory.createRaisedBevelBorder(), " Options: "));
        // Zero rows and one column, so the grid grows with each button and stacks them top to
        // bottom in the order added.
        options.setLayout(new GridLayout(0,1));

        openImage = new JButton("Open image", IconManager.getIcon("newsession"));
        openImage.setHorizontalAlignment(JButton.LEFT);
        openImage.addActionListener(this);
        options.add(openImage);

        open3D_View = new JButton("Open 3D view", IconManager.getIcon("newsession"));
        open3D_View.setHorizontalAlignment(JButton.LEFT);
        open3D_View.addActionListener(this);
        options.add(open3D_View);

        exit = new JButton("Exit", IconManager.getIcon("exit"));
        exit.setHorizontalAlignment(JButton.LEFT);
        exit.addActionListener(this);
        // Exit sits in its own panel at the bottom, apart from the option grid.
        JPanel exitPanel = new JPanel();
        exitPanel.add(exit);
        optionPanel.add(exitPanel, BorderLayout.SOUTH);

        // The button to open the about-box:
        aboutButton = new JButton("About", IconManager.getIcon("about"));
        aboutButton.addActionListener(this);
        aboutButton.setHorizontalAlignment(JButton.LEFT);
        options.add(aboutButton);

        optionPanel.add(options, BorderLayout.NORTH);

        bigPanel.add(optionPanel, BorderLayout.CENTER);
        return bigPanel;
    }

    /**
     * When selecting a button, this method will loop thru the different
     * buttons and depending on the button selected makes the correct
     * operation:
     * - Exit
     * - Open ImageView
     * - Open 3DView
     * - About-box
     * @param e the button to see which operation should be performed
     */
    public void actionPerformed(ActionEvent e) {
        // 4 things could happen:

        // exit the ICC system
        if (e.getSource() == exit)
        {
            // Buttons are matched by identity against the fields set in createGui(), and events
            // from any other source are ignored.
            destroy();
        }
        // Open an image.
        else if (e.getSource() == openImage)
        {
            sessionManager.newImage2D();
        }
        // Open the about box.
        else if (e.getSource() == aboutButton)
        {
            new About(this);
        }
        // Open the 3D view.
        else if (e.getSource() == open3D_View)
        {
            sessionManager.new3D_View();
        }
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

}
