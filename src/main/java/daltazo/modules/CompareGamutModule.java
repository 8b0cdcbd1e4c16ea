/*
 * Compares two gamuts picked from other modules' data. Each gamut is voxelised at a chosen
 * resolution by its own 3D visualization, and the two voxel sets are combined by a set operation.
 * A third visualization renders the centre of each resulting voxel, and the summed voxel volume is
 * shown. Slots 0, 1 and 2 of gamutData and visualization3D stand for A, B and the combined result.
 * initialize must run before getParameterPanel, because building the panel reads
 * visualizationNames and visualization3D. getSceneBranch returns an empty group until both gamuts
 * are chosen.
 */
package daltazo.modules;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.managers.IconManager;
import daltazo.managers.SystemManager;
import daltazo.managers.VisualizationManager;
import daltazo.modules.generic.GamutData;
import daltazo.modules.generic.Module;
import daltazo.utils.ColorSpaceConverter;
import daltazo.view3d.View3D;
import daltazo.visualizations.generic.Visualization3D;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.BitSet;
import java.util.Vector;

import javax.media.j3d.BranchGroup;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

/**
 * This class compares two gamuts, A and B.
 * Both gamuts are divided into a number of voxels
 * (the 'detail' - parameter) and the result of a set
 * operation on them is displayed:
 * <ul>
 * <li>A</li>
 * <li>B</li>
 * <li>A or B</li>
 * <li>A and B</li>
 * <li>A minus B</li>
 * <li>B minus A</li>
 * <li>A xor B</li>
 * </ul>
 * The volume of the result is shown as well.
 */
public class CompareGamutModule extends Module {
	/**
	 * Slot 0 renders gamut A, slot 1 gamut B and slot 2 the combined result; each slot is swapped
	 * by its own combo box.
	 */
	private Visualization3D[] visualization3D;
	/**
	 * Names and instances in the same slot share indices, so the indexOf of a selected name picks
	 * the matching instance in visualizations.
	 */
	private Vector[] visualizationNames;
	private Vector[] visualizations;
	/**
	 * Entries 0 and 1 hold the raw point arrays of A and B, read as coordinate triples (length/3
	 * points); each stays null until picked from a popup menu.
	 */
	private float[][] gamutData;
	private ColorSpace3D labColorSpace3D;
	private JPanel parameterPanel = null;
	private JSplitPane jsp;
	private JComboBox modeBox;
	private JComboBox gamutCombo;
	private JComboBox gamutCombo1;
	private JComboBox gamutCombo2;
	private JComboBox quantize;
	private JLabel gamutVolume;
	private JButton gamut1;
	private JButton gamut2;
	private View3D view3D;
	private JMenuItem[] items;
	/**
	 * dataItems is a compacted list of usable gamut arrays; modToItemIndex maps each module index
	 * to its position there, or -1 when the module gives no usable data.
	 */
	private float[][] dataItems;
	private int[] modToItemIndex;
	private JTabbedPane tabs;
	private JSplitPane aSplit;
	private JSplitPane bSplit;
	private JSplitPane cSplit;

	private void createParameterPanel() {			
		aSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		aSplit.setBorder(BorderFactory.createEmptyBorder());		
		aSplit.setEnabled(false);
		bSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		bSplit.setBorder(BorderFactory.createEmptyBorder());		
		bSplit.setEnabled(false);
		cSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		cSplit.setBorder(BorderFactory.createEmptyBorder());		
		cSplit.setEnabled(false);
		tabs = new JTabbedPane();
		tabs.addTab("A", aSplit);
		tabs.addTab("B", bSplit);
		tabs.addTab("Combined", cSplit);
		parameterPanel = new JPanel(new BorderLayout());
		jsp = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		jsp.setBorder(BorderFactory.createEmptyBorder());		
		jsp.setEnabled(false);
		jsp.setBottomComponent(tabs);
		gamut1 = new JButton("(Gamut A)");
		gamut2 = new JButton("(Gamut B)");
		quantize=new JComboBox(new String[]{"16", "32", "48", "64", "96", "128"});
		modeBox=new JComboBox(new String[]{"A",
										   "B",
										   "A or B",
										   "A and B", 
										   "A minus B",
										   "B minus A",
										   "A xor B"});
		// The mode is read straight from modeBox in getSceneBranch, so a selection takes effect on
		// the next scene build.
		modeBox.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent ie){
			}
		});
		gamut1.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
				// A module qualifies only if it casts to GamutData and returns more than 5 values
				// (at least two triples); any exception, such as a failed cast, marks it -1. E.g.
				// modules [plain, G1, G2] give modToItemIndex [-1, 0, 1] and cnt 2.
				Module modules[] = view3D.getModuleManager().getModules();
				dataItems = new float[modules.length][];
				modToItemIndex = new int[modules.length];
				int cnt = 0;
				for (int i = 0; i < modules.length; i++) {
					try {
						float data[] = ((GamutData) modules[i]).getData();
						if ((data!=null)&&(data.length>5)) { 
							dataItems[cnt] = data;
							modToItemIndex[i] = cnt++;
						}
						else modToItemIndex[i] = -1;
					} catch (Exception e) {
						modToItemIndex[i] = -1;
					}
				}
				if (cnt==0){
					SystemManager.displayError("Error",
						"No gamut source available. Please add a gamut module."
					);
					return;
				}
				JPopupMenu menu = new JPopupMenu("Gamut source");
				items = new JMenuItem[cnt];
				// k advances in module order, the same order used to fill dataItems, so items[k]
				// and dataItems[k] describe the same source.
				for (int k=0,i = 0; i < modules.length; i++) {
					if (modToItemIndex[i] >= 0) {
						items[k++] = new JMenuItem(((GamutData) modules[i]).getFileName(), modules[i].getIcon()); 
					}
				}
				for (int i = 0; i < items.length; i++) {
					menu.add(items[i]);
					items[i].addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent actionEvent) {
							JMenuItem source = (JMenuItem) actionEvent.getSource(); 
													
							// The clicked item is found by identity in items; its index selects
							// the matching array in dataItems.
							for (int i = 0; i < items.length; i++) {
								if (items[i] == source) {
									gamutData[0] = dataItems[i];
									gamut1.setText("Gamut A");
								}
							}
						}
					});
				}
				menu.show(gamut1, 0, 0);
			}
		});
		// Same popup procedure as for gamut A, but the choice is stored in slot 1.
		gamut2.addActionListener(new ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
				Module modules[] = view3D.getModuleManager().getModules();
				dataItems = new float[modules.length][];
				modToItemIndex = new int[modules.length];
				int cnt = 0;
				for (int i = 0; i < modules.length; i++) {
					try {
						float data[] = ((GamutData) modules[i]).getData();
						if ((data!=null)&&(data.length>5)) { 
							dataItems[cnt] = data;
							modToItemIndex[i] = cnt++;
						}
						else modToItemIndex[i] = -1;
					} catch (Exception e) {
						modToItemIndex[i] = -1;
					}
				}
				if (cnt==0){
					SystemManager.displayError("Error",
						"No gamut source available. Please add a gamut module."
					);
					return;
				}
				JPopupMenu menu = new JPopupMenu("Gamut source");
				items = new JMenuItem[cnt];
				for (int k=0,i = 0; i < modules.length; i++) {
					if (modToItemIndex[i] >= 0) {
						items[k++] = new JMenuItem(((GamutData) modules[i]).getFileName(), modules[i].getIcon()); 
					}
				}
				for (int i = 0; i < items.length; i++) {
					menu.add(items[i]);
					items[i].addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent actionEvent) {
							JMenuItem source = (JMenuItem) actionEvent.getSource(); 
													
							for (int i = 0; i < items.length; i++) {
								if (items[i] == source) {
									gamutData[1] = dataItems[i];
									gamut2.setText("Gamut B");
								}
							}
						}
					});
				}
				menu.show(gamut2, 0, 0);
			}
		});
		// Nested BorderLayout panels stack the rows top to bottom: button A, button B, Display,
		// Detail, Volume.
		JPanel parameters1 = new JPanel(new BorderLayout());
		parameters1.add(gamut1,BorderLayout.NORTH);
		JPanel parameters2 = new JPanel(new BorderLayout());
		parameters2.add(gamut2,BorderLayout.NORTH);
		parameters1.add(parameters2,BorderLayout.SOUTH);
		JPanel parameters3 = new JPanel(new GridLayout(1,2));
		parameters3.add(new JLabel("Display"));
		parameters3.add(modeBox);
		JPanel parameters4 = new JPanel(new BorderLayout());
		parameters4.add(parameters3,BorderLayout.NORTH);
		parameters2.add(parameters4,BorderLayout.SOUTH);
		JPanel parameters5 = new JPanel(new GridLayout(1,2));
		parameters5.add(new JLabel("Detail"));
		parameters5.add(quantize);
		JPanel parameters6 = new JPanel(new BorderLayout());
		parameters6.add(parameters5,BorderLayout.NORTH);
		parameters4.add(parameters6,BorderLayout.SOUTH);
		gamutVolume = new JLabel("0");
		gamutVolume.setHorizontalAlignment(SwingConstants.RIGHT);
		JPanel parameters7 = new JPanel(new GridLayout(1,2));
		parameters7.add(new JLabel("Volume"));
		parameters7.add(gamutVolume);
		JPanel parameters8 = new JPanel(new BorderLayout());
		parameters8.add(parameters7,BorderLayout.NORTH);
		parameters6.add(parameters8,BorderLayout.SOUTH);
		// The default indices (1 here, 3 for A and B) match the instances that initialize placed
		// in visualization3D. They are set before the listener is added, so no event fires for
		// them.
		gamutCombo=new JComboBox(visualizationNames[2]);
		gamutCombo.setSelectedIndex(1);
		gamutCombo.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent ie){
				String str = (String) gamutCombo.getSelectedItem();
				// Looks up the chosen visualization by name and shows its parameter panel under
				// the combo box.
				visualization3D[2] = (Visualization3D)visualizations[2].elementAt(visualizationNames[2].indexOf(str));
				cSplit.setBottomComponent(visualization3D[2].getParameterPanel());
			}
		});
		gamutCombo1=new JComboBox(visualizationNames[0]);
		gamutCombo1.setSelectedIndex(3);
		gamutCombo1.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent ie){
				String str = (String) gamutCombo1.getSelectedItem();
				visualization3D[0] = (Visualization3D)visualizations[0].elementAt(visualizationNames[0].indexOf(str));
				aSplit.setBottomComponent(visualization3D[0].getParameterPanel());
			}
		});
		gamutCombo2 = new JComboBox(visualizationNames[1]);
		gamutCombo2.setSelectedIndex(3);
		gamutCombo2.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent ie){
				String str = (String) gamutCombo2.getSelectedItem();
				visualization3D[1] = (Visualization3D)visualizations[1].elementAt(visualizationNames[1].indexOf(str));
				bSplit.setBottomComponent(visualization3D[1].getParameterPanel());
			}
		});
		aSplit.setTopComponent(gamutCombo1);
		aSplit.setBottomComponent(visualization3D[0].getParameterPanel());
		bSplit.setTopComponent(gamutCombo2);
		bSplit.setBottomComponent(visualization3D[1].getParameterPanel());
		cSplit.setTopComponent(gamutCombo);
		cSplit.setBottomComponent(visualization3D[2].getParameterPanel());
		JPanel topPanel=new JPanel(new FlowLayout());
		topPanel.add(parameters1);
		jsp.setTopComponent(topPanel);
		parameterPanel.add(jsp,BorderLayout.CENTER);
	}

	/**
	 * Resets the volume label first, so it reads 0 whenever an empty group is returned.
	 */
	public BranchGroup[] getSceneBranch() {
		gamutVolume.setText("0");
		if (gamutData[0]==null) return new BranchGroup[]{new BranchGroup()};
		if (gamutData[1]==null) return new BranchGroup[]{new BranchGroup()};
		// Row 0 keeps the data as given, which is converted from Lab; row 1 holds it in the
		// current display colour space. cs tags each row with its space, and the colours come from
		// row 1.
		float[][] ldata = new float[2][]; 
		ldata[0]=gamutData[0];
		ldata[1]=ColorSpaceConverter.convert(gamutData[0],labColorSpace3D,view3D.getColorSpaceManager().getColorSpace3D());
		ColorSpace3D[] cs = new ColorSpace3D[2];
		cs[0]=labColorSpace3D;
		cs[1]=view3D.getColorSpaceManager().getColorSpace3D();
		// The returned scene is discarded here; only the voxel set read from this same instance
		// below is used.
		visualization3D[0].createGamutObject(gamutData[0].length/3,
			ldata,
			view3D.getColorSpaceManager().getColorSpace3D().toSRGB(ldata[1]),
			cs, view3D
		);
		float[][] ldata2 = new float[2][]; 
		ldata2[0]=gamutData[1];
		ldata2[1]=ColorSpaceConverter.convert(gamutData[1],labColorSpace3D,view3D.getColorSpaceManager().getColorSpace3D());
		ColorSpace3D[] cs2 = new ColorSpace3D[2];
		cs2[0]=labColorSpace3D;
		cs2[1]=view3D.getColorSpaceManager().getColorSpace3D();
		visualization3D[1].createGamutObject(gamutData[1].length/3,
			ldata2,
			view3D.getColorSpaceManager().getColorSpace3D().toSRGB(ldata2[1]),
			cs2, view3D
		);
		// The Detail value is the number of voxels per axis, e.g. 32 gives 32*32*32 = 32768
		// voxels.
		int q = Integer.parseInt(quantize.getSelectedItem().toString());
		BitSet vox1 = visualization3D[0].getVoxel(q);
		BitSet vox2 = visualization3D[1].getVoxel(q);
		// The operations change vox1 in place. For B and B minus A the result is moved into vox1,
		// so all later code reads vox1 only. E.g. with A={0,1,2} and B={1,2,3}: or gives
		// {0,1,2,3}, and gives {1,2}, A minus B gives {0}, B minus A gives {3}, xor gives {0,3}.
		if (modeBox.getSelectedIndex()==0){
			//A
		}
		if (modeBox.getSelectedIndex()==1){
			//B
			vox1=vox2;
		}
		if (modeBox.getSelectedIndex()==2){
			//A or B
			vox1.or(vox2);
		}
		if (modeBox.getSelectedIndex()==3){
			//A and B
			vox1.and(vox2);
		}
		if (modeBox.getSelectedIndex()==4){
			//A minus B
			vox1.andNot(vox2);
		}
		if (modeBox.getSelectedIndex()==5){
			//B minus A
			vox2.andNot(vox1);
			vox1=vox2;
		}
		if (modeBox.getSelectedIndex()==6){
			//A xor B
			vox1.xor(vox2);
		}
		// Counts the set bits below length(). If none are set, an empty group is returned and the
		// label keeps 0.
		int numIn=0;
		for (int i=0;i<vox1.length();i++) if (vox1.get(i)) numIn++;
		if (numIn<1) return new BranchGroup[]{new BranchGroup()};
		// The offset is half a voxel width in the unit cube, so points sit at voxel centres: q=16
		// gives off=0.03125, so i=0 maps to 0.03125 and i=15 to 0.96875.
		float off =0.5f/(q);
		float[][] pos = new float[2][numIn*3];
		int idx=0;
		// A unit-cube voxel is scaled by the display space's per-axis scale: a scale of
		// (100,200,200) with q=16 gives 6.25*12.5*12.5 = 976.5625 per voxel.
		float[] dl=cs2[1].getScale();
		float voxVol=(dl[0]/((float)q))*(dl[1]/((float)q))*(dl[2]/((float)q));
		float vol = 0f;
		// one point at the centre of every selected voxel
		for (int i=0;i<q;i++)for (int j=0;j<q;j++)for (int k=0;k<q;k++){
			// The bit index puts i slowest: for q=16, (1,2,3) is 256+32+3 = 291.
			if (vox1.get(i*q*q+j*q+k)){
				vol+=voxVol;
				// Both rows of pos get the same coordinates.
				pos[1][idx*3]=pos[0][idx*3]=((float)i)/((float)(q))+off;
				pos[1][idx*3+1]=pos[0][idx*3+1]=((float)j)/((float)(q))+off;
				pos[1][idx*3+2]=pos[0][idx*3+2]=((float)k)/((float)(q))+off;
				idx++;
			}
		}
		gamutVolume.setText(Float.toString(vol));
		// Colours come from the voxel centres through the display space, and both rows are tagged
		// with that space.
		byte[] col=view3D.getColorSpaceManager().getColorSpace3D().toSRGB(pos[0]);
		ColorSpace3D cs3[] = new ColorSpace3D[2];
		cs3[0]=view3D.getColorSpaceManager().getColorSpace3D();
		cs3[1]=view3D.getColorSpaceManager().getColorSpace3D();
		return visualization3D[2].createGamutObject(numIn, pos, col, cs3, view3D);
	}

	/**
	 * Built on first request.
	 */
	public Component getParameterPanel() {
		if (parameterPanel == null) {
			createParameterPanel();
		}
		return parameterPanel;
	}

	public int getPriority() {
		return 100;
	}

	public String getName() {
		return "Gamut comparison";
	}

	public boolean existsAsDefault() {
		return false;
	}

	public boolean userAdd() {
		return true;
	}

	public boolean userRemove() {
		return true;
	}

	public Icon getIcon() {
		return IconManager.getIcon("gamutscompared");
	}

	/**
	 * The visualization lists are handed to Visualization3D.deInitialize before the field is
	 * nulled, since those calls read it.
	 */
	public void deInitialize() {
		gamut1 = null;		
		gamut2 = null;		
		gamutCombo = null;
		gamutCombo1 = null;	
		gamutCombo2 = null;
		gamutData = null;		
		jsp = null;	
		labColorSpace3D = null;		
		modeBox = null;	
		parameterPanel = null;
		quantize = null;
		view3D = null;
		visualization3D = null;
		visualizationNames = null;
		Visualization3D.deInitialize(visualizations[0]);
		Visualization3D.deInitialize(visualizations[1]);
		Visualization3D.deInitialize(visualizations[2]);		
		visualizations=null;
	}

	/**
	 * Each slot gets its own lists, filled by separate getVisualization calls per name. The
	 * defaults take index 3 for A and B and index 1 for the combined view, so at least four
	 * visualizations are needed.
	 */
	public boolean initialize(View3D view3D) {
		this.view3D = view3D;
		labColorSpace3D = ColorSpaceManager.getColorSpace("Lab");
		gamutData=new float[2][];
		visualizationNames=new Vector[3];
		visualizationNames[0] = new Vector();
		visualizationNames[1] = new Vector();
		visualizationNames[2] = new Vector();
		visualizations=new Vector[3];
		visualizations[0] = new Vector();
		visualizations[1] = new Vector();
		visualizations[2] = new Vector();
		String[] names = VisualizationManager.getNames();
		for (int i=0;i<names.length;i++) {
				visualizationNames[0].add(names[i]);
				visualizationNames[1].add(names[i]);
				visualizationNames[2].add(names[i]);
				visualizations[0].add(VisualizationManager.getVisualization(names[i]));
				visualizations[1].add(VisualizationManager.getVisualization(names[i]));
				visualizations[2].add(VisualizationManager.getVisualization(names[i]));
		}
		visualization3D = new Visualization3D[3];
		visualization3D[0] = (Visualization3D)visualizations[0].elementAt(3);
		visualization3D[1] = (Visualization3D)visualizations[1].elementAt(3);
		visualization3D[2] = (Visualization3D)visualizations[2].elementAt(1);
		visualization3D[0].getParameterPanel();
		visualization3D[1].getParameterPanel();
		return true;
	}

	/**
	 * The non-short-circuit & runs checkParams on all three visualizations even when one fails;
	 * the leading true has no effect.
	 */
	public boolean readyForUpdate() {
		return (true &
						visualization3D[0].checkParams() &
						visualization3D[1].checkParams() &
						visualization3D[2].checkParams()
		);
	}	
}
