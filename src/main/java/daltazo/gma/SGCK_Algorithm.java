package daltazo.gma;

import daltazo.colorspaces.generic.ColorSpace3D;
import daltazo.gma.generic.GamutMappingAlgorithm;
import daltazo.image2d.ImageCanvas2D;
import daltazo.managers.SystemManager;
import daltazo.pickable.MovingObject;
import daltazo.pickable.PickableObject;
import daltazo.triangulation.GamutBoundaryPoint;
import daltazo.triangulation.Plane;
import daltazo.triangulation.Tetrahedron;
import daltazo.visualizations.ImprovedSegmentMaxima;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;

import javax.media.j3d.GeometryArray;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Vector3f;

public class SGCK_Algorithm extends GamutMappingAlgorithm {

    private float factor = 0.90f;
    //Componentes de la interfaz del algoritmo (panel, sliders, etc.)

    private JPanel parameterPanel;

    private JSlider factorSlider;

    private JTextField factorField;
    //Datos experimentales usados para la transici?n suave de la Luminosidad.
    //Cada fila contiene la media y la desviaci?n t?pica de la gaussiana usada
    //para construir la curva de luminosidad; la fila se elige seg?n la
    //luminosidad m?nima de la gamut de destino.
    private static final float table[][] = {

        {
        53.7f, 43.0f
        },


        {
            56.8f, 40.0f
        },

        {
            58.2f, 35.0f
        },


        {
            60.6f, 34.5f
        },


    };

    //Array para guardar los valores de la curva de mapeo de luminosidad. 
    private float[] lut;

    //Variables usadas para salvar el contenido de lut. Estos valores
    //se guardan en variables para acceder a ellos homogeneamente desde los
    //m?todos mapLightness() y changeLightness().    
    private float maxLightness, minLightness;

    private float maxRange, minRange;

    //-----------------------------------------------------------------------------    
    /**
     * Realiza el mapeo de los diferentes elementos representados en la escena.
     *
     * @param movingObject Objeto movil de la escena.
     * @param gamutTetrahedrons Tetraedros delimitadores de la destination gamut.
     * @param sourceTetrahedrons Tetraedros que delimitan la source gamut.
     */
    public void map(MovingObject movingObject,
            Tetrahedron[] gamutTetrahedrons, Tetrahedron sourceTetrahedrons[]) {

        // The algorithm needs a tetrahedral source gamut, so nothing is mapped without one.
        if (sourceTetrahedrons == null) {
            SystemManager.displayError("Error", "Source gamut representation is not suitable for this algorithm");
            return;
        }
        boolean imageMode = (movingObject.getImage2D() != null);
        boolean objectMode = (movingObject.getObjects() != null);
        ColorSpace3D cSpace = movingObject.getColorSpace();
        PickableObject[] objects = movingObject.getObjects();
        GeometryArray[] myStrips = movingObject.getGeometryArrays();
        float[] scale = cSpace.getScale();

        //Initializes the LUT data from the source and destination gamuts
        initializeLUT(sourceTetrahedrons, gamutTetrahedrons);

        // Without geometry strips, object positions are packed into one flat xyz array, mapped and
        // converted to sRGB in a single batch, then written back into each object's position and
        // colour.
        if (objectMode && ((myStrips == null) || (myStrips.length == 0))) {
            // The buffer is reused across calls and only reallocated when the needed length
            // changes.
            if ((temporaryStorage == null) || (temporaryStorage.length != objects.length * 3)) {
                temporaryStorage = new float[objects.length * 3];
            }
            for (int i = 0; i < objects.length; i++) {
                float XYZ[] = objects[i].getPositionReference();
                temporaryStorage[i * 3] = XYZ[0];
                temporaryStorage[i * 3 + 1] = XYZ[1];
                temporaryStorage[i * 3 + 2] = XYZ[2];
            }
            map(temporaryStorage, scale, sourceTetrahedrons, gamutTetrahedrons);
            byte colors[] = cSpace.toSRGB(temporaryStorage);
            for (int i = 0; i < objects.length; i++) {
                byte color[] = objects[i].getColorReference();
                color[0] = colors[i * 3];
                color[1] = colors[i * 3 + 1];
                color[2] = colors[i * 3 + 2];
                float vect[] = objects[i].getPositionReference();
                vect[0] = temporaryStorage[i * 3];
                vect[1] = temporaryStorage[i * 3 + 1];
                vect[2] = temporaryStorage[i * 3 + 2];
                objects[i].updatePosition();
                objects[i].updateColor();
            }
        } else if (myStrips != null) {
            // With strips present, object positions are mapped in place one by one and their
            // colours follow; the strips below show them.
            if (objectMode) {
                for (int i = 0; i < objects.length; i++) {
                    map(objects[i].getPositionReference(), scale, sourceTetrahedrons, gamutTetrahedrons);
                    System.arraycopy(cSpace.toSRGB(objects[i].getPositionReference()), 0, objects[i].getColorReference(), 0, 3);
                }
            }
            for (int j = 0; j < myStrips.length; j++) {
                int size = myStrips[j].getVertexCount();
                if ((temporaryStorage == null) || (temporaryStorage.length != size * 3)) {
                    temporaryStorage = new float[size * 3];
                }
                // Strip vertices are read, mapped and written back, and their colours are
                // recomputed from the mapped coordinates.
                myStrips[j].getCoordinates(0, temporaryStorage);
                map(temporaryStorage, scale, sourceTetrahedrons, gamutTetrahedrons);
                myStrips[j].setCoordinates(0, temporaryStorage);
                myStrips[j].setColors(0, cSpace.toSRGB(temporaryStorage));
            }
        }

        if (imageMode) {
            ImageCanvas2D image = movingObject.getImage2D().getImageCanvas2D();

            boolean[] updateVector = image.getDirtyColors();
            float imageColors[] = movingObject.getColors();

            //Marca todos los colores de la imagen para actualizar
            Arrays.fill(updateVector, true);

            map(imageColors, scale, sourceTetrahedrons, gamutTetrahedrons);

            //Convierte a XYZ
            cSpace.toCIEXYZ(imageColors, image.getXYZ_Colors(), updateVector);

            image.imageUpdate();
        }
    }

    //Devuelve el nombre del algoritmo
    public String getName() {
        return "SGCK";
    }

    public int getPriority() {
        return 8;
    }

    //-----------------------------------------------------------------------------
    /**
     * Aplica el mapeo de luminosidad a los puntos de un contorno de gamut.
     *
     * @param brightnessPoints Lista de puntos GamutBoundaryPoint cuya
     * luminosidad se modifica.
     */
    private final void mapLightness(ArrayList brightnessPoints) {
        GamutBoundaryPoint brightnessPoint = null;
        float chroma;
        for (int l = 0; l < brightnessPoints.size(); l++) {
            brightnessPoint = (GamutBoundaryPoint) brightnessPoints.get(l);

            // Boundary chroma may be signed by side of the axis, so its magnitude is used for the
            // weight. Point lightness is on 0..100 here, while the helpers work on 0..1.
            chroma = Math.abs(brightnessPoint.chroma);
            brightnessPoint.y = 100.0f * chromaDependentLightness(chroma,
                    brightnessPoint.y / 100.0f,
                    sigmoidalLightness(brightnessPoint.y / 100.0f, maxLightness, minLightness, lut, lut.length - 1));
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Mapea los puntos dados de una source a una destination gamut.
     *
     * @param coords Vector de puntos expresados en la source gamut que se
     * desean proyectar en la destination gamut.
     * @param scale Vector que contiene los factores multiplicadores.
     * @param sourceTetrahedrons Tetraedros de la source gamut.
     * @param gamutTetrahedrons Tetraedros de la destination gamut.
     */
    private final void map(float coords[], float scale[],
            Tetrahedron[] sourceTetrahedrons,
            Tetrahedron gamutTetrahedrons[]) {

        int nColors = coords.length / 3;
        Vector3f centralAxis = new Vector3f(0.5f, 0.5f, 0.5f);
        Vector3f position = new Vector3f();
        Vector3f top = new Vector3f();
        ArrayList otherValues = new ArrayList();
        ArrayList brightnessValues = new ArrayList();
        Plane rectangularCut = new Plane();
        float pointChroma, cuspLightness, chroma;
        int i;
        float newComplement;
        // Tetraedros iniciales para la busqueda de cada punto
        Tetrahedron sourceInitialTetrahedron = sourceTetrahedrons[0],
                initialTetrahedron = gamutTetrahedrons[0];

        for (int p = 0; p < nColors; p++) {
            i = p * 3;

            // Desplaza ligeramente los puntos situados sobre el eje acromatico
            while ((coords[i] == 0.5) || (coords[i + 2] == 0.5)) {
                coords[i] += (Math.random() - 0.5) / 1000000.0;
                coords[i + 2] += (Math.random() - 0.5) / 1000000.0;
            }

            // Each search starts from the tetrahedron found for the previous point, so
            // neighbouring colours in the array are found quickly.
            sourceInitialTetrahedron = sourceInitialTetrahedron.findSegmentTetrahedron2(null,
                    coords[i], coords[i + 1], coords[i + 2]);

            initialTetrahedron = initialTetrahedron.findSegmentTetrahedron2(null,
                    coords[i], coords[i + 1], coords[i + 2]);

            chroma = chroma(coords[i], coords[i + 1], coords[i + 2], scale);
            // Lightness is remapped before the hue plane is built, so the later boundary search
            // and compression work on the remapped lightness.
            newComplement = sigmoidalLightness(coords[i + 1], maxLightness, minLightness, lut, lut.length - 1);
            coords[i + 1] = chromaDependentLightness(chroma, coords[i + 1], newComplement);

            // The point is spread out by 10 around the centre (0.5,0.5,0.5). This keeps the three
            // plane points well apart before they define the cut.
            position.x = (0.5f + (coords[i] - 0.5f) * 10.0f);
            position.y = (0.5f + (coords[i + 1] - 0.5f) * 10.0f);
            position.z = (0.5f + (coords[i + 2] - 0.5f) * 10.0f);
            top.x = (position.x);
            // Raising y by 0.5 keeps position, centre and top from being collinear, so the cut is
            // the vertical plane through the axis and this hue.
            top.y = (position.y + 0.5f);
            top.z = (position.z);
            // copy current vector to p2 and add a relative high value to y to guarantee that
            // a plane can be defined
            rectangularCut.set(position, centralAxis, top);
            float hue = ImprovedSegmentMaxima.hue(position.x, position.z);
            GamutBoundaryPoint.release(otherValues);
            otherValues.clear();

            if (!Tetrahedron.findBoundary(rectangularCut, gamutTetrahedrons, initialTetrahedron,
                    otherValues, scale, (coords[i] > 0.5f), (coords[i + 2] > 0.5f), hue)) {
                SystemManager.displayError("Error", "Unable to find the gamut boundary");
            } else {

                // Luminosidad del cusp del contorno
                cuspLightness = GamutBoundaryPoint.getCusp(otherValues);

                // Prepares the calculations
                float temp1 = (coords[i] - 0.5f) * scale[0];
                float temp2 = (coords[i + 2] - 0.5f) * scale[2];
                pointChroma = (float) Math.sqrt(temp1 * temp1 + temp2 * temp2);
                float realLevel = coords[i + 1] * scale[1];
                // The ray direction (chromaRay, levelRay) points from (pointChroma, realLevel) to the
                // cusp lightness on the axis. d is the length of that ray and a is the distance
                // from the axis point to the destination boundary along it.
                float chromaRay = -pointChroma;
                float levelRay = cuspLightness - realLevel;

                // Interseccion del rayo hacia el cusp con el contorno
                GamutBoundaryPoint resultPoint = Tetrahedron.findExtremeIntersection(otherValues, pointChroma, realLevel, chromaRay, levelRay);
                if (resultPoint == null) {
                    SystemManager.displayError("Error", "Unable to find the gamut boundary intersection point");
                } else {

                    temp1 = (resultPoint.y - cuspLightness);
                    temp2 = resultPoint.chroma;
                    float a = (float) Math.sqrt(temp1 * temp1 + temp2 * temp2);
                    float d = (float) Math.sqrt(chromaRay * chromaRay + levelRay * levelRay);
                    // points close enough to the cusp are not compressed
                    if (d < factor * a) {
                    } else {
                        GamutBoundaryPoint.release(brightnessValues);
                        brightnessValues.clear();

                        if (!Tetrahedron.findBoundary(rectangularCut, sourceTetrahedrons, sourceInitialTetrahedron,
                                brightnessValues, scale, (coords[i] > 0.5f), (coords[i + 2] > 0.5f), hue)) {
                            SystemManager.displayError("Error", "Unable to find the gamut boundary");
                        } else {

                            // Aplica el mapeo de luminosidad al contorno
                            mapLightness(brightnessValues);

                            GamutBoundaryPoint mappedPoint = Tetrahedron.findExtremeIntersection(brightnessValues, pointChroma, realLevel, chromaRay, levelRay);
                            if (mappedPoint == null) {
                                SystemManager.displayError("Error", "Unable to find the gamut boundary intersection point");
                            } else {

                                // Corrects the current intersection point according to factor
                                float b = (float) Math.sqrt((mappedPoint.y - cuspLightness) * (mappedPoint.y - cuspLightness)
                                        + mappedPoint.chroma * mappedPoint.chroma);
                                // When both the point and the source boundary lie inside the
                                // destination distance a, the point is left unchanged.
                                if ((d < a) && (b < a)) // no clipping needed
                                {
                                } else {
                                    // Distances in [factor*a, b] are mapped linearly onto
                                    // [factor*a, a]. For example, with factor 0.9, a = 10, b = 20
                                    // and d = 15 the result is 9 + 6*0.1*10/11 ≈ 9.545. When b
                                    // equals factor*a the division yields infinity or NaN, and the
                                    // clamps below turn infinity into a or factor*a.
                                    float newDistance = factor * a + (d - factor * a) * (1.0f - factor) * a / (b - factor * a);
                                    if (newDistance > a) {
                                        newDistance = a;
                                    } else if (newDistance < factor * a) {
                                        newDistance = factor * a;
                                    }

                                    // The destination boundary point is moved along its own ray to the
                                    // new distance. Then getVector turns it back into coordinates
                                    // for this hue.
                                    resultPoint.y = cuspLightness + temp1 * newDistance / a;
                                    resultPoint.chroma = temp2 * newDistance / a;
                                    Vector3f newPoint = resultPoint.getVector(hue, scale);
                                    coords[i + 0] = newPoint.x;
                                    coords[i + 1] = newPoint.y;
                                    coords[i + 2] = newPoint.z;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    //-----------------------------------------------------------------------------

    /**
     * Aplica el mapeo de Luminosidad.
     *
     * @param coords Vector de puntos a los que se aplica el mapeo.
     * @param scale Vector que contiene los multiplicadores a aplicar en cada
     * eje.
     */
    private final void changeLightness(float coords[], float[] scale) {

        int i;
        int nColors = coords.length / 3;
        for (int p = 0; p < nColors; p++) {

            i = p * 3;
            // Changes the lightness to match the aproximate simgoidal function.

            float chroma = chroma(coords[i], coords[i + 1], coords[i + 2], scale);
            float newY = sigmoidalLightness(coords[i + 1], maxLightness, minLightness, lut, lut.length - 1);
            coords[i + 1] = chromaDependentLightness(chroma, coords[i + 1], newY);

        }
    }
    //-----------------------------------------------------------------------------    

    private final void initializeLUT(Tetrahedron[] sourceTetrahedrons, Tetrahedron[] gamutTetrahedrons) {
        //Variables usadas para almacenar la luminosidad m?xima y m?nima de
        //ambas gamuts.

        float minKeyA = sourceTetrahedrons[0].cornerpos0_1;
        float maxKeyA = sourceTetrahedrons[0].cornerpos0_1;
        float minKeyB = gamutTetrahedrons[0].cornerpos0_1;
        float maxKeyB = gamutTetrahedrons[0].cornerpos0_1;

        // Each tetrahedron corner's second coordinate is treated as lightness in 0..1. The else-if
        // is enough because the first corner sets both min and max.
        for (int i = 0; i < sourceTetrahedrons.length; i++) {

            //Obtiene la luminosidad m?xima
            if (sourceTetrahedrons[i].cornerpos0_1 > maxKeyA) {
                maxKeyA = sourceTetrahedrons[i].cornerpos0_1;

            } //Obtiene la luminosidad m?nima
            else if (sourceTetrahedrons[i].cornerpos0_1 < minKeyA) {
                minKeyA = sourceTetrahedrons[i].cornerpos0_1;
            }

            if (sourceTetrahedrons[i].cornerpos1_1 > maxKeyA) {
                maxKeyA = sourceTetrahedrons[i].cornerpos1_1;
            } else if (sourceTetrahedrons[i].cornerpos1_1 < minKeyA) {
                minKeyA = sourceTetrahedrons[i].cornerpos1_1;
            }

            if (sourceTetrahedrons[i].cornerpos2_1 > maxKeyA) {
                maxKeyA = sourceTetrahedrons[i].cornerpos2_1;
            } else if (sourceTetrahedrons[i].cornerpos2_1 < minKeyA) {
                minKeyA = sourceTetrahedrons[i].cornerpos2_1;
            }

            if (sourceTetrahedrons[i].cornerpos3_1 > maxKeyA) {
                maxKeyA = sourceTetrahedrons[i].cornerpos3_1;
            } else if (sourceTetrahedrons[i].cornerpos3_1 < minKeyA) {
                minKeyA = sourceTetrahedrons[i].cornerpos3_1;
            }
        }

        for (int i = 0; i < gamutTetrahedrons.length; i++) {

            //Obtiene la luminosidad m?xima
            if (gamutTetrahedrons[i].cornerpos0_1 > maxKeyB) {
                maxKeyB = gamutTetrahedrons[i].cornerpos0_1;
            } //Obtiene la luminosidad m?nima
            else if (gamutTetrahedrons[i].cornerpos0_1 < minKeyB) {
                minKeyB = gamutTetrahedrons[i].cornerpos0_1;
            }

            if (gamutTetrahedrons[i].cornerpos1_1 > maxKeyB) {
                maxKeyB = gamutTetrahedrons[i].cornerpos1_1;
            } else if (gamutTetrahedrons[i].cornerpos1_1 < minKeyB) {
                minKeyB = gamutTetrahedrons[i].cornerpos1_1;
            }

            if (gamutTetrahedrons[i].cornerpos2_1 > maxKeyB) {
                maxKeyB = gamutTetrahedrons[i].cornerpos2_1;
            } else if (gamutTetrahedrons[i].cornerpos2_1 < minKeyB) {
                minKeyB = gamutTetrahedrons[i].cornerpos2_1;
            }

            if (gamutTetrahedrons[i].cornerpos3_1 > maxKeyB) {
                maxKeyB = gamutTetrahedrons[i].cornerpos3_1;
            } else if (gamutTetrahedrons[i].cornerpos3_1 < minKeyB) {
                minKeyB = gamutTetrahedrons[i].cornerpos3_1;
            }
        }

        float MaxRangeDL = maxKeyB * 100.0f;
        float MinRangeDL = minKeyB * 100.0f;

        // Interpola los parametros de la gaussiana a partir de la tabla
        int index = (int) Math.floor(MinRangeDL / 5) - 1;
        float model = (MinRangeDL - index * 5 - 5.0f) / 5.0f;
        // Only rows 0..3 exist and index+1 is read, so index is capped at 2.
        if (index > 2) {
            index = 2;
            model = 1.0f;
        } else if (index < 0) {
            index = 0;
            model = 0.0f;
        }

        float P1 = (1 - model) * table[index][0] + model * table[index + 1][0];
        float P2 = (1 - model) * table[index][1] + model * table[index + 1][1];

        // Curva acumulada de la gaussiana
        int nSamples = 256;
        float temparray[] = new float[nSamples + 1];
        for (int i = 0; i <= nSamples; i++) {
            // This samples a Gaussian with mean P1 and deviation P2 over lightness 0..100 at 257
            // points and accumulates it, which gives a sigmoid-shaped cumulative curve.
            float y = 1 / ((float) Math.sqrt(2 * Math.PI) * P2) * (float) Math.exp(-Math.pow(100.0 * i / nSamples - P1, 2) / (2.0 * P2 * P2));
            if (i == 0) {
                temparray[0] = y;
            } else {
                temparray[i] = temparray[i - 1] + y;
            }
        }

        //Normaliza la curva al intervalo de luminosidad de destino
        for (int i = 1; i <= nSamples; i++) {
            // The curve is rescaled so that lut[0] = MinRangeDL and lut[256] = MaxRangeDL, both on
            // the 0..100 scale. Index 0 is set after the loop because the loop reads the raw
            // temparray[0].
            temparray[i] = (temparray[i] - temparray[0]) / (temparray[nSamples] - temparray[0]) * (MaxRangeDL - MinRangeDL) + MinRangeDL;
        }
        //Fija el valor inicial al valor m?nimo de luminosidad

        temparray[0] = MinRangeDL;

        //guarda los valores en las variable globlales.
        maxLightness = maxKeyA * 100.0f;
        minLightness = minKeyA * 100.0f;
        maxRange = MaxRangeDL;
        minRange = MinRangeDL;
        lut = temparray;
    }
    //-----------------------------------------------------------------------------

    public final static float chroma(float x, float y, float z, float[] scale) {
        x = (x - 0.5f) * scale[0];
        z = (z - 0.5f) * scale[2];
        return (float) Math.sqrt(x * x + z * z);
    }

    // This method returns the complement for the y at his position

    private final static float sigmoidalLightness(float y,
            float maxLightness, float minLightness,
            float lut[], int nSamples) {
        float val;
        float valuetemp;

        y = y * 100.0f;
        // This maps y linearly from [minLightness, maxLightness] to 0..100. For example, with min
        // 0 and max 100, y = 0.5 gives 50, which becomes lut position 128 of 256. maxLightness
        // equal to minLightness divides by zero.
        valuetemp = 100 - (maxLightness - y) * 100.0f / (maxLightness - minLightness);

        // At 100 or above the last entry is returned, so inputs above maxLightness clamp to the
        // top of the curve.
        if (valuetemp < 100.0) {
            float temp1 = (float) Math.floor(valuetemp * nSamples / 100.0f); //maneja el indice flotante del gamut original para interpolarlo mas adelante
            // Below the curve range the index is held at 0. The interpolation weights are not
            // clamped, so values below minLightness extrapolate from the first two entries.
            if (temp1 < 0) {
                temp1 = 0;
            }
            val = (1 - valuetemp * nSamples / 100.0f + temp1) * lut[(int) temp1] + (valuetemp * nSamples / 100.0f - temp1) * lut[(int) temp1 + 1];
        } else {
            val = lut[nSamples];
        }

        return val / 100.0f; // Devuelve un comprendido entre 0 y 1
    }

    //-----------------------------------------------------------------------------

    private final static float chromaDependentLightness(float chroma, float y, float newComplement) {
        float weight;
        y = y * 100.0f;
        newComplement = newComplement * 100.0f;

        // Cuanto mayor es la croma, mas se conserva la luminosidad original
        weight = (float) Math.sqrt(Math.pow(chroma, 3.0) / (Math.pow(chroma, 3.0) + 500000));
        return (weight * y + (1.0f - weight) * newComplement) / 100.0f;
    }
    //-----------------------------------------------------------------------------

    public Component getParameterPanel() {
        if (parameterPanel == null) {
            parameterPanel = new JPanel(new BorderLayout());
            //Texts to display the slider's values
            factorField = new JTextField();
            factorField.setEditable(false);
            factorField.setText(Float.toString(factor));
            JPanel auxPanel = new JPanel(new GridLayout(0, 2));
            auxPanel.add(new JLabel(" Factor "));
            auxPanel.add(factorField);
            //Slider to adjust factor
            factorSlider = new JSlider(JSlider.HORIZONTAL, 1, 99, 90);
            factorSlider.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent changeEvent) {
                    // factor is read by map() on the next call, so changes take effect from the
                    // next mapping, not on points already mapped.
                    factor = (float) factorSlider.getValue() / 100.0f;
                    factorField.setText(Float.toString(factor));
                }
            });
            JPanel scalePanel = new JPanel(new BorderLayout());
            scalePanel.add(auxPanel, BorderLayout.NORTH);
            scalePanel.add(factorSlider, BorderLayout.SOUTH);
            parameterPanel.add(scalePanel, BorderLayout.NORTH);
            parameterPanel.add(new JPanel(), BorderLayout.CENTER);
        }
        return parameterPanel;
    }
}
